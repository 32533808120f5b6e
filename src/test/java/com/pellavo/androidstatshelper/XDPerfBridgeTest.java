/*
 * Drives the static XDPerfBridge API under Robolectric and checks the records it appends to
 * xdperf.log in the directory given at init. Each record line is a record name followed by its
 * arguments. start initializes the bridge once, then before every test restores the record
 * interval and turns on all seven feature masks, undoing what earlier tests changed. mark, since,
 * named and await slice the log from a line count and poll it, because the bridge writes records
 * from its own threads. The private fields isVerify and networkHelper are swapped through
 * reflection and put back in finally blocks.
 */
package com.pellavo.androidstatshelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

// One bridge for the sandbox: the tests share one start; each reads the lines after its mark.
@RunWith(RobolectricTestRunner.class)
public class XDPerfBridgeTest {
  static Path dir;
  static XDPerfBridge bridge;
  /**
   * Volatile so totals set by the test are seen by whatever thread calls the overriding network
   * helper's getters.
   */
  static volatile long tx, rx;

  @Before
  public void start() throws Exception {
    // Static fields persist between tests, so init runs only before the first one.
    if (dir == null) {
      dir = Files.createTempDirectory("xdperf");
      XDPerfBridge.Initialize(RuntimeEnvironment.getApplication());
      bridge = XDPerfBridge.getInstance();
      init("key");
      // Waiting for the last init report keeps init output out of every later test's slice.
      await(0, "ReportGpuInfoFromOs", 1);
    }
    // Reset every time because framesAddUpToOnePostPerSecond raises it to 2000.
    XDPerfBridge.RECORD_DATA_INTERVAL = 500;
    XDPerfBridge.StatsHelper_FeatureEnable(-1L, -1L, -1L, -1L, -1L, -1L, -1L);
  }

  static void init(String key) {
    XDPerfBridge.StatsHelper_Init("guid", key, "project", "GLES3", dir.toString());
  }

  static List<String> since(int mark) throws Exception {
    Path log = dir.resolve("xdperf.log");
    // A log not yet created reads as empty, and the min in the next line keeps a mark past the end
    // from throwing.
    List<String> l = Files.exists(log) ? Files.readAllLines(log) : List.of();
    return l.subList(Math.min(mark, l.size()), l.size());
  }

  static int mark() throws Exception {
    return since(0).size();
  }

  /**
   * Matches only the first space-separated token, so the names must be whole record names.
   */
  static List<String> named(List<String> lines, String... names) {
    return lines.stream().filter(l -> List.of(names).contains(l.split(" ")[0]))
        .collect(Collectors.toList());
  }

  /** Waits for count lines of that name after mark; returns the lines after mark. */
  static List<String> await(int mark, String name, int count) throws Exception {
    // Polls up to 300 times at 50 ms, about 15 seconds, and returns every line after mark, not
    // only the named ones.
    for (int i = 0; i < 300; i++) {
      List<String> s = since(mark);
      if (named(s, name).size() >= count) return s;
      Thread.sleep(50);
    }
    throw new AssertionError(name + " missing");
  }

  static void setVerify(boolean v) throws Exception {
    Field f = XDPerfBridge.class.getDeclaredField("isVerify");
    f.setAccessible(true);
    f.set(bridge, v);
  }

  @Test
  public void initVerifiesAndReportsTheDevice() throws Exception {
    int mark = mark();
    // Re-init with the same key must produce the thirteen records again in exactly this order. The
    // first and fourth records carry the quoted key, project and package name.
    init("key");
    String[] reports = ("Init ReportDeviceInfo PostInit ReportPackageInfo ReportDeviceMemory"
        + " ReportCpuInfo ReportNetworkType ReportNetworkProvider ReportArea ReportRom ReportUpTime"
        + " ReportGuid ReportGpuInfoFromOs").split(" ");
    List<String> s = named(await(mark, "ReportGpuInfoFromOs", 1), reports);
    assertTrue(s.get(0).startsWith("Init \"key\" \"project\" \"com.xd.intl.common\""));
    assertTrue(s.get(3).startsWith("ReportPackageInfo \"com.xd.intl.common\" "));
    assertEquals(List.of(reports), s.stream().map(l -> l.split(" ")[0]).collect(Collectors.toList()));
  }

  @Test
  public void beginTracksUntilEnd() throws Exception {
    int mark = mark();
    XDPerfBridge.StatsHelper_Begin("gpu");
    // Two PostNetworkStats lines mean two record rounds, so each periodic record has had its
    // chance to appear.
    List<String> s = await(mark, "PostNetworkStats", 2);
    XDPerfBridge.StatsHelper_End();
    for (String n : ("Begin ReportUuid PostGCCollectCount PostCPUUsage PostCPUFrequencies PostBattery"
        + " PostBatteryElectricity PostBatteryPower PostBatteryStatus PostBatteryTemperature"
        + " PostCPUTemperature PostThermalStatus PostNetworkStats PostSecondStats").split(" ")) {
      assertFalse(n, named(s, n).isEmpty());
    }
    // Gives the bridge time to write End before it is looked up.
    Thread.sleep(400);
    assertEquals("End", named(since(mark), "End").get(0));
    int end = mark();
    // 1200 ms spans more than two 500 ms intervals, so any record round still running after End
    // would have posted.
    Thread.sleep(1200);
    assertTrue(named(since(end), "PostCPUUsage", "PostNetworkStats", "PostSecondStats").isEmpty());
  }

  @Test
  public void featureMasksDecideWhatIsPosted() throws Exception {
    // Only CPU usage and battery level stay on. PostNetworkStats is still awaited even though the
    // sixth mask is zero.
    XDPerfBridge.StatsHelper_FeatureEnable(CpuFeature.USAGE, 0, 0, 0, BatteryFeature.LEVEL, 0, 0);
    int mark = mark();
    XDPerfBridge.StatsHelper_Begin("gpu");
    List<String> s = await(mark, "PostNetworkStats", 2);
    XDPerfBridge.StatsHelper_End();
    assertFalse(named(s, "PostCPUUsage").isEmpty() || named(s, "PostBattery").isEmpty());
    assertEquals(List.of(), named(s, ("PostCPUFrequencies PostBatteryElectricity PostBatteryPower"
        + " PostBatteryStatus PostBatteryTemperature PostCPUTemperature").split(" ")));
  }

  @Test
  public void networkBytesCountFromTheFirstTrackedPost() throws Exception {
    // TrafficStats answers -1 under Robolectric: a helper with set totals stands in.
    Field f = XDPerfBridge.class.getDeclaredField("networkHelper");
    f.setAccessible(true);
    Object real = f.get(bridge);
    f.set(bridge, new NetworkHelper(RuntimeEnvironment.getApplication()) {
      @Override public long getTxBytes() { return tx; }
      @Override public long getRxBytes() { return rx; }
    });
    try {
      // Only upload is counted, so the received column stays 0.
      XDPerfBridge.StatsHelper_FeatureEnable(-1L, -1L, -1L, -1L, -1L, NetworkFeature.UPLOAD, -1L);
      tx = 5000;
      rx = 7000;
      int mark = mark();
      XDPerfBridge.StatsHelper_Begin("gpu");
      // The first post must land before the totals change, so 5000 and 7000 become the baseline.
      // The second post then reports 8000 - 5000 = 3000 sent.
      await(mark, "PostNetworkStats", 1);
      tx = 8000;
      rx = 9000;
      List<String> s = named(await(mark, "PostNetworkStats", 2), "PostNetworkStats");
      XDPerfBridge.StatsHelper_End();
      assertEquals(List.of("PostNetworkStats 0 0", "PostNetworkStats 3000 0"), s.subList(0, 2));
    } finally {
      f.set(bridge, real);
    }
  }

  @Test
  public void framesAddUpToOnePostPerSecond() throws Exception {
    XDPerfBridge.RECORD_DATA_INTERVAL = 2000; // the record thread keeps still after its first post
    int mark = mark();
    XDPerfBridge.StatsHelper_Begin("gpu");
    // Moves mark past the first round's lines so that only the frame records are compared.
    mark += await(mark, "PostNetworkStats", 1).size();
    bridge.AddGCCount();
    bridge.AddGCCount();
    // Frame times add up. After three frames the total of 1.125 passes one second, and
    // PostGCCollectCount reports both GCs. The fourth frame brings the total to 2.0, a second
    // crossing, and reports 0 because the count restarts after each post. These sums are exact in
    // float, so the lines print exactly.
    for (float t : new float[] {0.375f, 0.375f, 0.375f, 0.875f}) bridge._PostFrame(t);
    List<String> s = named(since(mark), "PostFrame", "PostGCCollectCount");
    XDPerfBridge.StatsHelper_End();
    assertEquals(List.of("PostFrame 0.375", "PostFrame 0.375", "PostFrame 0.375",
        "PostGCCollectCount 2", "PostFrame 0.875", "PostGCCollectCount 0"), s);
  }

  @Test
  public void beginAndEndOutOfTurnDoNothing() throws Exception {
    int mark = mark();
    // End before any Begin, a second Begin and a second End must each leave no line.
    XDPerfBridge.StatsHelper_End();
    XDPerfBridge.StatsHelper_Begin("a");
    XDPerfBridge.StatsHelper_Begin("b");
    XDPerfBridge.StatsHelper_End();
    XDPerfBridge.StatsHelper_End();
    assertEquals(List.of("Begin \"a\"", "End"), named(since(mark), "Begin", "End"));
    setVerify(false);
    try {
      mark = mark();
      // With verification off, init with an empty key is answered by an Init line ending in
      // refused. None of init's reports, and no later Begin, follow it.
      init("");
      assertTrue(await(mark, "Init", 1).get(0).endsWith("refused"));
      // Gives any asynchronous report time to show up before its absence is checked.
      Thread.sleep(300);
      XDPerfBridge.StatsHelper_Begin("c");
      assertEquals(List.of(), named(since(mark), "Begin", "ReportDeviceInfo", "PostInit"));
    } finally {
      setVerify(true);
    }
  }

  @Test
  public void forceQualifyVerifiesOnlyWithTheFixedWord() throws Exception {
    setVerify(false);
    int mark = mark();
    // Only the Base64 of frontend turns verification on, so Begin a is dropped and Begin b is
    // recorded.
    XDPerfBridge.ForceQualify(Base64.encodeToString("backend".getBytes(), Base64.DEFAULT));
    XDPerfBridge.StatsHelper_Begin("a");
    XDPerfBridge.ForceQualify(Base64.encodeToString("frontend".getBytes(), Base64.DEFAULT));
    XDPerfBridge.StatsHelper_Begin("b");
    XDPerfBridge.StatsHelper_End();
    assertEquals(List.of("Begin \"b\"", "End"), named(since(mark), "Begin", "End"));
  }

  @Test
  public void helpersAnswerThroughTheBridge() throws Exception {
    CpuHelper cpu = XDPerfBridge.GetCPUHelper();
    assertTrue(cpu.getCpuCount() >= Runtime.getRuntime().availableProcessors());
    assertEquals(cpu.getCpuCount(), cpu.getMaxFreqs().length);
    // Process usage: ticks of /proc/<pid>/stat over Android's clock, per core.
    ShadowProcess.setPid((int) ProcessHandle.current().pid());
    // With the shadow pid set to this JVM's real pid, the helper reads this process's real tick
    // counts. The shadow clock moves one second before each sample.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    cpu.updateCpuStats();
    // Burns about 300 ms of CPU between the two samples, so usage must come out above zero.
    for (long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end; ) Math.sqrt(end);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    cpu.updateCpuStats();
    assertTrue(cpu.getCpuUsage() > 0);
    assertTrue(XDPerfBridge.GetMemoryHelper().getTotalRam() > 0);
    long[] slots = new long[5];
    XDPerfBridge.GetMemInfo(slots);
    // The fifth slot must be at least the sum of the first two.
    assertTrue(slots[0] > 0 && slots[4] >= slots[0] + slots[1]);
  }

  @Test
  public void screenShotReachesTheBackEnd() throws Exception {
    XDPerfBridge.PostScreenShot(1234L, "/shots/1.png");
    // The time is written bare and the path is quoted.
    assertTrue(since(0).contains("PostScreenShot 1234 \"/shots/1.png\""));
  }
}
