/*
 * The SDK's log, written to android.util.Log under one tag.
 */
package com.xd.intl.common.utils

import android.util.Log

object XDLogger {
    private const val TAG = "XDSDK"

    @JvmStatic
    fun d(msg: String?) = Log.d(TAG, msg ?: "null")

    @JvmStatic
    fun i(msg: String?) = Log.i(TAG, msg ?: "null")

    @JvmStatic
    fun w(msg: String?) = Log.w(TAG, msg ?: "null")

    @JvmStatic
    fun e(msg: String?) = Log.e(TAG, msg ?: "null")
}
