/*
 * Tracks the CPU core count, per-core frequencies and process CPU usage for XDPerfBridge. The
 * constructor counts the cores, sizes the frequency arrays, reads max and current frequencies from
 * sysfs and primes the /proc stat baseline. updateCpuStats then refreshes current frequencies and
 * usage when their feature flags allow. Usage is the process tick rate from /proc/<pid>/stat
 * divided by the core count; when that is zero it falls back to a ps command's consumed and
 * elapsed times.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.regex.Pattern;

public class CpuHelper extends BaseHelper {
    // freq max means this core runs the fastest.
    float[] maxFreqs;
    // freq current means this time the value the core running at.
    float[] curFreqs;
    /**
     * readFreqKhz returns this when a file cannot be read or holds a non-positive value, and
     * callers treat it as a missing reading.
     */
    int fallbackFreq = -1;
    int cpuCount;
    // update value per second
    float cpuUsageAvg;
    float cpuUsage;     // CPU usage averaged over the cores

    /**
     * Baselines carried between calls: the ps pair for computeUsageByTime and the tick and seconds
     * pair for computeUsageByStat.
     */
    float prevConsumedTime = 0;
    float prevElapsedTime = 0;
    float cpuUsageByTime = 0;
    float prevTotalTicks = 0;
    float prevElapsedSeconds = 0;
    float cpuUsageByStat = 0;

    /**
     * Runs ps for this process and expects exactly a header line plus one data line with two
     * columns, cumulative CPU time and elapsed time. Any other shape returns null.
     */
    private float[] readPsTimes() {
        int pid = android.os.Process.myPid();
        String command = String.format(Locale.ENGLISH,"ps -p %d -o TIME+,etime", pid);
        CommandRunner commandRunner = new CommandRunner(command);
        String output = commandRunner.execute();
        String lines[] = output.split("\n");
        if (lines.length == 2) {
            String tokens[] = lines[1].trim().split("\\s+");
            if (tokens.length == 2) {
                float times[] = new float[2];
                // consumed time
                times[0] = parseTimeToSeconds(tokens[0].trim());
                // elapsed time
                times[1] = parseTimeToSeconds(tokens[1].trim());

                Logger.debug(tag, "Consumed time: " + Float.toString(times[0]));
                Logger.debug(tag, "Elapsed time: " + Float.toString(times[1]));

                return times;
            }
        }
        return null;
    }

    private float computeUsageByTime() {
        float[] times = readPsTimes();
        if (times == null || times.length != 2) return 0;

        // The first successful read only stores the baseline and reports 0. A baseline of exactly
        // 0 counts as unset, so a process with no consumed time keeps re-baselining.
        if (prevConsumedTime == 0 || prevElapsedTime == 0) {
            prevConsumedTime = times[0];
            prevElapsedTime = times[1];
            return 0;
        }

        // When elapsed time has not changed since the last read, one record interval is added so
        // the divisor is not zero. Example: consumed 2.0 to 2.3 s with elapsed still 100 gives 0.3
        // / 0.5 × 100 = 60.
        if (times[1] == prevElapsedTime) {
            times[1] += XDPerfBridge.RECORD_DATA_INTERVAL / 1000f;
        }

        this.cpuUsageByTime = (times[0] - prevConsumedTime) / (times[1] - prevElapsedTime) * 100;
        prevConsumedTime = times[0];
        prevElapsedTime = times[1];

        return cpuUsageByTime;
    }

    /**
     * Example: "1:02:03.5" gives 3600 + 120 + 3.5 = 3723.5 s, and "02:03" gives 123 s. More than
     * three parts returns 0, and a non-numeric part throws NumberFormatException.
     */
    private float parseTimeToSeconds(String time) {
        // [[hh:]mm:]ss
        String[] tokens = time.split(":");
        if (tokens.length == 3) {
            // hh, mm, ss
            String h = tokens[0];
            String m = tokens[1];
            String s = tokens[2];
            return Float.parseFloat(h) * 3600 + Float.parseFloat(m) * 60 + Float.parseFloat(s);
        } else if (tokens.length == 2) {
            // mm, ss
            String m = tokens[0];
            String s = tokens[1];
            return Float.parseFloat(m) * 60 + Float.parseFloat(s);
        } else if (tokens.length == 1) {
            // ss
            String s = tokens[0];
            return Float.parseFloat(s);
        } else {
            return 0;
        }

    }
    // Get the current frequency from specific file
    private float[] readCurFreqs() {
        try {
            // Only positive readings overwrite a core's slot, so a failed read keeps the previous
            // value, which is 0 before the first success.
            for (int i = 0; i < cpuCount; i++) {
                String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/";
                String curFile = path + "scaling_cur_freq";
                int curFreq = readFreqKhz(curFile);
                if (curFreq > 0) {
                    this.curFreqs[i] = curFreq;
                }
            }
        } catch (Exception ex) {
            Logger.debug(tag, "GetCPUsCurFreq: cannot get cpu current frequency with Error" + ex.getMessage());
        }
        return this.curFreqs;
    }

    // 返回当前应用最大频率
    private float[] readMaxFreqs() {
        try {
            for (int i = 0; i < cpuCount; i++) {
                String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/";

                // scaling_max_freq is tried first, and cpuinfo_max_freq only when it yields -1. If
                // both fail, the slot stays -1.
                String maxFreqFile = path + "scaling_max_freq";
                this.maxFreqs[i] = readFreqKhz(maxFreqFile);
                if (this.maxFreqs[i] == -1) {
                    String fallbackMaxFreqFile = path + "cpuinfo_max_freq";
                    this.maxFreqs[i] = readFreqKhz(fallbackMaxFreqFile);
                }
            }
        } catch (Exception ex) {
            Logger.debug(tag, "GetCPUsMaxFreq: cannot get cpu max frequency with Error" + ex.getMessage());
        }
        return this.maxFreqs;
    }

    // 读取频率返回MHZ, 0也当失败
    private int readFreqKhz(String fileName) {
        try {
            RandomAccessFile reader = new RandomAccessFile(fileName, "r");
            String strFreq = reader.readLine();

            reader.close();
            // The value read is divided by 1024 with integer division, so 1804800 gives 1762, and
            // a zero or negative result maps to fallbackFreq. A non-numeric line throws
            // NumberFormatException, which is not an IOException and so reaches the caller's
            // catch.
            int curFreq = Integer.parseInt(strFreq) / 1024;
            return curFreq > 0 ? curFreq : fallbackFreq;
        } catch (IOException e) {
            Logger.debug(tag, "Cannot read cpu freq at path: " + fileName);
            Logger.error(tag, e.getMessage());
            return fallbackFreq;
        }
    }

    long clockTicks = 0;

    private float[] readProcStat() {

        // Splits the single stat line on spaces and needs at least 50 fields. It returns the sum
        // of zero-based fields 13 to 16 (utime, stime, cutime and cstime in proc(5)) and field 21
        // (starttime).
        String statFilePath = "/proc/" + android.os.Process.myPid() + "/stat";
        File statFile = new File(statFilePath);
        if (!statFile.exists()) return null;
        try {
            RandomAccessFile statFileRef = new RandomAccessFile(statFilePath, "r");
            String procStat = statFileRef.readLine();
            statFileRef.close();

            String[] procStatTokens = procStat.split(" ");
            if (procStatTokens.length >= 50) {
                float[] stats = new float[2];
                stats[0] = Long.parseLong(procStatTokens[13])
                        + Long.parseLong(procStatTokens[14])
                        + Long.parseLong(procStatTokens[15])
                        + Long.parseLong(procStatTokens[16]);
                stats[1] = Float.parseFloat(procStatTokens[21]);
                return stats;
            } else {
                return null;
            }
        } catch (Exception ex) {
            Logger.debug(tag, "Cannot read cpu usage at path: " + statFilePath);
            Logger.error(tag, ex.toString());
            return null;
        }

    }

    private float computeUsageByStat() {

        float[] stats = readProcStat();

        // Returns 0 when sysconf gave no clock tick rate in the constructor.
        if (clockTicks == 0) return 0;

        if (stats == null || stats.length != 2) return 0;

        // stats[0] holds the total CPU ticks of the process
        float totalTicks = stats[0];
        float elapsedSeconds = SystemClock.elapsedRealtime() / 1000f;

        // Reuse the previous value if less than a second has passed
        if (elapsedSeconds - prevElapsedSeconds < 1) return cpuUsageByStat;

        // Percentage of CPU time
        this.cpuUsageByStat = (totalTicks - prevTotalTicks) / (elapsedSeconds - prevElapsedSeconds);
        prevTotalTicks = totalTicks;
        prevElapsedSeconds = elapsedSeconds;

        return cpuUsageByStat;
    }

    // 返回CPU核的数量
    private int countCpuCores() {
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuCoreDirFilter());
            // Takes the larger of the cpuN directory count and availableProcessors. Any exception,
            // such as listFiles returning null, gives 1.
            return Math.max(files.length, Runtime.getRuntime().availableProcessors());
        } catch (Exception ex) {
            return 1;
        }
    }

    /**
     * Get current CPU frequency
     *
     * @notice Be sure the property cpuCount is initialized!
     */
    public float[] getCurFreqs() {
        return this.curFreqs;
    }

    /**
     * Get CPU maximum frequency
     *
     * @notice Be sure the property cpuCount is initialized!
     */
    public float[] getMaxFreqs() {
        return this.maxFreqs;
    }

    private final String tag = "[Info] CPUHelper";
    Context context;

    // calculate by frequency, *100
    public float[] computeCoreUsage() {

        // Each core's usage is current frequency over max frequency × 100, and a core with a
        // negative current or non-positive max gets -1. Example: 1200 of 2400 gives 50. The method
        // sleeps 25 ms per core, so 8 cores block for about 200 ms.
        float[] coreUsage = new float[cpuCount];
        try {
            for (byte i = 0; i < cpuCount; i++) {
                float freqMax, freqCurrent;
                freqCurrent = curFreqs[i];

                if (freqCurrent < 0 || (freqMax = maxFreqs[i]) <= 0) {
                    coreUsage[i] = -1;
                    Logger.debug(tag, "GetCpuUsageByFrequency_: Error value");
                } else {
                    coreUsage[i] = freqCurrent / freqMax * 100.0f;
                }
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            Logger.debug(tag, "GetCpuUsageByFrequency_: cannot get cpu usage by frequency");
        }

        return coreUsage;
    }

    public float getCpuUsageAvg() {
        return cpuUsageAvg;
    }

    public float getCpuUsage() {
        return this.cpuUsage;
    }

    public int getCpuCount() {
        return this.cpuCount;
    }

    public void updateCpuStats() {
        try {

            if (isFeatureEnabled(CpuFeature.FREQUENCY)) {
                // Get the real time data.
                readCurFreqs();
            }

            // The cpuCount check keeps the divisions from dividing by zero. When the stat-based
            // usage is effectively zero (under 1e-6), for example the 0 returned without a tick
            // rate or stat file, the ps-based rate is used instead, also divided by cpuCount.
            if (cpuCount != 0) {
                if (isFeatureEnabled(CpuFeature.USAGE)) {
                    cpuUsage = computeUsageByStat() / cpuCount;

                    if (Math.abs(cpuUsage) < 0.000001) {
                        // Fall back to the usage computed from ps times
                        cpuUsage = computeUsageByTime() / cpuCount;
                    }

                }
            }

        } catch (Exception ex) {
            Logger.debug(tag, "CPUHelper Exception Detail:" + ex.toString());
        }
    }


    public CpuHelper(Context context) {
        this.context = context;

        // cpuCount must be set before the arrays are sized, because the sysfs reads loop over it.
        this.clockTicks = Os.sysconf(OsConstants._SC_CLK_TCK);

        // Get CPU core count
        this.cpuCount = countCpuCores();
        this.curFreqs = new float[cpuCount];
        this.maxFreqs = new float[cpuCount];

        // Initialize
        readMaxFreqs();
        readCurFreqs();

        computeUsageByStat(); // start off the count
    }

    class CpuCoreDirFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            //Check if filename is "cpu", followed by digits
            if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                return true;
            }
            return false;
        }
    }
}
