/*
 * Static entry points that forward to the shared XDPushCore singleton: reading the push data
 * cached at launch and registering the open callback.
 */
package com.xd.sdk.push

import com.xd.sdk.push.callback.XDGPushCallback

object XDGPush {

    @JvmStatic
    fun getLatestPushData(): Map<String, String>? {
        return XDPushCore.instance.latestPushData
    }

    @JvmStatic
    fun setPushCallback(callback: XDGPushCallback?) {
        XDPushCore.instance.setPushCallback(callback)
    }
}
