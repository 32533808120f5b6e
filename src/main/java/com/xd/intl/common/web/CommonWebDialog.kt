/*
 * The SDK's web screen, shared by openWebPage, validateWithCaptcha and showDetailAgreement: a
 * full-screen dialog showing a WebView, either the layout's own or the one preloadWebPage loaded.
 * The page calls methodInvoke on the JS interface; CommonJSHandler brings each message to
 * onJSJsonDataCall on the main thread. A message is JSON with an action: close dismisses, exit
 * dismisses and calls the exit handler, captcha dismisses and hands success, token and message to
 * the captcha callback, any other action goes to the WebActionCallback.
 */
package com.xd.intl.common.web

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.xd.intl.common.R
import com.xd.intl.common.XDCommonCore
import com.xd.intl.common.base.BaseDialogFragment
import com.xd.intl.common.base.CommonJSHandler
import com.xd.intl.common.base.ICommonJSInterface
import com.xd.intl.common.base.ICommonMessageHandler
import com.xd.intl.common.callback.WebActionCallback
import com.xd.intl.common.callback.XDGCaptchaResultCallback
import com.xd.intl.common.utils.GsonUtils

class CommonWebDialog : BaseDialogFragment(), ICommonMessageHandler {
    var url: String? = null
    var preloadedWebView: WebView? = null
    var webActionCallback: WebActionCallback? = null
    var captchaCallback: XDGCaptchaResultCallback? = null
    private var jsHandler: CommonJSHandler<CommonWebDialog>? = null

    /** The page's side of the bridge; messages go nowhere until a dialog sets its handler. */
    class JSInterface : ICommonJSInterface {
        var handler: CommonJSHandler<*>? = null

        @JavascriptInterface
        override fun methodInvoke(jsonStr: String?) {
            handler?.sendJSMethodInvokeData(jsonStr)
        }
    }

    private class WebMessage(
        val action: String? = null,
        val success: Boolean = false,
        val token: String? = null,
        val message: String? = null,
    )

    override fun getLayoutResId(): Int = R.layout.xd_common_web_dialog

    override fun initView(view: View) {
        val handler = CommonJSHandler(this).also { jsHandler = it }
        val inflated = view.findViewById<WebView>(R.id.xd_web_view)!!
        val preloaded = preloadedWebView
        if (preloaded == null) {
            prepare(inflated).handler = handler
            inflated.loadUrl(url.orEmpty())
        } else {
            // A preloaded page keeps its interface (added before its load) and takes the layout's place.
            (preloaded.tag as JSInterface).handler = handler
            val parent = inflated.parent as ViewGroup
            parent.removeView(inflated)
            preloaded.id = inflated.id
            parent.addView(preloaded, inflated.layoutParams)
            preloadedWebView = null
        }
    }

    override fun onJSJsonDataCall(jsonStr: String?) {
        val msg = GsonUtils.getGson().fromJson(jsonStr, WebMessage::class.java)
        when (msg?.action) {
            ACTION_CLOSE -> dismissAllowingStateLoss()
            ACTION_EXIT -> {
                dismissAllowingStateLoss()
                XDCommonCore.instance.exitCallback?.onExit()
            }
            ACTION_CAPTCHA -> {
                dismissAllowingStateLoss()
                captchaCallback?.onResult(msg.success, msg.token, msg.message)
            }
            else -> webActionCallback?.onAction(msg?.action, jsonStr)
        }
    }

    override fun onDestroyView() {
        jsHandler?.release()
        jsHandler = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "CommonWebDialog"
        const val JS_NAME = "XDCommonJS"
        const val ACTION_CLOSE = "close"
        const val ACTION_EXIT = "exit"
        const val ACTION_CAPTCHA = "captcha"

        /** Enables JavaScript and adds the interface, which the page sees from its next load on. */
        @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
        @JvmStatic
        fun prepare(webView: WebView): JSInterface {
            val js = JSInterface()
            webView.settings.javaScriptEnabled = true
            webView.addJavascriptInterface(js, JS_NAME)
            webView.tag = js
            return js
        }
    }
}
