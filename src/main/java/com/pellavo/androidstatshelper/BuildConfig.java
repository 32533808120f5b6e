package com.pellavo.androidstatshelper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pellavo.androidstatshelper";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.9.0";
}
