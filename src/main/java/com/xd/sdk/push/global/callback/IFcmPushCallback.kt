/*
 * Listener that receives an opened FCM notification's title, body and extras map.
 */
package com.xd.sdk.push.global.callback

fun interface IFcmPushCallback {
    fun onOpened(title: String?, body: String?, extraMap: Map<String, String>?)
}
