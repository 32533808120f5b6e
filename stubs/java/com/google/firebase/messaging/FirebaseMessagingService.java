/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (its POM's AAR dependencies
 * don't resolve under Maven): a Service whose message, token and deleted-messages hooks a
 * subclass overrides. Whoever plays the FCM client calls the hooks directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}

  public void onDeletedMessages() {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
