/*
 * Reports battery temperature, CPU temperature and thermal status as cached values refreshed by
 * updateTemperatures. CPU readings depend on findCpuTempPath having found a thermal zone first;
 * until then the path is empty and the CPU value stays 0. Battery data comes from the sticky
 * battery broadcast. Thermal status comes from PowerManager on API 29 and later.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.HardwarePropertiesManager;
import android.os.PowerManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicReference;

public class TemperatureHelper extends BaseHelper {
  Context context;
  private final String tag = "[Info] TemperatureHelper";
  private final PowerManager powerManager;
  private Intent batteryIntent;
  private float batteryTemperature;
  private float cpuTemperature;
  private int thermalStatus = 0;
  private final IntentFilter batteryFilter;

  HardwarePropertiesManager hardwareProps;

  /**
   * Empty until findCpuTempPath stores a path. The AtomicReference makes a path set on one thread
   * visible to a get on another.
   */
  private AtomicReference<String> cpuTempPath = new AtomicReference<String>("");
  /**
   * Zone numbers 0 to 255 are probed under each root.
   */
  private final int maxSensorIndex = 256;
  // Add more zone paths here
  String[] zonePathFormats = new String[]{
    "/sys/class/thermal/thermal_zone%d",
    "/sys/devices/virtual/thermal/thermal_zone%d",
  };

  // 检查温度值
  private boolean isValidTemperature(float temp) {
    // Check for a temperature being in the range of min_val to max_val
    float min_val = -30;
    float max_val = 250;
    return (temp >= min_val && temp <= max_val);
  }

  // 获得cpu温度
  private float readCpuTemperature() {
    // Returns 0 when no path is set, the file cannot be read or parsed, or no scale gives a
    // plausible value. The scales are tried in order: 45000 fails as read and at 4500, then passes
    // as 45.0, while 450 becomes 45.0 at the first scale.
    float temp = 0;
    try {
      String cpuPath = cpuTempPath.get();
      if (!cpuPath.isEmpty()) {
        RandomAccessFile reader = new RandomAccessFile(cpuPath, "r");
        String line = reader.readLine();
        reader.close();
        float rawTemperature = Float.parseFloat(line);
        // The raw value may be in degrees, tenths of a degree or millidegrees
        if (isValidTemperature(rawTemperature)) {
          temp = rawTemperature;
        } else if (isValidTemperature(rawTemperature * 0.1f)) {
          temp = rawTemperature * 0.1f;
        } else if (isValidTemperature(rawTemperature * 0.001f)) {
          temp = rawTemperature * 0.001f;
        }
      }
    } catch (Exception exception) {
      Logger.info(tag, "Cannot read cpu temperature at path: " + cpuTempPath);
    }
    return temp;
  }

  // 获得电池温度
  public float getBatteryTemperature() {
    return batteryTemperature;
  }

  // 获取cpu温度
  public float getCpuTemperature() {
    return cpuTemperature;
  }

  // 查找 CPU 温度文件路径
  public void findCpuTempPath() {
    // Scans every zone of the first root, then the second, and stores the temp file path of the
    // first zone whose type starts with "cpu" or "tsens_tz_sensor". A second pass looks for a type
    // starting with "soc" only if the first pass finds nothing. A zone that cannot be read,
    // including one with a null type line, is logged and skipped.
    int i;
    String[] prefixes = new String[]{"cpu", "tsens_tz_sensor"};
    try {
      String pathToSensor = "";
      RandomAccessFile reader = null;

      for (String zonePath : zonePathFormats) {
        for (i = 0; i < maxSensorIndex; i++) {
          pathToSensor = String.format(zonePath, i) + "/type";
          File checkPath = new File(pathToSensor);
          if (!checkPath.exists()) continue;

          try {
            reader = new RandomAccessFile(pathToSensor, "r");
            String type = reader.readLine();
            reader.close();

            for (String prefix : prefixes) {
              // Compare the sensor type case-insensitively
              if (type.toLowerCase().startsWith(prefix)) {
                cpuTempPath.set(String.format(zonePath, i) + "/" + "temp");
                return;
              }
            }
          } catch (Exception e) {
            Logger.info(tag, "CPU Temperature Exception Detail:" + e.toString());
          }
        }
      }

      // No CPU thermal zone found; fall back to an SoC thermal zone
      for (String zonePath : zonePathFormats) {
        for (i = 0; i < maxSensorIndex; i++) {
          pathToSensor = String.format(zonePath, i) + "/type";
          File checkPath = new File(pathToSensor);
          if (!checkPath.exists()) continue;

          try {
            reader = new RandomAccessFile(pathToSensor, "r");
            String type = reader.readLine();
            reader.close();
            if (type.toLowerCase().startsWith("soc")) {
              cpuTempPath.set(String.format(zonePath, i) + "/" + "temp");
              return;
            }

          } catch (Exception e) {
            Logger.info(tag, "CPU Temperature Exception Detail:" + e.toString());
          }
        }
      }


    } catch (Exception ex) {
      Logger.info(tag, ex.getMessage());
    } finally {
      Logger.info(tag, "Finally, CPU Temperature Path: " + cpuTempPath);
    }
  }

  // 获得热状态
  public int getThermalStatus() {
    return thermalStatus;
  }

  // 更新温度数据
  public void updateTemperatures() {
    try {
      // Registering a null receiver for the battery-changed action returns the last sticky
      // broadcast without subscribing, so each update takes a fresh snapshot.
      batteryIntent = context.getApplicationContext().registerReceiver(null, batteryFilter);
      if (isEnabled(BatteryMetric.BATTERY_TEMPERATURE)) {
        // The extra is in tenths of a degree Celsius, so 315 becomes 31.5. A missing extra gives
        // -0.1.
        batteryTemperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0f;
      }

      if (isEnabled(BatteryMetric.CPU_TEMPERATURE)) {
        cpuTemperature = readCpuTemperature();
      }

      // Api 29
      if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // This keeps 0 for never read or below API 29, and the platform's lowest status becomes 1.
        thermalStatus = powerManager.getCurrentThermalStatus() + 1; // 状态值整体加 1
      }
    } catch (Exception exception) {
      Logger.info(tag, "Cannot get battery temperature");
    }
  }

  public TemperatureHelper(Context context) {
    this.context = context;
    batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
  }
}
