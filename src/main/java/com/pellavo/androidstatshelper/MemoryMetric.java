/*
 * Bits of the memory feature mask.
 */
package com.pellavo.androidstatshelper;

/**
 * Five one-bit flags valued 1 through 16, so a mask asking for PSS and JAVA_HEAP is 1 | 16 = 17.
 */
public final class MemoryMetric {
  public static final long PSS = 1L;
  public static final long PRIVATE_MEMORY = 1L << 1;
  public static final long GRAPHICS_MEMORY = 1L << 2;
  public static final long SWAPPABLE_PSS = 1L << 3;
  public static final long JAVA_HEAP = 1L << 4;

  private MemoryMetric() {
  }
}
