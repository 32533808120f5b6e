/*
 * Tells whether the SDK's debug logging is on: when the XDSDK log tag is loggable at DEBUG.
 */
package com.xd.intl.common.utils

import android.util.Log

object EnvHelper {
    @JvmStatic
    fun isLogDebuggable(): Boolean = Log.isLoggable("XDSDK", Log.DEBUG)
}
