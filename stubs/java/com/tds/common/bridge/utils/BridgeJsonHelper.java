/*
 * Stand-in for the bridge framework's BridgeJsonHelper: turns a result object into the JSON string
 * handed back to the bridge caller, with Gson.
 */
package com.tds.common.bridge.utils;

import com.google.gson.Gson;

public final class BridgeJsonHelper {
  private static final Gson GSON = new Gson();

  private BridgeJsonHelper() {
  }

  public static String object2JsonString(Object object) {
    return GSON.toJson(object);
  }
}
