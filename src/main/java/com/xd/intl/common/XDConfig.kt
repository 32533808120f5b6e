/*
 * Settings the game hands to XDGSDK.initWithConfig: the region type that picks CN or global
 * services, the push notification channel name, the base URL of the SDK's server and the URL of
 * the captcha page. The URLs are settings only; no address is built into the code.
 */
package com.xd.intl.common

class XDConfig(
    var regionType: String = REGION_TYPE_GLOBAL,
    var pushConfig: PushConfig? = null,
    var serverUrl: String? = null,
    var captchaUrl: String? = null,
) {
    class PushConfig(var channelName: String? = null)

    companion object {
        const val REGION_TYPE_GLOBAL = "Global"
        const val REGION_TYPE_CN = "CN"
    }
}
