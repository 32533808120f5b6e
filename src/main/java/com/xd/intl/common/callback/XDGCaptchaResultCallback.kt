/*
 * Receives the outcome of a captcha: success with its token, or failure with a message.
 */
package com.xd.intl.common.callback

fun interface XDGCaptchaResultCallback {
    fun onResult(success: Boolean, token: String?, message: String?)
}
