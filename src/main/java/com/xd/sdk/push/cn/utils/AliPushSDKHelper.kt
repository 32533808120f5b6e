/*
 * Wraps the CN push client for the CN region. init starts the client, registerPush turns its
 * asynchronous registration into a Single with the device token, and setNotificationCallback
 * hands each opened notification's title, summary and extras (parsed from the client's JSON; a
 * malformed payload gives a null map) to the one callback, which a later call replaces.
 */
package com.xd.sdk.push.cn.utils

import android.content.Context
import com.alipush.PushClient
import com.google.gson.reflect.TypeToken
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.safeOnError
import com.xd.intl.common.utils.safeOnSuccess
import io.reactivex.Single

internal object AliPushSDKHelper {

    fun init(context: Context) {
        PushClient.getInstance().init(context)
    }

    fun registerPush(context: Context): Single<String?> = Single.create { emitter ->
        PushClient.getInstance().register(context, object : PushClient.RegisterCallback {
            override fun onSuccess(deviceToken: String) {
                emitter.safeOnSuccess(deviceToken)
            }

            override fun onFailed(errorCode: String, errorMessage: String) {
                XDLogger.w("CN push register failed: $errorCode $errorMessage")
                emitter.safeOnError(IllegalStateException("$errorCode: $errorMessage"))
            }
        })
    }

    fun setNotificationCallback(callback: (String?, String?, Map<String, String>?) -> Unit) {
        PushClient.getInstance().setOpenedListener { title, summary, extraMap ->
            val map = extraMap?.let { json ->
                runCatching {
                    GsonUtils.getGson().fromJson<Map<String, String>>(
                        json,
                        object : TypeToken<Map<String, String>>() {}.type
                    )
                }.onFailure {
                    XDLogger.w("CN push failed to parse extraMap: ${it.message}")
                }.getOrNull()
            }
            callback(title, summary, map)
        }
    }
}
