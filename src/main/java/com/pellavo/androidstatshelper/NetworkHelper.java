/*
 * Tracks this app's traffic by reading the per-UID byte counters from TrafficStats for the UID
 * captured at construction. updateStats refreshes only the enabled directions. These counters are
 * cumulative, so reset only zeroes the cached copies until the next update overwrites them.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.net.TrafficStats;

public class NetworkHelper extends BaseHelper {
  private long txBytes;
  private long rxBytes;
  private int uid;
  private final String tag = "[Info] NetworkHelper";

  public void reset() {
    txBytes = 0;
    rxBytes = 0;
  }

  public long getRxBytes() {
    return rxBytes;
  }

  public long getTxBytes() {
    return txBytes;
  }

  public void updateStats() {
    try {
      if (isEnabled(NetworkFeature.TX_BYTES)) {
        txBytes = TrafficStats.getUidTxBytes(uid);
      }
      if (isEnabled(NetworkFeature.RX_BYTES)) {
        rxBytes = TrafficStats.getUidRxBytes(uid);
      }
    } catch (Exception e) {
      Logger.error(tag, "Exception occurred when fetching network stats.");
      e.printStackTrace();
    }
  }

  public NetworkHelper(Context context) {
    uid = android.os.Process.myUid();
  }
}
