/*
 * Stand-in for the AppsFlyer SDK (an ad and attribution service, not rebuilt here). It has only
 * the members this project calls and logs what it receives under the tag "AppsFlyer".
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
  private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
  private static final String TAG = "AppsFlyer";

  public static AppsFlyerLib getInstance() {
    return INSTANCE;
  }

  public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
    Log.i(TAG, "logEvent " + eventName + " " + eventValues);
  }

  public void setCustomerUserId(String customerUserId) {
    Log.i(TAG, "setCustomerUserId " + customerUserId);
  }

  public void updateServerUninstallToken(Context context, String token) {
    Log.i(TAG, "updateServerUninstallToken " + token);
  }
}
