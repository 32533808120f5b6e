/*
 * Handles taps on FCM notifications routed through a started service. For ACTION_OPEN it reads the
 * title, summary and extras JSON from the intent, passes them to FcmHelper.onNotificationOpened,
 * and cancels the notification by its id. Any other action, or no action, is ignored, and binding
 * is refused. The service then stops itself and is not restarted.
 */
package com.xd.sdk.push.global.delegate

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.xd.sdk.push.global.utils.FcmHelper

class FcmNotificationService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.let { nm ->
            when (intent?.action) {
                ACTION_OPEN -> {
                    intent.apply {
                        // Missing extras become empty strings before they reach FcmHelper.
                        val title = getStringExtra("title") ?: ""
                        val summary = getStringExtra("summary") ?: ""
                        val extrasAsJson = getStringExtra("extrasMap") ?: ""
                        FcmHelper.onNotificationOpened(title, summary, extrasAsJson)
                        // A missing notificationId defaults to 0, so the notification posted with
                        // id 0 is the one cancelled.
                        nm.cancel(getIntExtra("notificationId", 0))
                    }
                }
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {

        /**
         * Intents meant to open a notification must carry exactly this action, or they are
         * ignored.
         */
        const val ACTION_OPEN = "com.xd.sdk.push.global.action.ACTION_NOTIFICATION_OPEN"

    }
}
