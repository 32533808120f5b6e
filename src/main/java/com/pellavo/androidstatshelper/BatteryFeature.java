/*
 * Bits of the battery feature mask.
 */
package com.pellavo.androidstatshelper;

/**
 * Each constant is one distinct bit, so masks combine with OR; LEVEL | STATUS gives 0b1001, which
 * is 9.
 */
public final class BatteryFeature {
  public static final long LEVEL = 1L;
  public static final long ELECTRICITY = 1L << 1;
  public static final long POWER = 1L << 2;
  public static final long STATUS = 1L << 3;

  private BatteryFeature() {
  }
}
