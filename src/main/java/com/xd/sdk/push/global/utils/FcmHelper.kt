/*
 * Wraps Firebase Messaging for the push module. getFcmToken turns the asynchronous token fetch
 * into an RxJava Single. onNotificationOpened forwards an opened notification to the single
 * callback stored by setNotificationCallback. That callback is shared singleton state, so open
 * events that arrive before it is set are dropped, and a later call replaces it.
 */
package com.xd.sdk.push.global.utils

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.reflect.TypeToken
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.safeOnError
import com.xd.intl.common.utils.safeOnSuccess
import com.xd.sdk.push.global.callback.IFcmPushCallback
import io.reactivex.Single

internal object FcmHelper {
    /**
     * Single listener slot, which stays null until setNotificationCallback runs.
     */
    private var notificationCallback: IFcmPushCallback? = null

    /**
     * Single.create runs this block for each subscriber, so every subscription starts a fresh
     * fetch; the completion listener then emits either the token or the task's exception.
     */
    fun getFcmToken(): Single<String?> = Single.create { emitter ->
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { fetchTask ->
                if (!fetchTask.isSuccessful) {
                    XDLogger.w("Fetching FCM registration token failed: ${fetchTask.exception}")
                    fetchTask.exception?.let { emitter.safeOnError(it) }
                    return@addOnCompleteListener
                }
                // Emit the FCM registration token
                fetchTask.result?.let { token ->
                    emitter.safeOnSuccess(token)
                }
            }
    }


    fun onNotificationOpened(title: String?, summary: String?, extraJsonStr: String?) {
        notificationCallback?.let {
            var map: Map<String, String>? = null
            if (extraJsonStr != null) {
                // A malformed payload is logged and yields a null map, so the callback still fires
                // with the title and summary.
                map = kotlin.runCatching {
                    GsonUtils.getGson().fromJson<Map<String, String>>(
                        extraJsonStr,
                        object : TypeToken<Map<String, String>>() {}.type
                    )
                }.onFailure {
                    XDLogger.w("onNotificationOpened failed to parse extraMap: ${it.message}")
                }.getOrNull()
            }
            it.onOpened(title = title, body = summary, extraMap = map)

        }
    }


    fun setNotificationCallback(callback: IFcmPushCallback) {
        this.notificationCallback = callback
    }
}
