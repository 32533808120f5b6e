/*
 * Bits of the temperature feature mask.
 */
package com.pellavo.androidstatshelper;

public final class BatteryMetric {
  public static final long BATTERY_TEMPERATURE = 1L;
  public static final long CPU_TEMPERATURE = 1L << 1;

  private BatteryMetric() {
  }
}
