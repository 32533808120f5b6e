/*
 * Stand-in for the CN push client that AliPushSDKHelper wraps (a vendor push service, not rebuilt
 * here). After init it registers the device with a random token, made once per process, and tells
 * the listener when one of its notifications is opened; notificationOpened is where the vendor's
 * notification tap would come in, with the extras as a JSON string.
 */
package com.alipush;

import android.content.Context;

import java.util.UUID;

public final class PushClient {
  private static final PushClient INSTANCE = new PushClient();
  private final String deviceToken = UUID.randomUUID().toString().replace("-", "");
  private Context context;
  private OpenedListener openedListener;

  public interface RegisterCallback {
    void onSuccess(String deviceToken);

    void onFailed(String errorCode, String errorMessage);
  }

  public interface OpenedListener {
    void onNotificationOpened(String title, String summary, String extraMap);
  }

  public static PushClient getInstance() {
    return INSTANCE;
  }

  public void init(Context context) {
    this.context = context.getApplicationContext();
  }

  public void register(Context context, RegisterCallback callback) {
    if (this.context == null) {
      callback.onFailed("NOT_INITIALIZED", "init was not called");
    } else {
      callback.onSuccess(deviceToken);
    }
  }

  public void setOpenedListener(OpenedListener listener) {
    this.openedListener = listener;
  }

  public void notificationOpened(String title, String summary, String extraMap) {
    if (openedListener != null) {
      openedListener.onNotificationOpened(title, summary, extraMap);
    }
  }
}
