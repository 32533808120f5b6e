/*
 * Listener the app supplies to receive an opened notification's title, body and extras map.
 */
package com.xd.sdk.push.callback

fun interface XDGPushCallback {
    fun onOpened(title: String?, body: String?, extraMap: Map<String, String>?)
}
