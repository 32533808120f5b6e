/*
 * Base of the metric helpers: holds the feature mask that StatsHelper_FeatureEnable hands in and
 * answers whether a feature bit is set. isFeatureEnabled and isEnabled are one check under the two
 * names the helpers use. Until a mask is set every feature is enabled.
 */
package com.pellavo.androidstatshelper;

public class BaseHelper {
  private volatile long featureFlags = ~0L;

  public void setFeatureFlags(long featureFlags) {
    this.featureFlags = featureFlags;
  }

  public boolean isFeatureEnabled(long feature) {
    return (featureFlags & feature) != 0;
  }

  public boolean isEnabled(long feature) {
    return isFeatureEnabled(feature);
  }

  public long getReservedValue() {
    return 0;
  }
}
