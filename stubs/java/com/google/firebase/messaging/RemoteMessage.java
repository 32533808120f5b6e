/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: reads a message from a Bundle laid out
 * as FCM's intent extras are. "google.message_id" is the message id, "from" the sender,
 * "gcm.notification.<field>" the notification's fields (title, body, icon, image, click_action,
 * color, visibility, notification_priority; present only if one such key is), and every other
 * string extra not under "google." or "gcm." is the data map.
 */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private static final String NOTIFICATION_PREFIX = "gcm.notification.";
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public String getFrom() {
    return bundle.getString("from");
  }

  public String getMessageId() {
    return bundle.getString("google.message_id");
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value instanceof String && !key.equals("from") && !key.startsWith("google.")
          && !key.startsWith("gcm.")) {
        data.put(key, (String) value);
      }
    }
    return data;
  }

  public Notification getNotification() {
    for (String key : bundle.keySet()) {
      if (key.startsWith(NOTIFICATION_PREFIX)) {
        return new Notification(bundle);
      }
    }
    return null;
  }

  public static class Notification {
    private final Bundle bundle;

    Notification(Bundle bundle) {
      this.bundle = bundle;
    }

    private String get(String field) {
      return bundle.getString(NOTIFICATION_PREFIX + field);
    }

    private Integer getInt(String field) {
      String value = get(field);
      return value == null ? null : Integer.valueOf(value);
    }

    public String getTitle() {
      return get("title");
    }

    public String getBody() {
      return get("body");
    }

    public String getIcon() {
      return get("icon");
    }

    public Uri getImageUrl() {
      String image = get("image");
      return image == null ? null : Uri.parse(image);
    }

    public String getClickAction() {
      return get("click_action");
    }

    public String getColor() {
      return get("color");
    }

    public Integer getVisibility() {
      return getInt("visibility");
    }

    public Integer getNotificationPriority() {
      return getInt("notification_priority");
    }
  }
}
