/*
 * Exposes push setup to the ISC bridge under the name XDPush and picks a provider by region. In
 * the CN region both calls go to AliPushSDKHelper. Elsewhere, init creates a notification channel
 * and registerPush fetches an FCM token.
 */
package com.xd.sdk.push.isc

import android.content.Context
import com.tds.common.isc.IscMethod
import com.tds.common.isc.IscService
import com.xd.intl.common.utils.NotificationUtility
import com.xd.intl.common.utils.XDConfigManager
import com.xd.sdk.push.cn.utils.AliPushSDKHelper
import com.xd.sdk.push.global.utils.FcmHelper
import io.reactivex.Single
import kotlin.jvm.JvmStatic

@IscService(value = "XDPush")
object IscPushService {

    private const val XD_CHANNEL_NAME = "Push Notifications"

    @JvmStatic
    @IscMethod("init")
    fun init(context: Context) {
        // Any exception during setup is swallowed, so init never throws to its caller.
        kotlin.runCatching {
            if (XDConfigManager.getInstance().isRegionTypeCN()) {
                AliPushSDKHelper.init(context.applicationContext)
            } else {
                // A missing or empty configured name falls back to the constant; for example, ""
                // gives "Push Notifications".
                val channelName =
                    XDConfigManager.getInstance().xdConfig?.pushConfig?.channelName
                        ?.takeIf { it.isNotEmpty() } ?: XD_CHANNEL_NAME
                NotificationUtility.createNotificationChannelAboveOreo(
                    context,
                    channelName
                )
            }
        }
    }

    @JvmStatic
    @IscMethod("registerPush")
    fun registerPush(context: Context): Single<String?> {
        // runCatching only catches exceptions thrown while building the Single; errors the Single
        // emits later still reach the subscriber.
        return kotlin.runCatching {
            if (XDConfigManager.getInstance().isRegionTypeCN()) {
                AliPushSDKHelper.registerPush(context.applicationContext)
            } else {
                FcmHelper.getFcmToken()
            }
        }.getOrElse {
            Single.just("")  // 如果发生异常，返回默认值
        }

    }
}
