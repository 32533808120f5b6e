/*
 * Receives the outcome of one XDGShare share: cancelled, failed with a message, or started.
 */
package com.xd.share.callback

interface XDGShareCallback {
    fun shareCancel()
    fun shareFailed(error: String?)
    fun shareSuccess()
}
