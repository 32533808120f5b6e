/*
 * Checks the metric helpers' parsing and sampling under Robolectric. Inputs come from files
 * written into a temporary folder, from shadowed system services and from a sticky battery
 * broadcast. Private parsing methods are reached through call, which invokes a method by name with
 * one argument. write returns the absolute path of the file it creates, so a test can pass it
 * straight to a reader or build zone path formats from the same root.
 */
package com.pellavo.androidstatshelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.BatteryManager;
import android.os.Debug;
import android.telephony.TelephonyManager;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MetricHelpersTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  final Application app = RuntimeEnvironment.getApplication();

  /**
   * Takes the first declared method with that name whatever its parameter types, so overloads of
   * one name are not told apart. Superclass methods are not searched, and a miss throws
   * NoSuchMethodException.
   */
  static Object call(Object o, String name, Object arg) throws Exception {
    for (Method m : o.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(o, arg);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * Parent folders are created first so nested paths such as zone1/type work, and a newline is
   * appended as in single-value system files.
   */
  String write(String path, String text) throws Exception {
    File f = new File(tmp.getRoot(), path);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text + "\n");
    return f.getPath();
  }

  /**
   * Level 45 of scale 50 reads back as 90 percent, and temperature 315 in tenths reads back as
   * 31.5 degrees. A null voltage leaves the voltage extra out entirely.
   */
  void battery(Integer voltage) {
    Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
        .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, 2)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
    if (voltage != null) i.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
    // Sticky, so the helpers can read it later; each call replaces the earlier intent of the same
    // action.
    app.sendStickyBroadcast(i);
  }

  @Test
  public void cpuAndMemInfoParsing() throws Exception {
    CpuHelper cpu = new CpuHelper(app);
    // The expected 1762 is 1804800 divided by 1024 with the fraction dropped. A zero reading and a
    // missing file both give -1.
    assertEquals(1762, call(cpu, "readFreqKhz", write("f1", "1804800")));
    assertEquals(-1, call(cpu, "readFreqKhz", write("f2", "0")));
    assertEquals(-1, call(cpu, "readFreqKhz", tmp.getRoot() + "/none"));
    // Fields count from the right as seconds, minutes and hours: 1*3600 + 2*60 + 3.5 = 3723.5 and
    // 2*60 + 3 = 123. Four fields give 0.
    assertEquals(3723.5f, call(cpu, "parseTimeToSeconds", "1:02:03.5"));
    assertEquals(123f, call(cpu, "parseTimeToSeconds", "02:03"));
    assertEquals(7.5f, call(cpu, "parseTimeToSeconds", "7.5"));
    assertEquals(0f, call(cpu, "parseTimeToSeconds", "1:2:3:4"));
    MemoryHelper mem = new MemoryHelper(app);
    // The kB figure comes back unchanged, and a null line gives -1.
    assertEquals(3801544L, call(mem, "parseMemInfoLine", "MemTotal:        3801544 kB"));
    assertEquals(-1L, call(mem, "parseMemInfoLine", null));
  }

  // Robolectric's service gives no process memory info: one empty entry stands in.
  @Implements(ActivityManager.class)
  public static class ProcessMemoryShadow extends ShadowActivityManager {
    /**
     * A default-constructed entry, so the helper has exactly one result to read for its process.
     */
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
      return new Debug.MemoryInfo[] {new Debug.MemoryInfo()};
    }
  }

  @Test
  @Config(shadows = ProcessMemoryShadow.class)
  public void graphicsMemoryAloneIsSampled() {
    MemoryHelper mem = new MemoryHelper(app);
    // Only the graphics-memory flag is set, yet stats is still filled, and graphics memory must
    // equal its dalvik value minus its summary value.
    mem.setFeatureFlags(MemoryMetric.GRAPHICS_MEMORY);
    mem.updateProcessMemory();
    assertTrue(mem.stats.getDalvikValue() > 0);
    assertEquals(mem.stats.getDalvikValue() - mem.stats.getSummaryValue(), mem.getGraphicsMemory());
  }

  @Test
  public void temperatureZoneSearchAndScale() throws Exception {
    battery(3850);
    write("zone0/type", "battery");
    write("zone1/type", "soc-thermal");
    write("zone1/temp", "38000");
    write("zone2/type", "CPU-big");
    TemperatureHelper t = new TemperatureHelper(app);
    // Each format gets the zone index for %d. The first format points nowhere, so the search has
    // to move on to the second.
    t.zonePathFormats = new String[] {tmp.getRoot() + "/none%d", tmp.getRoot() + "/zone%d"};
    t.findCpuTempPath();
    // Raw readings are scaled to degrees: 45 stays, 450 is divided by 10, 45000 by 1000, and
    // 999999 comes out as 0. The first element also serves as the failure message.
    for (String[] c : new String[][] {{"45", "45"}, {"450", "45"}, {"45000", "45"}, {"999999", "0"}}) {
      write("zone2/temp", c[0]);
      t.updateTemperatures();
      assertEquals(c[0], Float.parseFloat(c[1]), t.getCpuTemperature(), 0.001);
    }
    assertEquals(31.5f, t.getBatteryTemperature(), 0.001);
    // Without a cpu zone the soc zone is taken.
    write("zone2/type", "gpu");
    // A new helper is needed because the first already holds its chosen path. zone1's 38000 then
    // reads as 38.
    t = new TemperatureHelper(app);
    t.zonePathFormats = new String[] {tmp.getRoot() + "/zone%d"};
    t.findCpuTempPath();
    t.updateTemperatures();
    assertEquals(38f, t.getCpuTemperature(), 0.001);
  }

  @Test
  public void deviceCountryCodeAndNetworkType() {
    ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
    ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
    DeviceInfoHelper d = new DeviceInfoHelper(app);
    tm.setSimCountryIso("US");
    // The SIM code is lowercased, and an empty SIM code falls back to the network code.
    assertEquals("us", d.getCountryCode());
    tm.setSimCountryIso("");
    tm.setNetworkCountryIso("FR");
    assertEquals("fr", d.getCountryCode());
    // For a CDMA phone the answer follows the operator property, giving cn while the network code
    // is still FR.
    tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
    ShadowSystemProperties.override("ro.cdma.home.operator.numeric", "46003");
    assertEquals("cn", d.getCountryCode());

    cm.setActiveNetworkInfo(null);
    assertEquals("N/A", d.getNetworkType());
    cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
    assertEquals("WIFI", d.getNetworkType());
    // Map.of has no fixed order, but each entry replaces the active network, so the entries don't
    // affect each other. Subtype 19 is given as a raw number.
    Map<Integer, String> mobile = Map.of(TelephonyManager.NETWORK_TYPE_EDGE, "2G",
        TelephonyManager.NETWORK_TYPE_HSPAP, "3G", TelephonyManager.NETWORK_TYPE_HSUPA, "3G",
        TelephonyManager.NETWORK_TYPE_HSPA, "3G", 19, "4G", TelephonyManager.NETWORK_TYPE_NR, "5G",
        TelephonyManager.NETWORK_TYPE_UNKNOWN, "Unknown");
    for (Map.Entry<Integer, String> e : mobile.entrySet()) {
      cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, e.getKey(), true, State.CONNECTED));
      assertEquals(e.getValue(), d.getNetworkType());
    }
  }

  @Test
  public void batteryLevelAndPower() {
    shadowOf(app.getSystemService(BatteryManager.class))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500000);
    battery(3850);
    BatteryHelper b = new BatteryHelper(app);
    // A disabled feature is not sampled.
    b.setFeatureFlags(BatteryFeature.LEVEL);
    // With LEVEL alone, 45 of 50 gives 90, while charge counter and power keep their initial 0.
    b.updateStats();
    assertEquals(90f, b.getLevel(), 0.001);
    assertEquals(0, b.getChargeCounter());
    assertEquals(0f, b.getPower(), 0);
    // -1L sets every bit, enabling all features.
    b.setFeatureFlags(-1L);
    b.updateStats();
    assertEquals(-500000, b.getChargeCounter());
    // Power is voltage times current over 1000: 3850 * -500000 / 1000 = -1925000.
    assertEquals(-1925000f, b.getPower(), 1);
    // The new sticky intent carries no voltage, and power then reads as Long.MIN_VALUE converted
    // to float.
    battery(null);
    b.updateStats();
    assertEquals(-9223372036854775808f, b.getPower(), 0);
  }
}
