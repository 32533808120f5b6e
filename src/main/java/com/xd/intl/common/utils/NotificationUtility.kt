/*
 * Creates the SDK's notification channel, the one XDFirebaseMessagingService posts to. Channels
 * exist from Android 8 on; below that nothing is needed.
 */
package com.xd.intl.common.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotificationUtility {
    const val CHANNEL_ID = "xd_general_notifications"

    @JvmStatic
    fun createNotificationChannelAboveOreo(context: Context, channelName: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
