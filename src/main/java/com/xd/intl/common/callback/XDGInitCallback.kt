/*
 * Tells the game whether SDK initialization succeeded, with a message.
 */
package com.xd.intl.common.callback

fun interface XDGInitCallback {
    fun initCallback(success: Boolean, message: String?)
}
