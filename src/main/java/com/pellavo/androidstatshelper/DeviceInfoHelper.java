/*
 * Collects device, network and package facts from Android system services and settings, with each
 * getter returning a plain string or number. The public constructor caches the connectivity,
 * telephony and package services and the package name, and the getters query these on every call.
 * Every getter catches its own failures, logs them and falls back to "", "Unknown" or 0, so
 * callers never see an exception. With the protected constructor the services stay null, and the
 * getters take those fallbacks.
 */
package com.pellavo.androidstatshelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.security.MessageDigest;

public class DeviceInfoHelper {
  private final Context context;
  private final String tag = "[Info] DeviceInfoHelper";

  private String packageName;
  private PackageManager packageManager;

  private ConnectivityManager connectivityManager;
  private TelephonyManager telephonyManager;

  private long clockTicks = 0;

  /**
   * Renders bytes as lowercase hex, two digits per byte with a leading zero for small values. So
   * 0x0A becomes "0a" and a 16-byte MD5 digest becomes 32 characters. Returns null, not "", for a
   * null or empty array.
   */
  public static String toHex(byte[] bytes) {
    StringBuilder result = new StringBuilder("");
    if(bytes == null || bytes.length <= 0) {
      return null;
    } else {
      for (int i = 0; i < bytes.length; i++) {
        String temp = Integer.toHexString(0xFF & bytes[i]);
        if (temp.length() < 2)
          result.append(0);
        result.append(temp);
      }
    }
    return result.toString();
  }

  @SuppressLint("PrivateApi")
  private String getCdmaCountryCode() {
    try {
      final Class<?> c = Class.forName("android.os.SystemProperties");
      final Method get = c.getMethod("get", String.class);
      final String operator = (String) get.invoke(c, "ro.cdma.home.operator.numeric");
      if (operator.length() < 3) {
        return "";
      }

      final int mcc = Integer.parseInt(operator.substring(0, 3));
      switch (mcc) {
        case 204:
          return "NL";
        case 232:
          return "AT";
        case 255:
          return "UA";
        case 262:
          return "DE";
        case 247:
          return "LV";
        case 283:
          return "AM";
        case 434:
          return "UZ";
        case 414:
          return "MM";
        case 455:
          return "MO";
        case 450:
          return "KR";
        case 460:
          return "CN";
        case 330:
          return "PR";
        case 619:
          return "SL";
        case 634:
          return "SD";
        case 310:
        case 311:
        case 312:
        case 316:
          return "US";
        default:
          return "";
      }
    } catch (final Exception e) {
      Logger.info(tag, "Get CDMA country code failed: " + e.toString());
      return "";
    }
  }

  /**
   * Tries the SIM country first, then the operator-derived code on CDMA phones or the network
   * registration country on other phones. A candidate is accepted only when it has exactly two
   * characters, and it is returned lowercased. For example, a CDMA phone with operator "46003"
   * yields "CN" and then "cn". If no source gives two characters, the last candidate is returned
   * as it is.
   */
  public String getCountryCode() {
    String countryCode = "";
    try {
      // SIM 卡的 2 位 ISO 国家码，例如：中国：cn
      countryCode = telephonyManager.getSimCountryIso();
      if (countryCode != null && countryCode.length() == 2) {
        Logger.info(tag, "Get country code Success: " + countryCode);
        return countryCode.toLowerCase();
      }

      // CDMA 设备根据运营商 MCC 推断国家码，其余设备取网络注册国家码
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
        countryCode = getCdmaCountryCode();
      } else {
        countryCode = telephonyManager.getNetworkCountryIso();
      }
      if (countryCode != null && countryCode.length() == 2) {
        return countryCode.toLowerCase();
      }
    } catch (final Exception e) {
      Logger.info(tag, "Get country code failed: " + e.toString());
    }
    return countryCode;
  }

  /**
   * Tries the secure settings keys "device_name" and then "bluetooth_name", keeping the first
   * non-empty value. A lookup that throws counts as empty, and a null result becomes "".
   */
  public String getDeviceName() {
    String[] names;
    names = new String[]{"device_name", "bluetooth_name"};

    String deviceName = "";
    for (final String name : names) {
      try {
        deviceName = Settings.Secure.getString(
          context.getContentResolver(), name);
      } catch (final Exception e) {
        Logger.info(tag, "Fetching device name failed: " + e);
        deviceName = "";
      }
      if (deviceName != null && !deviceName.equals("")) {
        break;
      }
    }
    if (deviceName == null) {
      deviceName = "";
    }
    return deviceName;
  }

  /**
   * The key joins the package's first install time in milliseconds with the current process id, as
   * "<installTime>-1234". It therefore stays fixed within one process but changes after a restart.
   * The result is "v1-" plus the 32-hex-digit MD5 of the key, or "" when package data is missing
   * or any step throws.
   */
  public String getGuid() {
    String value = "";
    try {
      if (packageManager != null && packageName != null && packageName != "") {
        value += packageManager.getPackageInfo(packageName, 0).firstInstallTime + "-"+ android.os.Process.myPid() ; // 返回APK包首次安装的时间(毫秒)
        String md5Value = "v1-" + toHex(MessageDigest.getInstance("MD5").digest(value.getBytes()));
        Logger.info(tag, "Guid - key : " + value);
        Logger.info(tag, "Guid - value : "+md5Value);
        return md5Value;
      }
    } catch (final Exception e) {
      Logger.info(tag, "Get guid failed :" + e.toString());
    }
    return "";
  }

  public String getNetworkProvider() {
    // 获取网络提供商
    try {
      return telephonyManager.getNetworkOperatorName();
    } catch (final Exception e) {
      Logger.info(tag, "GetNetworkProvider failed");
      return "";
    }
  }

  /**
   * Returns "N/A" when there is no connected active network and "WIFI" for Wi-Fi. Mobile links get
   * a generation label chosen by the radio subtype. Other transports, unlisted subtypes and any
   * exception give "Unknown".
   */
  public String getNetworkType() {
    try {
      @SuppressLint("MissingPermission") final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
      if (network == null || !network.isConnected()) {
        return "N/A";
      }
      if (network.getType() == ConnectivityManager.TYPE_WIFI) {
        return "WIFI";
      } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
        int mobileTypeCode = network.getSubtype();
        switch (mobileTypeCode) {
          case TelephonyManager.NETWORK_TYPE_1xRTT:
          case TelephonyManager.NETWORK_TYPE_EDGE:
          case TelephonyManager.NETWORK_TYPE_CDMA:
          case TelephonyManager.NETWORK_TYPE_GSM:
          case TelephonyManager.NETWORK_TYPE_GPRS:
          case TelephonyManager.NETWORK_TYPE_IDEN:
            return "2G";
          case TelephonyManager.NETWORK_TYPE_UMTS:
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
          case TelephonyManager.NETWORK_TYPE_HSDPA:
          case TelephonyManager.NETWORK_TYPE_HSUPA:
          case TelephonyManager.NETWORK_TYPE_HSPA:
          case TelephonyManager.NETWORK_TYPE_HSPAP:
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
          case TelephonyManager.NETWORK_TYPE_EHRPD:
          case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            return "3G";
          case TelephonyManager.NETWORK_TYPE_LTE:
          case TelephonyManager.NETWORK_TYPE_IWLAN:
          case 19: // LTE_CA (hidden constant)
            return "4G";
          case TelephonyManager.NETWORK_TYPE_NR:
            return "5G";
          case TelephonyManager.NETWORK_TYPE_UNKNOWN:
          default:
            return "Unknown";
        }
      } else {
        return "Unknown";
      }
    } catch (final Exception e) {
      Logger.info(tag, "GetNetworkType failed");
      return "Unknown";
    }
  }

  /**
   * Returns the version code as a decimal string. Before API 28 it reads the int versionCode
   * field, and from API 28 on it calls getLongVersionCode, where that method exists.
   */
  public String getVersionCode() {
    try {
      if (packageManager != null && packageName != null && packageName != "") {
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
        return String.valueOf(
          Build.VERSION.SDK_INT < Build.VERSION_CODES.P
            ? packageInfo.versionCode
            : packageInfo.getLongVersionCode());
      }
    } catch (final Exception e) {
      Logger.info(tag, "Get Version Code failed :" + e.toString());
    }
    return "";
  }

  public String getVersionName() {
    try {
      if (packageManager != null && packageName != null && packageName != "") {
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
        return packageInfo.versionName;
      }
    } catch (final Exception e) {
      Logger.info(tag, "Get Package Version Name failed :" + e.toString());
    }
    return "";
  }

  public String getBuildDisplay() {
    return Build.DISPLAY; // 系统编译版本号
  }

  /**
   * Returns the Unix time in seconds at which the current process started: the current time minus
   * the seconds elapsed since that start. For example, now 1000000 with 500 s since boot and a
   * process started at 200 s since boot gives 999700. Below API 24 it returns 0.
   */
  public long getBootTime() {
    long returnVal = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      //当前进程启动时的开机时长(秒)
      long process_start_time_long = android.os.Process.getStartElapsedRealtime() / 1000;
      //当前的开机时长(秒)
      long elapsed_time_now = SystemClock.elapsedRealtime() / 1000;
      //进程启动时刻的 Unix 时间(秒)
      returnVal = System.currentTimeMillis() / 1000 - (elapsed_time_now - process_start_time_long);
    }
    return returnVal;
  }

  // Construct DeviceInfoHelper
  protected DeviceInfoHelper() {
    context = null;
  }

  public DeviceInfoHelper(Context context) {
    this.context = context;

    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // Stores the kernel's clock ticks per second.
    clockTicks = Os.sysconf(OsConstants._SC_CLK_TCK);
    packageManager = context.getPackageManager();
    packageName = context.getPackageName();
  }

}
