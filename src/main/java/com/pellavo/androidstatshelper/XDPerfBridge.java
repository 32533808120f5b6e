/*
 * Feeds Android device and process metrics into a native profiling library, which is loaded when
 * the class loads, through one shared instance that owns a helper per metric area. Initialize
 * builds that instance and starts two endless background threads. StatsHelper_Init calls native
 * Init on its own thread and, when Init returns true, reports static device data and sets the
 * verified flag that both threads wait on. StatsHelper_Begin and StatsHelper_End switch tracking
 * on and off under a lock. While tracking, the record thread samples the helpers and posts through
 * PostData, and the post thread repeatedly calls native PostSecondStats.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class XDPerfBridge {
    /**
     * Set once by the static initializer. When it is false, StatsHelper_Init, _PostFrame and
     * PostDataByInterval return early, and Begin and End skip their native calls.
     */
    private static Boolean nativeConnected = false;
    // Recording data interval time (ms).
    public static int RECORD_DATA_INTERVAL = 500;
    // Singleton instance of XDPerfBridge
    private static XDPerfBridge INSTANCE = null;
    // Post data interval time (seconds).
    private final float POST_DATA_INTERVAL = 1;

    private CpuHelper cpuHelper;
    private MemoryHelper memoryHelper;
    private TemperatureHelper temperatureHelper;
    private BatteryHelper batteryHelper;
    private NetworkHelper networkHelper;
    private GpuHelper gpuHelper;
    private DeviceInfoHelper deviceInfoHelper;

    Context context;//Context for this helper

    private volatile Boolean isTracking;//Whether a tracking session is running
    private volatile boolean isVerify;//Whether profiling has been verified
    private float elapsedTime; //Frame time accumulated since the last post

    //Variable used to calculate network traffic
    private long originNetworkSendBytes = 0;
    private long originNetworkRecvBytes = 0;
    // GC count since the last post
    private byte gcCount = 0;
    private String TAG = "XDPERF";
    //The threads to processing the data
    private Thread recordThread;
    private Thread postThread;
    // While not tracking, permanent data is recorded once every "PERMANENT_RECORD_DATA_INTERVAL" ticks.
    private final int PERMANENT_RECORD_DATA_INTERVAL = 5;
    /**
     * Tick counter for PermanentCanUpdate. It advances once per 100 ms idle pass of the record
     * thread.
     */
    private int recordDataCount = 0;

    static {
        try {
            // Runs once, the first time the class is loaded, and every native method below depends
            // on it having succeeded.
            System.loadLibrary("xdperf");
            nativeConnected = true;
        } catch (UnsatisfiedLinkError error) {
            // The failure is only logged: the class stays usable, and the nativeConnected checks
            // skip native work.
            Logger.error("XDPERF", "Failed to load XDPerf native dynamic library.\n" + error);
            nativeConnected = false;
        }
    }

    private XDPerfBridge() {

    }

    /**
     * Every helper is created before the threads start, because both thread loops read the helpers
     * and the flags set here.
     */
    private XDPerfBridge(Context context) {
        this.context = context;
        deviceInfoHelper = new DeviceInfoHelper(this.context);
        batteryHelper = new BatteryHelper(this.context);
        cpuHelper = new CpuHelper(this.context);
        gpuHelper = new GpuHelper(this.context);
        memoryHelper = new MemoryHelper(this.context);
        networkHelper = new NetworkHelper(this.context);
        temperatureHelper = new TemperatureHelper(context);

        isTracking = false;
        isVerify = false;
        elapsedTime = 0;

        Log.i(TAG, "XDPerfBridge initialized: RELEASE");
        Log.i(TAG, "XDPerfBridge KWSDK Version: " + BuildConfig.VERSION_NAME);

        // Neither thread ever stops. Each one idles in 100 ms sleeps until isVerify becomes true.
        recordThread = new Thread(new InternalRecordRunnable());
        recordThread.start();

        postThread = new Thread(new InternalUpdateRunnable());
        postThread.start();
    }

    @Keep
    public static void Initialize(Context context) {
        // Only the first call creates the instance, so later calls are ignored even when they pass
        // a different context.
        if (INSTANCE == null) {
            INSTANCE = new XDPerfBridge(context);
        }
    }

    /**
     * Its result becomes the verified flag in StatsHelper_Init. The last argument is Build.BRAND
     * and Build.MODEL joined by a space.
     */
    private static native boolean Init(String appkey, String projectId, String gamename, String deviceModel);


    public static native void PostScreenShot(long timeStamp, String imagePath);

    private static native void ReportDeviceInfo(String brand, String model, String deviceName, String androidVersion,
                                                String androidApiLevelVersion);

    // Report GPU info obtained from the OS.
    private static native void ReportGpuInfoFromOs(String gpuName);

    private static native void ReportPackageInfo(String packageName, String packageVersion);

    private static native void ReportNetworkType(String networkType);

    private static native void ReportNetworkProvider(String networkProvider);

    private static native void ReportArea(String area);

    private static native void ReportRom(String rom);

    private static native void PostInit(String guid, String outputPath, String gpuName, String graphicApi, String androidVersion, String deviceId);

    private static native void ReportDeviceMemory(float ramSize, float memSize, float avaliableMemSize_MB);

    private static native void ReportUpTime(long upTime);

    private static native void ReportGuid(String guid);

    private static native void ReportUuid(String uuid);

    private static native void ReportCpuInfo(String cpuModal, float[] maxFreqs);

    @Deprecated
    private static native void ReportSystemInfo(
            String manufacturer, String model, String device,
            float total_mem_MB,
            float total_memory_MB,
            float heap_java_memory_MB,
            String cpu_architecture,
            String system_version,
            String system_fingerprint,
            float[] freq_cpu_max,
            String arc,
            String product,
            String guid,
            float uptime
    );

    private static native void Begin(String graphicsDeviceName);

    //Post the real-time data to the back-end for over second.
    private static native void PostSecondStats();

    private static native void End();

    //Post the GC count.
    private static native void PostGCCollectCount(byte gcCount);

    //Post the percentage of the capacity of the battery.
    private static native void PostBattery(float battery);

    @Deprecated
    private static native void PostFrame(float f_second);

    //Post the temperature of the battery.
    private static native void PostBatteryTemperature(float battery_temp);

    // Post the MEM.
    private static native void PostRss(float memory_rss_allocated);

    // Post the MEM.
    private static native void PostPss(float memory_pss);

    private static native void PostJavaPss(float memory_java_pss);

    private static native void PostSwappedMemory(float swappedMemory);

    //Post the current of the battery.
    private static native void PostBatteryElectricity(float electricityCounter);

    //Post the power of the battery (current multiplied by voltage).
    private static native void PostBatteryPower(float power);

    // Post the CPU Frequency.
    private static native void PostCPUFrequencies(float[] CPUFrequencies);

    // Post the CPU TEMPERATURE.
    private static native void PostCPUTemperature(float CPUTemperature);

    // Post the CPU USAGE.
    private static native void PostCPUUsage(float cpuUsage);

    //Post thermal status.
    private static native void PostThermalStatus(int thermalStatus);

    //Post battery status.
    private static native void PostBatteryStatus(int batteryStatus);

    //Post the network bytes sent and received since tracking began.
    private static native void PostNetworkStats(long uploadedBytes, long downloadedBytes);

    private static native void PostUss(float memory_uss);

    private static native void ReportProcessorName(String processor_name);

    public static native void GetMemInfo(long[] memInfo);

    private static native void PostGPUTime(float gpuTime);

    /**
     * Like the other helper getters, this returns null until Initialize has run.
     */
    public static MemoryHelper GetMemoryHelper() {
        XDPerfBridge bridge = XDPerfBridge.getInstance();
        if (bridge != null) {
            return bridge.memoryHelper;
        }
        return null;
    }

    public static NetworkHelper GetNetworkHelper() {
        XDPerfBridge bridge = XDPerfBridge.getInstance();
        if (bridge != null) {
            return bridge.networkHelper;
        }
        return null;
    }

    public static CpuHelper GetCPUHelper() {
        XDPerfBridge bridge = XDPerfBridge.getInstance();
        if (bridge != null) {
            return bridge.cpuHelper;
        }
        return null;
    }

    public static void ForceQualify(String appkey) {
        XDPerfBridge bridge = XDPerfBridge.getInstance();
        // Marks the bridge verified without calling native Init when the Base64-decoded key equals
        // the fixed string. StatsHelper_Begin can then start a session even though no device data
        // was reported.
        if (bridge != null && new String(Base64.decode(appkey, Base64.DEFAULT)).equals("frontend")) {
            bridge.SetVerify(true);
        }
    }

    @Keep
    public static void StatsHelper_Init(
            final String uniqueIdentifier,
            final String appkey,
            final String projectId,
            final String graphicApi,
            final String outputPath) {
        // Without the native library nothing starts, so the bridge never becomes verified through
        // this path.
        if (!nativeConnected) {
            return;
        }
        // Native Init and the reports run off the caller's thread. The bridge is not yet verified
        // when this method returns, and StatsHelper_Begin returns early until it is.
        Thread initThread = new Thread() {
            @Override
            public void run() {
                XDPerfBridge bridge = XDPerfBridge.getInstance();
                // If Initialize was never called, getInstance returns null and the thread ends
                // without doing anything.
                if (bridge != null) {
                    boolean verify = Init(appkey, projectId, bridge.context.getPackageName(), Build.BRAND + " " + Build.MODEL);
                    if (verify) {

                        // PreReportData runs gpuHelper.queryGpuInfo before gpuHelper.getGpuModel
                        // is read for PostInit, so this order must be kept.
                        bridge.PreReportData();
                        bridge.PostInit(uniqueIdentifier, outputPath, bridge.gpuHelper.getGpuModel(), graphicApi, bridge.getAndroidVersion(), bridge.getDeviceId());

                        // The verified flag is set only after PostInit, so the worker threads
                        // begin sampling only once the initial post is done. ReportData and the
                        // CPU temperature path lookup run afterwards, while the threads may
                        // already be active.
                        bridge.SetVerify(verify);

                        bridge.ReportData();
                        bridge.temperatureHelper.findCpuTempPath();
                    }
                }
            }
        };
        initThread.start();
    }

    public synchronized void AddGCCount() {
        // The counter is a byte, so in Java it wraps to -128 after 127 increments without a
        // PostData in between.
        gcCount++;
    }

    @Deprecated
    public void _PostFrame(float time) {
        if (!nativeConnected) {
            return;
        }

        if (!this.isTracking) return;

        PostFrame(time);
        // Frame times accumulate only while tracking. Once the sum reaches POST_DATA_INTERVAL (1
        // s), PostData runs and one interval is subtracted, keeping the remainder. Example: frames
        // of 0.4 s give sums 0.4, 0.8 and 1.2, so PostData runs on the third frame and 0.2 s
        // carries over.
        elapsedTime += time;
        if (elapsedTime >= POST_DATA_INTERVAL) {
            PostData();
            elapsedTime -= POST_DATA_INTERVAL;
        }

    }

    @Keep
    public static void StatsHelper_FeatureEnable(long cpuFeature, long gpuFeature, long memFeature, long temperFeature, long batteryFeature, long netFeature, long javaFeature) {
        // Each mask goes to the matching helper, and that helper's isFeatureEnabled checks then
        // decide which values are sampled and posted.
        XDPerfBridge bridge = getInstance();
        if (bridge != null) {
            bridge.cpuHelper.setFeatureFlags(cpuFeature);
            bridge.memoryHelper.setFeatureFlags(memFeature);
            bridge.temperatureHelper.setFeatureFlags(temperFeature);
            bridge.batteryHelper.setFeatureFlags(batteryFeature);
            bridge.networkHelper.setFeatureFlags(netFeature);
        }
    }


    @Keep
    public static void StatsHelper_Begin( final String graphicsDeviceName) {
        XDPerfBridge bridge = XDPerfBridge.getInstance();
        if (bridge == null) return;

        // Ignored before verification and while a session is already running, so a repeated Begin
        // does not reset counters in the middle of a session.
        if (!bridge.isVerify || bridge.isTracking) {
            return;
        }

        bridge.lock.lock();
        try {
            // Clearing both network origins makes the next tracked PostData record the current
            // totals as the new baseline and post 0, 0.
            bridge.gcCount = 0;
            bridge.originNetworkRecvBytes = 0;
            bridge.originNetworkSendBytes = 0;
            bridge.networkHelper.reset();


            // Tracking is flagged before native Begin and the UUID report, all under the lock
            // shared with StatsHelper_End.
            bridge.BeginTracking();

            if (nativeConnected) {
                Begin(graphicsDeviceName);
                ReportUuid(UuidProvider.getUuid());
            }
        } finally {
            bridge.lock.unlock();
        }

    }

    @Keep
    public static void StatsHelper_End() {
        XDPerfBridge bridge = XDPerfBridge.getInstance();
        if (bridge == null) return;

        // Has no effect when the bridge is unverified or not tracking, so calling End without
        // Begin does nothing.
        if (!bridge.isVerify) {
            return;
        }

        if (!bridge.isTracking) {
            return;
        }

        bridge.lock.lock();
        try {
            bridge.EndTracking();

            if (nativeConnected) {
                XDPerfBridge.End();
            }
        } finally {
            bridge.lock.unlock();
        }


    }

    /**
     * Returns null before Initialize has run, and every caller here checks for that.
     */
    public static XDPerfBridge getInstance() {
        return INSTANCE;
    }

    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getDeviceId() {
        return "";
    }

    private String getFingerprint() {
        return android.os.Build.FINGERPRINT;
    }

    private String getHost() {
        return android.os.Build.HOST;
    }

    private String getProductName() {
        return android.os.Build.PRODUCT;
    }

    private String getApiLevelVersion() {
        return "Android SDK " + android.os.Build.VERSION.SDK_INT;
    }


    /**
     * Each call runs native PostSecondStats and then sleeps 50 ms. That sleep sets the post
     * thread's pace while tracking: one post per 50 ms plus the time the native call takes.
     */
    private void PostDataByInterval() throws InterruptedException {
        if (!XDPerfBridge.nativeConnected) {
            return;
        }

        PostSecondStats();

        Thread.sleep(50);
    }


    /**
     * CPU and network are the fast-changing metrics, and they are sampled only while tracking.
     */
    private void RecordData() {
        cpuHelper.updateCpuStats();
        networkHelper.updateStats();
    }

    private void RecordDataByInterval() throws InterruptedException {
        RecordData();
    }

    private void SetVerify(boolean verify) {
        isVerify = verify;
    }


    private void BeginTracking() {
        this.isTracking = true;
    }


    private void EndTracking() {
        this.isTracking = false;
    }

    /**
     * Battery status, temperatures and thermal status are posted on every call. The GC count, CPU,
     * battery level, current, power and network totals are posted only while tracking.
     */
    private synchronized void PostData() {
        //Battery Status
        if (batteryHelper.isFeatureEnabled(BatteryFeature.STATUS)) {
            PostBatteryStatus(batteryHelper.getStatus());
        }

        //Battery Temperature.
        if (temperatureHelper.isFeatureEnabled(BatteryMetric.BATTERY_TEMPERATURE))
            PostBatteryTemperature(temperatureHelper.getBatteryTemperature());

        if (temperatureHelper.isFeatureEnabled(BatteryMetric.CPU_TEMPERATURE))
            PostCPUTemperature(temperatureHelper.getCpuTemperature());

        // Post the thermal status.
        PostThermalStatus(temperatureHelper.getThermalStatus());

        if (isTracking) {
            PostGCCollectCount(gcCount);

            if (cpuHelper.isFeatureEnabled(CpuFeature.USAGE))
                PostCPUUsage(cpuHelper.getCpuUsage());

            if (cpuHelper.isFeatureEnabled(CpuFeature.FREQUENCY))
                PostCPUFrequencies(cpuHelper.getCurFreqs());

            if (batteryHelper.isFeatureEnabled(BatteryFeature.LEVEL))
                PostBattery(batteryHelper.getLevel());

            if (batteryHelper.isFeatureEnabled(BatteryFeature.ELECTRICITY))
                PostBatteryElectricity(batteryHelper.getChargeCounter());

            if (batteryHelper.isFeatureEnabled(BatteryFeature.POWER))
                PostBatteryPower(batteryHelper.getPower());

            long networkUploadedBytes = networkHelper.getTxBytes();
            long networkDownloadedBytes = networkHelper.getRxBytes();

            // When both origins are zero, this is the first tracked post since StatsHelper_Begin,
            // so the current totals become the baseline. Example: a first tx of 5000 becomes the
            // origin and 0 is posted; a later tx of 8000 posts 3000. If both totals read as zero,
            // the origin stays unset and the next call takes the baseline again.
            if (originNetworkRecvBytes == 0 && originNetworkSendBytes == 0) {
                originNetworkSendBytes = networkUploadedBytes;
                originNetworkRecvBytes = networkDownloadedBytes;
                PostNetworkStats(0, 0);

            } else {

                // Cumulative the all network traffics data.
                networkUploadedBytes = (networkHelper.isFeatureEnabled(NetworkFeature.UPLOAD)) ? networkUploadedBytes - originNetworkSendBytes : 0;
                // A disabled direction is posted as 0 rather than as its delta.
                networkDownloadedBytes = (networkHelper.isFeatureEnabled(NetworkFeature.DOWNLOAD)) ? networkDownloadedBytes - originNetworkRecvBytes : 0;

                PostNetworkStats(networkUploadedBytes, networkDownloadedBytes);
            }
        }

        // Cleared even when not tracking, so GC counts added between sessions are dropped at the
        // next idle post.
        gcCount = 0;
    }

    /**
     * Called from the init thread after native Init succeeds. It fills GPU info first, then
     * reports the device identity with an "Android SDK <level>" string.
     */
    private void PreReportData() {
        gpuHelper.queryGpuInfo();

        ReportDeviceInfo(Build.BRAND, Build.MODEL, deviceInfoHelper.getDeviceName(), getAndroidVersion(), getApiLevelVersion());
    }

    private void ReportData() {
        // The package report takes the package name and deviceInfoHelper's version code, in that
        // order.
        ReportPackageInfo(context.getPackageName(), deviceInfoHelper.getVersionCode());
        ReportDeviceMemory(memoryHelper.getTotalRam(), memoryHelper.getTotalStorage(), memoryHelper.getAvailableStorage());
        // maxFreqs was filled in the CpuHelper constructor, so the values read at startup are
        // sent.
        ReportCpuInfo(Build.CPU_ABI, cpuHelper.maxFreqs);
        ReportNetworkType(deviceInfoHelper.getNetworkType());
        ReportNetworkProvider(deviceInfoHelper.getNetworkProvider());
        ReportArea(deviceInfoHelper.getCountryCode());
        ReportRom(deviceInfoHelper.getBuildDisplay());
        ReportUpTime(deviceInfoHelper.getBootTime());
        ReportGuid(deviceInfoHelper.getGuid());

        ReportGpuInfoFromOs(gpuHelper.getGpuVendor());
    }

    /**
     * Returns true on every fifth call, starting with the first. On a hit the counter resets to 0
     * and is then incremented, so calls see 0 (true), 1, 2, 3, 4, then 5 (true, reset). With 100
     * ms idle sleeps, the slow metrics are sampled about every 500 ms plus the time the work
     * takes.
     */
    private Boolean PermanentCanUpdate() {
        boolean canUpdate = recordDataCount % PERMANENT_RECORD_DATA_INTERVAL == 0;
        if (canUpdate) {
            recordDataCount = 0;
        }
        recordDataCount++;
        return canUpdate;
    }

    /**
     * Slow-changing metrics: process memory, battery and temperatures. They are sampled on every
     * tracked pass, and on every fifth idle pass while the bridge is verified but not tracking.
     */
    private void PermanentRecordData() {
        memoryHelper.updateProcessMemory();
        batteryHelper.updateStats();
        temperatureHelper.updateTemperatures();
    }

    private void PermanentRecordDataByInterval() throws InterruptedException {
        PermanentRecordData();
    }

    /**
     * Post loop: while verified and tracking it calls PostDataByInterval, and otherwise it polls
     * every 100 ms. Interruptions are printed and the loop continues, so the thread never exits.
     */
    private class InternalUpdateRunnable implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    if (isVerify && isTracking) {
                        PostDataByInterval();
                    } else {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Record loop: while tracking it samples both metric groups, posts, then sleeps
     * RECORD_DATA_INTERVAL. When verified but idle, it samples and posts the slow metrics only
     * when PermanentCanUpdate allows.
     */
    private class InternalRecordRunnable implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    if (isVerify) {
                        if (isTracking) {
                            PermanentRecordDataByInterval();
                            RecordDataByInterval();
                            PostData();
                            // The interval is read on each pass, so a change to the public static
                            // field takes effect at the next sleep.
                            Thread.sleep(XDPerfBridge.RECORD_DATA_INTERVAL);
                        } else {
                            if (PermanentCanUpdate()) {
                                PermanentRecordDataByInterval();
                                PostData();
                            }
                            Thread.sleep(100);
                        }
                    } else {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Held only by StatsHelper_Begin and StatsHelper_End; the worker threads never take it.
     */
    private final Lock lock = new ReentrantLock();

    private Timer screenCaptureTimer;
}
