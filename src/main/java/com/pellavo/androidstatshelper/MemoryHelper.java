/*
 * Gathers memory and storage figures for the device and for this process. Device RAM comes from
 * /proc/meminfo and storage from the data partition. Per-process figures come from ActivityManager
 * and a native bridge. updateProcessMemory refreshes the cached process fields that the plain
 * getters return, so call it first for fresh values. Which figures it refreshes depends on the
 * metrics enabled through the inherited isEnabled checks.
 */
package com.pellavo.androidstatshelper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MemoryHelper extends BaseHelper {
  private final String tag = "[Info] MemoryHelper";
  private Context context;
  private boolean initialized;
  int pid;
  long privateMemory = 0;
  long pssMemory = 0;
  long graphicsMemory = 0;
  int javaHeap = 0;
  long swappablePss = 0;
  MemoryStats stats = new MemoryStats();

  ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
  ActivityManager activityManager;

  private File dataDir;
  private File storageDir;

  private long readMemInfo(Boolean isTotal) {
    // Line 1 of /proc/meminfo is read for the total, line 3 for the available memory
    long result = -1;
    int skipLines = 1;
    if (!isTotal) {
      skipLines = 3;
    }
    RandomAccessFile reader = null;

    try {
      reader = new RandomAccessFile("/proc/meminfo", "r");
      String line = null;
      for (int i = 0; i < skipLines; i++) {
        line = reader.readLine();
      }
      result = parseMemInfoLine(line);
    } catch (IOException e) {
      Logger.info(tag, "Error while reading memory info");
      return -1;
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
        Logger.info(tag, "Error closing RandomAccessFile");
      }
    }
    return result;
  }

  /**
   * Keeps the text between the colon and the last space, so "MemTotal:   3801544 kB" becomes
   * 3801544. A line without that shape throws from substring or parseLong.
   */
  private long parseMemInfoLine(String line) {
    if (line == null)
      return -1;
    line = line.trim();
    line = line.substring(line.indexOf(":") + 1, line.lastIndexOf(" ")).trim();
    return Long.parseLong(line);
  }

  /**
   * The kB value is divided by 1024 to give whole megabytes, so 2048000 kB becomes 2000.
   */
  public long getAvailableRam() {
    try {
      long availRam = readMemInfo(false);
      if (availRam != -1)
        return availRam / 1024;

      activityManager.getMemoryInfo(memoryInfo);
      return (memoryInfo.availMem / 1024 / 1024);
    } catch (Exception exception) {
      Logger.info(tag, "GetAvailableRam_: Can not get ram available space from ActivityManager.MemoryInfo with Error:" + exception.getMessage());
    }

    return -1;
  }

  public long getJavaHeap() {
    return javaHeap;
  }

  public long getPssMemory() {
    return pssMemory;
  }

  public long getGraphicsMemory() {
    return graphicsMemory;
  }

  public long getSwappablePss() {
    return swappablePss;
  }

  public long getPrivateMemory() {
    return privateMemory;
  }

  /**
   * Free space on the data partition in megabytes: available blocks times block size in bytes,
   * divided twice by 1024. So 1000000 blocks of 4096 bytes gives 3906.25. Returns -1 on failure.
   */
  public float getAvailableStorage() {
    try {
      StatFs stats = new StatFs(dataDir.getAbsolutePath());
      return stats.getAvailableBlocksLong() * stats.getBlockSizeLong() / 1024.0F / 1024.0F;
    } catch (Exception exception) {
      Logger.info(tag, "GetInternalAvailableStorage_: Can not get internal available space from" + dataDir + " with Error:" + exception.getMessage());
      return -1.0F;
    }

  }

  /**
   * Same computation as getAvailableStorage, using the total block count.
   */
  public float getTotalStorage() {
    try {
      StatFs stats = new StatFs(dataDir.getAbsolutePath());
      return stats.getBlockCountLong() * stats.getBlockSizeLong() / 1024.0F / 1024.0F;
    } catch (Exception exception) {
      Logger.info(tag, "GetInternalTotalStorage_: Can not get internal total space from" + dataDir + " with Error:" + exception.getMessage());
      return -1.0F;
    }

  }

  public int getPid() {
    return pid;
  }

  @Override
  public long getReservedValue() {
    return 0;
  }

  public float getTotalRam() {
    try {
      long totalRam = readMemInfo(true);
      if (totalRam != -1)
        return totalRam / 1024;

      activityManager.getMemoryInfo(memoryInfo);
      return (memoryInfo.totalMem / 1024.0F / 1024.0F);
    } catch (Exception exception) {
      Logger.info(tag, "GetTotalRam_: Can not get ram total space from ActivityManager.MemoryInfo with Error:" + exception.getMessage());
    }
    return -1;
  }

  /**
   * Refreshes the cached figures for this process only, and skips all work when none of the five
   * metrics is enabled. Any exception, such as a missing stat that fails to parse, is swallowed
   * and leaves the previous values in place.
   */
  public void updateProcessMemory() {
    try {
      if (!isEnabled(MemoryMetric.PSS)
        && !isEnabled(MemoryMetric.PRIVATE_MEMORY)
        && !isEnabled(MemoryMetric.GRAPHICS_MEMORY)
        && !isEnabled(MemoryMetric.SWAPPABLE_PSS)
        && !isEnabled(MemoryMetric.JAVA_HEAP))
        return;

      int[] pidArrayToCheck = new int[1];
      pidArrayToCheck[0] = pid;
      Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(pidArrayToCheck);

      if (infos.length <= 0) {
        Logger.info(tag, "activityManager.getProcessMemoryInfo(int[]): infos.length <= 0");
        return;
      }

      if (isEnabled(MemoryMetric.PSS) || isEnabled(MemoryMetric.PRIVATE_MEMORY) || isEnabled(MemoryMetric.GRAPHICS_MEMORY))
      {
        // From SDK 29 on, the values come from the native bridge plus the graphics summary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          XDPerfBridge.GetMemInfo(stats.values);

          String graphicsSummaryVal = infos[0].getMemoryStat("summary.graphics");

          long graphicsSummary = Long.parseLong(graphicsSummaryVal);
          // Only when the bridge's dalvik slot is positive, each figure becomes the graphics
          // summary stat plus one slot minus the summary slot. For example, stat 100 with dalvik
          // 50, native 80, graphics 30 and summary 20 gives graphicsMemory 130, pssMemory 160 and
          // privateMemory 110.
          if (stats.getDalvikValue() > 0) {
            graphicsMemory = graphicsSummary + stats.getDalvikValue() - stats.getSummaryValue();
            pssMemory = graphicsSummary + stats.getNativeValue() - stats.getSummaryValue();
            privateMemory = graphicsSummary + stats.getGraphicsValue() - stats.getSummaryValue();
          }
        } else {
          // Before API 29, private memory is private dirty plus private clean, and PSS is the
          // total PSS from Debug.MemoryInfo.
          privateMemory = infos[0].getTotalPrivateDirty() + infos[0].getTotalPrivateClean();
          pssMemory = infos[0].getTotalPss();
        }
      }

      if (isEnabled(MemoryMetric.JAVA_HEAP)) {
        String value = infos[0].getMemoryStat("summary.java-heap");
        // A missing java-heap stat resets the cached value to 0 rather than keeping the previous
        // one.
        if (value != null) {
          javaHeap = Integer.parseInt(value);
        } else {
          javaHeap = 0;
        }
      }

      // The amount of PSS memory of the process that is swappable(换入换出的PSS值)
      if (isEnabled(MemoryMetric.SWAPPABLE_PSS))
        swappablePss = infos[0].getTotalSwappablePss();
    } catch (Exception ignored) {
    }

  }

  public MemoryHelper(Context context) {
    this.context = context;
    activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    dataDir = Environment.getDataDirectory();
    initialized = false;
    pid = android.os.Process.myPid();
  }

  /**
   * Fixed slot layout for the five longs the native bridge writes into values. The index constants
   * name each slot, so the array must stay at least summaryIndex + 1 long.
   */
  class MemoryStats {
    public static final int dalvikIndex = 0;
    public static final int nativeIndex = 1;
    public static final int graphicsIndex = 2;
    public static final int otherIndex = 3;
    public static final int summaryIndex = 4;

    long[] values = new long[5];

    public long getSummaryValue() {
      return values[summaryIndex];
    }

    public long getNativeValue() {
      return values[nativeIndex];
    }

    public long getDalvikValue() {
      return values[dalvikIndex];
    }

    public long getOtherValue() {
      return values[otherIndex];
    }

    public long getGraphicsValue() {
      return values[graphicsIndex];
    }
  }
}
