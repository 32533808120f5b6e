/*
 * The helpers' log, written to android.util.Log.
 */
package com.pellavo.androidstatshelper;

import android.util.Log;

/**
 * Each level maps straight to the matching android.util.Log call with the caller's tag, and
 * String.valueOf turns a null message into the text "null".
 */
public final class Logger {
  public static void info(String tag, String msg) {
    Log.i(tag, String.valueOf(msg));
  }

  public static void debug(String tag, String msg) {
    Log.d(tag, String.valueOf(msg));
  }

  public static void error(String tag, String msg) {
    Log.e(tag, String.valueOf(msg));
  }

  private Logger() {
  }
}
