/*
 * Receives the messages that an SDK web page sends, by action name with the raw JSON message.
 */
package com.xd.intl.common.callback

fun interface WebActionCallback {
    fun onAction(action: String?, message: String?)
}
