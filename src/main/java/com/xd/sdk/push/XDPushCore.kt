/*
 * Holds the SDK's single push state: the push data cached at app launch, and the routing of the
 * app's open callback to one backend helper. The region type is read at the moment setPushCallback
 * runs. CN configurations wire the callback to AliPushSDKHelper, and all others wire it to
 * FcmHelper.
 */
package com.xd.sdk.push

import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.sdk.push.callback.XDGPushCallback
import com.xd.sdk.push.cn.utils.AliPushSDKHelper
import com.xd.sdk.push.global.utils.FcmHelper

class XDPushCore {

    /**
     * LauncherPushDataParser writes this when the launcher activity is created, and it stays null
     * if that launch carried no recognised push extras.
     */
    var latestPushData: Map<String, String>? = null

    fun setPushCallback(callback: XDGPushCallback?) {
        // A null callback is only logged; no helper is called, so nothing is replaced or cleared
        // here.
        if (callback == null) {
            XDLogger.w("setNotificationCallback failed: callback is null")
            return
        }
        // Any exception from the region lookup or from the helper registration is logged, and no
        // callback is registered.
        runCatching {
            if (XDConfigManager.getInstance().isRegionTypeCN()) {
                AliPushSDKHelper.setNotificationCallback { title, summary, extrasMap ->
                    callback.onOpened(title, summary, extrasMap)
                }
            } else {
                FcmHelper.setNotificationCallback { title, summary, extrasMap ->
                    callback.onOpened(title, summary, extrasMap)
                }
            }
        }.onFailure { XDLogger.w("setNotificationCallback failed: ${it.message}") }
    }

    companion object {

        val instance: XDPushCore by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { XDPushCore() }

    }
}
