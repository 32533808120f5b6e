/*
 * Bits of the CPU feature mask.
 */
package com.pellavo.androidstatshelper;

public final class CpuFeature {
  public static final long FREQUENCY = 1L;
  public static final long USAGE = 1L << 1;

  private CpuFeature() {
  }
}
