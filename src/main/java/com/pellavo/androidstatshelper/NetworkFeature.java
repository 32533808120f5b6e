/*
 * Bits of the network feature mask. UPLOAD and DOWNLOAD are the names XDPerfBridge reads the
 * sent and received bits under.
 */
package com.pellavo.androidstatshelper;

public final class NetworkFeature {
  public static final long TX_BYTES = 1L;
  public static final long RX_BYTES = 1L << 1;
  public static final long UPLOAD = TX_BYTES;
  public static final long DOWNLOAD = RX_BYTES;

  private NetworkFeature() {
  }
}
