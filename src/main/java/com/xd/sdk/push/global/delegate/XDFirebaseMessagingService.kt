/*
 * Turns incoming Firebase Cloud Messaging messages into local Android notifications and sends
 * refreshed push tokens to AppsFlyer and to the SDK's device-preferences endpoint. A message goes
 * from onMessageReceived to handleMessage, which drops AppsFlyer uninstall-tracking pings. If the
 * notification has an image, handleMessage downloads it on an IO thread, then sendNotification
 * posts the notification on the main thread. sendNotification takes an id from a process-wide
 * counter, picks the small icon and attaches a one-shot service PendingIntent that carries the
 * payload. On a token refresh the server update is skipped until XDGSDK reports it is initialized.
 */
package com.xd.sdk.push.global.delegate

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.xd.intl.common.XDGSDK
import com.xd.intl.common.data.model.DeviceConfig
import com.xd.intl.common.data.model.DevicePreferencesConfig
import com.xd.intl.common.net.CommonApiManager
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.NotificationUtility
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.safeOnError
import com.xd.intl.common.utils.safeOnSuccess

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

class XDFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * The presence of this key in the data map marks an AppsFlyer uninstall-tracking message,
         * which is never shown to the user.
         */
        private const val AF_UNINSTALL_TRACKING = "af-uinstall-tracking"
        /**
         * Manifest meta-data key that supplies the fallback small icon when the payload names no
         * icon.
         */
        private const val DEFAULT_FIREBASE_NOTIFICATION_ICON_KEY =
            "com.google.firebase.messaging.default_notification_icon"

        /**
         * Supplies both the notification id and the PendingIntent request code; it is shared by
         * every service instance, so a recreated service does not start again from 0.
         */
        private val notificationId = AtomicInteger()
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        XDLogger.i("Firebase Messaging Service onDeletedMessages call")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        handleMessage(message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Wrapped so that a failure inside AppsFlyer does not stop the server-side token update
        // that follows.
        runCatching {
            AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
        }
        updateDevicePreferencesOnNewToken(token)
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("Firebase Messaging Service onNewToken call: $token")
        }
    }

    /**
     * Builds the tap action for the notification; the notification id is placed in the extras so
     * the receiver can tell which notification was opened.
     */
    private fun generateContentIntent(
        notification: RemoteMessage.Notification,
        dataMap: Map<String, String>,
        notifyId: Int,
    ): PendingIntent {
        val intent = Intent(this, FcmNotificationService::class.java).apply {
            action = FcmNotificationService.ACTION_OPEN
            putExtra("title", notification.title)
            putExtra("summary", notification.body)
            // The whole data map travels as one JSON string extra.
            putExtra("extrasMap", GsonUtils.obj2Json(dataMap))
            putExtra("notificationId", notifyId)
        }
        // A distinct request code keeps each notification's extras in its own PendingIntent
        return PendingIntent.getService(
            this,
            notifyId,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Resolves a drawable id for the small icon and falls back to the application icon whenever no
     * lookup succeeds.
     */
    private fun getIconResource(icon: String?): Int {
        var iconResourceId = -1
        runCatching {
            iconResourceId = if (icon.isNullOrEmpty()) {
                // With no icon name, the id is read from manifest meta-data; a missing key yields
                // the default of -1.
                packageManager?.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    ?.metaData?.getInt(DEFAULT_FIREBASE_NOTIFICATION_ICON_KEY, -1) ?: -1
            } else {
                icon.let {
                    // getIdentifier returns 0 for an unknown name, so 0 is mapped to the same -1
                    // sentinel; "ic_push" with no such drawable ends as -1.
                    resources.getIdentifier(
                        icon,
                        "drawable",
                        packageName
                    ).takeIf { it != 0 } ?: -1
                }
            }
        }.onFailure { XDLogger.w("getIconResource error: ${it.message}") }
        // A -1 from any path, including an exception caught above, selects applicationInfo.icon.
        return if (iconResourceId == -1) applicationInfo.icon else iconResourceId
    }

    private fun handleMessage(remoteMessage: RemoteMessage) {
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d(
                "remoteMessage From: ${remoteMessage.from}, message ID: ${remoteMessage.messageId}"
            )
        }

        // Evaluates to true only when the data map is non-empty and contains the
        // uninstall-tracking key.
        val isAFUninstallData = remoteMessage.data.run {
            if (isNotEmpty()) {
                XDLogger.i("remoteMessage data: $this")
                containsKey(AF_UNINSTALL_TRACKING)
            } else {
                XDLogger.i("remoteMessage data is empty.")
                false
            }
        }
        if (isAFUninstallData) return
        // Check if message contains a notification payload.
        var disposable: Disposable? = null
        // Data-only messages, which have no notification payload, post nothing.
        remoteMessage.notification?.let { notification ->
            XDLogger.i("Notification Message Title: ${notification.title} - Body: ${notification.body}" +
                    " - ImageUrl: ${notification.imageUrl}")
            notification.imageUrl?.toString()?.let { imageUrl ->
                loadLargeIcon(imageUrl).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).let {
                        // subscribe returns before the download finishes, so disposable is
                        // non-null exactly when the image path will post later, with the bitmap on
                        // success or without it on error.
                        disposable = it.subscribe({ icon ->
                            sendNotification(
                                notification,
                                remoteMessage.data,
                                icon
                            )
                        },
                            { _ ->
                                sendNotification(
                                    notification,
                                    remoteMessage.data
                                )
                            })
                    }
            }
            // With no image URL, disposable is still null and the notification is posted at once,
            // so each message yields exactly one notification.
            disposable ?: sendNotification(notification, remoteMessage.data)
        }
    }

    /**
     * Downloads and decodes the image synchronously inside the Single; the caller chooses the
     * threads.
     */
    private fun loadLargeIcon(imageUrl: String): Single<Bitmap> {
        return Single.create { emitter ->
            runCatching {
                val url = URL(imageUrl)
                val connection = url.openConnection()
                emitter.safeOnSuccess(connection.getInputStream().use { BitmapFactory.decodeStream(it) })
            }.onFailure {
                XDLogger.w("loadLargeIcon error: ${it.message}")
                emitter.safeOnError(it)
            }
        }
    }

    private fun sendNotification(
        notification: RemoteMessage.Notification,
        dataMap: Map<String, String>,
        largeIcon: Bitmap? = null,
    ) {
        XDLogger.i("generateNotification: ${notification.title} - ${notification.body} -" +
                " ${notification.icon} - ${notification.imageUrl} - ${notification.clickAction}")
        // Post-increment: the first notification gets id 0 and the next gets 1.
        val id = notificationId.getAndIncrement()
        val builder = NotificationCompat.Builder(this, NotificationUtility.CHANNEL_ID)
            .setSmallIcon(getIconResource(notification.icon))
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)
            .setContentIntent(generateContentIntent(notification, dataMap, id))
            .setVisibility(notification.visibility ?: NotificationCompat.VISIBILITY_SECRET)
            .setPriority(notification.notificationPriority?:NotificationCompat.PRIORITY_DEFAULT)
            .apply {
                notification.color?.takeIf { it.isNotEmpty() }?.let {
                    runCatching {
                        // parseColor accepts strings such as "#FF0000"; a malformed value throws,
                        // the throw is caught, and the default color stays.
                        setColor(Color.parseColor(it))
                    }
                }
            }
        // A downloaded image is used both as the large icon and as the expanded big picture.
        largeIcon?.let {
            builder.setLargeIcon(it)
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(it)
            )
        }
        val notificationManager = NotificationManagerCompat.from(this)
        // Reusing the same id as the PendingIntent request code keeps the two paired.
        notificationManager.notify(id, builder.build())
    }

    private fun updateDevicePreferencesOnNewToken(token: String) {
        // Before initialization the token is not sent, and nothing here retries it later.
        if (!XDGSDK.isInitialized()) {
            XDLogger.w("updateDevicePreferencesOnNewToken failed: SDK not initialized.")
            return
        }
        // The request runs on an IO thread with callbacks on the main thread; the subscription is
        // not kept, and both outcomes are only logged.
        CommonApiManager.updateDevicePreferences(
            DevicePreferencesConfig(
                deviceInfo = DeviceConfig(pushType = "FIREBASE", pushToken = token)
            )
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<Unit>() {
                override fun onRequestSuccess(data: Unit) {
                    XDLogger.i("updateDevicePreferencesOnNewToken success")
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    XDLogger.i("updateDevicePreferencesOnNewToken failure: ${networkError.message}")
                }
            })
    }
}
