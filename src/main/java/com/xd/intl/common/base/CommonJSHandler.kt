/*
 * Delivers JSON strings from the JS bridge to an ICommonMessageHandler on the main thread.
 * sendJSMethodInvokeData wraps the string in a message, and handleMessage unwraps it and calls
 * onJSJsonDataCall. The target is held weakly, so once it has been collected, pending messages are
 * dropped silently.
 */
package com.xd.intl.common.base

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.xd.intl.common.utils.XDLogger

import java.lang.ref.WeakReference

/**
 * JS 消息处理
 */
class CommonJSHandler<T : ICommonMessageHandler>(
    reference: T
) : Handler(Looper.getMainLooper()) {
    private val weakReference: WeakReference<T> 

    companion object{
        private const val MSG_WHAT: Int = 0x1
    }

    override fun handleMessage(msg: Message) {
        val handler = weakReference.get() ?: return
        if (msg.what == MSG_WHAT) {
            try {
                // A null jsonStr leaves msg.obj null, which fails the String check, so the target
                // receives null either way; any exception it throws is logged and not rethrown.
                if (msg.obj is String) {
                    val objData = msg.obj as String
                    handler.onJSJsonDataCall(objData)
                } else {
                    handler.onJSJsonDataCall(null)
                }
            } catch (e: Exception) {
                XDLogger.e("call Message result error: ${e.message}")
            }
        } else {
            XDLogger.w("handle js Message: unknown message what = ${msg.what}")
        }
    }

    /**
     * Removes every pending message and callback, so nothing still queued reaches the target
     * afterwards.
     */
    fun release() {
        removeCallbacksAndMessages(null)
    }

    init {
        this.weakReference = WeakReference(reference)
    }

    /**
     * handler message
     * @param jsonStr 消息内容
     */
    fun sendJSMethodInvokeData(jsonStr: String?) {
        val msg = Message.obtain()
        msg.what = MSG_WHAT
        msg.obj = jsonStr
        sendMessage(msg)
    }
}
