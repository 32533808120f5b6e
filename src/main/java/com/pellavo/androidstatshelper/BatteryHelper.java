/*
 * Samples battery state on demand and caches it for XDPerfBridge to read. updateStats takes level,
 * voltage and status from the sticky battery-changed broadcast, and current from BatteryManager.
 * Each metric is refreshed only when its feature flag is enabled, and the getters return the last
 * cached values.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryHelper extends BaseHelper {
    final private String tag = "[Info] BatteryHelper";
    /**
     * Battery level in percent.
     */
    private float level;
    /**
     * Instantaneous battery current.
     */
    private int chargeCounter;
    /**
     * Battery current multiplied by the voltage in volts.
     */
    private float power;
    /**
     * Status of the battery.
     */
    private int status;


    //intentFilter的作用是为了通过registerReceiver获取到BATTERY_CHANGED对应的Intent
    private final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private final Context context;
    private BatteryManager batteryManager;
    private Intent batteryIntent;

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * subscribing. Any failure, including a null intent, is logged, and values not yet assigned
     * keep their earlier contents.
     */
    public void updateStats() {
        try {
            batteryIntent = context.getApplicationContext().registerReceiver(null, intentFilter);

            if (isFeatureEnabled(BatteryFeature.LEVEL)) {
                int rawLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Example: level 45 on a scale of 50 gives 90.
                level = ((float) rawLevel / scale) * 100;
            }

            if (isFeatureEnabled(BatteryFeature.ELECTRICITY)) {
                // Instantaneous battery current (microamperes).
                chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            }

            if (isFeatureEnabled(BatteryFeature.POWER)) {
                int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                // Power multiplies by the current cached in chargeCounter, so it uses the current
                // read in this call or an earlier one. Example: -500000 at 3850 mV gives -500000 ×
                // 3.85 = -1925000. A missing voltage or a current of Integer.MIN_VALUE stores a
                // fixed large negative value instead.
                power = (voltage != -1 && chargeCounter != Integer.MIN_VALUE) ? chargeCounter * toVolts(voltage) : Long.MIN_VALUE;
            }

            // Status is read on every call whatever the feature flags, and is -1 when the extra is
            // absent.
            status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        } catch (Exception ex) {
            Logger.error(tag, "Exception occurred when fetching battery stats: " + ex.toString());
        }
    }

    /**
     * Converts a voltage to volts; values above 1000 are treated as millivolts.
     */
    public static float toVolts(int voltage) {
        // Example: 3850 returns 3.85, while 4 is returned unchanged as 4.
        if (voltage > 1000) {
            return voltage / 1000.0f;
        } else {
            return voltage;
        }
    }

    public BatteryHelper(Context context) {
        this.context = context;
        // The BatteryManager is fetched once here and reused for every current reading.
        batteryManager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
    }

    public int getChargeCounter() {
        return this.chargeCounter;
    }

    public float getPower() {
        return this.power;
    }

    public float getLevel() {
        return this.level;
    }

    public int getStatus() {
        return this.status;
    }
}
