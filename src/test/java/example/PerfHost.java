/*
 * The game's part for the performance bridge, as it calls XDPerfBridge through JNI: a short
 * tracked session, then the lines the native back end wrote.
 */
package example;

import com.pellavo.androidstatshelper.XDPerfBridge;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PerfHost {
  private long last;

  /** Android's clock here stands still: it is moved on as far as real time went. */
  private void tick(long sleepMs) throws InterruptedException {
    Thread.sleep(sleepMs);
    long now = System.nanoTime();
    ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
    last = now;
  }

  @Test
  public void run() throws Exception {
    // As the host: this process's pid, so the CPU path reads this process.
    ShadowProcess.setPid((int) ProcessHandle.current().pid());
    Path dir = Files.createTempDirectory("xdperf");
    Path log = dir.resolve("xdperf.log");

    ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // a device up for a while, not just booted
    last = System.nanoTime();
    XDPerfBridge.Initialize(RuntimeEnvironment.getApplication());
    XDPerfBridge.StatsHelper_Init("host-guid", "host-app-key", "host-project", "OpenGLES3", dir.toString());
    XDPerfBridge.StatsHelper_FeatureEnable(-1L, -1L, -1L, -1L, -1L, -1L, -1L);
    // Init runs on its own thread: the game begins once its reports are in.
    for (int i = 0; i < 200 && !(Files.exists(log) && Files.readString(log).contains("ReportGuid"));
        i++) {
      tick(50);
    }
    XDPerfBridge.StatsHelper_Begin("Host GPU");
    XDPerfBridge bridge = XDPerfBridge.getInstance();
    for (int i = 0; i < 6; i++) {
      bridge.AddGCCount();
      bridge._PostFrame(0.25f);
      tick(250);
    }
    XDPerfBridge.StatsHelper_End();
    XDPerfBridge.PostScreenShot(System.currentTimeMillis(), dir.resolve("shot.png").toString());

    System.out.println("Back end file " + log + ":");
    Files.readAllLines(log).forEach(System.out::println);
  }
}
