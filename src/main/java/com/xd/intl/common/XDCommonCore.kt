/*
 * The common SDK's one implementation of ICommonLib, reached through XDGSDK. It keeps the activity
 * and XDConfig given at initialization, sends tracking to AppsFlyer (dropped and logged before
 * initialization), reads the region from the device, picks the language for Res and opens the
 * SDK's web screens and the store page.
 */
package com.xd.intl.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import android.webkit.WebView
import com.appsflyer.AppsFlyerLib
import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.callback.IExitCallback
import com.xd.intl.common.callback.WebActionCallback
import com.xd.intl.common.callback.XDGCaptchaResultCallback
import com.xd.intl.common.callback.XDGInitCallback
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.web.CommonWebDialog
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TimeZone

/**
 * Only one instance exists, created lazily through instance in the companion, and all the state
 * below lives in it.
 */
class XDCommonCore private constructor() : ICommonLib {

    /**
     * Volatile so that a call on another thread sees the flag once initWithConfig has set it.
     */
    @Volatile
    private var initialized = false
    /**
     * A weak reference, so keeping the activity here does not keep it alive; storeReview and
     * showDetailAgreement get null once it is collected.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * The application context outlives the activity and serves AppsFlyer and TelephonyManager.
     */
    private var appContext: Context? = null
    /**
     * Readable within the module so that CommonWebDialog can call it on the exit action, but set
     * only through setExitHandler.
     */
    internal var exitCallback: IExitCallback? = null
        private set
    /**
     * The single WebView that preloadWebPage loaded, paired with its URL; a later preload replaces
     * it, and showWebDialog takes it once on an exact URL match.
     */
    private var preloaded: Pair<String, WebView>? = null

    override fun init(activity: Activity?, callback: XDGInitCallback?) {
        // Uses whatever config the manager already holds, and if none is set, initWithConfig falls
        // back to a default XDConfig.
        initWithConfig(activity, XDConfigManager.getInstance().xdConfig, callback)
    }

    override fun initWithConfig(activity: Activity?, xdConfig: XDConfig?, callback: XDGInitCallback?) {
        if (activity == null) {
            XDLogger.e("init failed: activity is null")
            callback?.initCallback(false, "activity is null")
            return
        }
        // A null config becomes XDConfig() defaults, so regionType is Global and both URLs stay
        // null.
        XDConfigManager.getInstance().xdConfig = xdConfig ?: XDConfig()
        activityRef = WeakReference(activity)
        appContext = activity.applicationContext
        // A later call replaces the activity, context and config, and nothing here ever sets the
        // flag back to false.
        initialized = true
        XDLogger.i("init success")
        callback?.initCallback(true, "success")
    }

    override fun isInitialized(): Boolean = initialized

    private fun track(eventName: String?, values: Map<String, Any?>?) {
        // Copies appContext to a local so that the null check and the AppsFlyer call see the same
        // value.
        val context = appContext
        if (!initialized || context == null) {
            XDLogger.w("track $eventName dropped: SDK not initialized")
            return
        }
        AppsFlyerLib.getInstance().logEvent(context, eventName, values)
    }

    override fun eventCompletedTutorial() = track("eventCompletedTutorial", null)

    override fun eventCreateRole() = track("eventCreateRole", null)

    override fun trackAchievement() = track("trackAchievement", null)

    override fun trackEvent(eventName: String?) = track(eventName, null)

    /**
     * Keys are turned into strings with toString, so a null key becomes "null", and two keys with
     * equal strings collide, with the later one winning.
     */
    override fun trackEvent(eventName: String?, eventsMap: Map<String?, Any?>) =
        track(eventName, eventsMap.mapKeys { it.key.toString() })

    override fun trackRole(serverId: String?, roleId: String?, roleName: String?, level: Int) =
        track("trackRole", mapOf("serverId" to serverId, "roleId" to roleId, "roleName" to roleName, "level" to level))

    override fun report(serverId: String?, roleId: String?, roleName: String?) =
        track("report", mapOf("serverId" to serverId, "roleId" to roleId, "roleName" to roleName))

    override fun trackUser() = track("trackUser", null)

    override fun trackUser(userId: String?) {
        // The customer id is set before the event is logged; before initialization both steps are
        // dropped with a warning.
        setAFCustomerId(userId)
        track("trackUser", mapOf("userId" to userId))
    }

    override fun setAFCustomerId(customerId: String?) {
        if (!initialized) {
            XDLogger.w("setAFCustomerId dropped: SDK not initialized")
            return
        }
        AppsFlyerLib.getInstance().setCustomerUserId(customerId)
    }

    override fun getRegionInfo(callback: Callback<XDGRegionInfo>?) {
        val context = appContext
        if (!initialized || context == null) {
            callback?.onCallback(null)
            return
        }
        // The safe cast yields null if the service is missing, and then both codes are null and
        // the default locale decides.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val sim = telephony?.simCountryIso
        val network = telephony?.networkCountryIso
        // The first non-empty source wins, in the order SIM, network, locale; for example, an
        // empty SIM code and network "jp" give ("jp", "network"), reported as JP, while a locale
        // with no country gives an empty code.
        val (country, type) = when {
            !sim.isNullOrEmpty() -> sim to "sim"
            !network.isNullOrEmpty() -> network to "network"
            else -> Locale.getDefault().country to "locale"
        }
        // Uppercasing with Locale.ROOT keeps the result independent of device-specific casing
        // rules such as Turkish.
        callback?.onCallback(XDGRegionInfo(country.uppercase(Locale.ROOT), TimeZone.getDefault().id, type))
    }

    override fun setLanguage(lang: Int) {
        // Indexes the 14-entry LANGUAGES list, so 2 picks English, while a negative id or one of
        // 14 or more gives null and leaves the current locale untouched.
        val locale = LANGUAGES.getOrNull(lang)
        if (locale == null) {
            XDLogger.w("setLanguage: unknown language $lang")
            return
        }
        Res.locale = locale
    }

    override fun setExitHandler(exitCallback: IExitCallback?) {
        this.exitCallback = exitCallback
    }

    override fun openWebPage(activity: Activity?, url: String?, callback: WebActionCallback?) {
        // showWebDialog returns false only for a missing activity or an empty URL, and then the
        // callback gets an error action with a fixed JSON message instead of a page.
        if (!showWebDialog(activity, url) { it.webActionCallback = callback }) {
            callback?.onAction("error", """{"action":"error","message":"activity or url is null"}""")
        }
    }

    override fun preloadWebPage(activity: Activity?, url: String?) {
        if (activity == null || url.isNullOrEmpty()) {
            XDLogger.e("preloadWebPage failed: activity or url is null")
            return
        }
        // The WebView is built and loaded on the UI thread, so preloaded is set from there,
        // possibly after this method has returned.
        activity.runOnUiThread {
            val webView = WebView(activity)
            // prepare adds the JS interface before loadUrl so that the page sees it on this first
            // load, and stores it in the tag that CommonWebDialog later reads.
            CommonWebDialog.prepare(webView)
            webView.loadUrl(url)
            preloaded = url to webView
        }
    }

    override fun validateWithCaptcha(activity: Activity?, sceneId: String?, callback: XDGCaptchaResultCallback?) {
        // A missing or empty captchaUrl leaves url null, which makes showWebDialog fail; otherwise
        // sceneId is appended as a query parameter, as an empty value when it is null.
        val url = XDConfigManager.getInstance().xdConfig?.captchaUrl?.takeIf { it.isNotEmpty() }?.let {
            Uri.parse(it).buildUpon().appendQueryParameter("sceneId", sceneId.orEmpty()).build().toString()
        }
        if (!showWebDialog(activity, url) { it.captchaCallback = callback }) {
            callback?.onResult(false, null, "activity or captcha url is null")
        }
    }

    override fun showDetailAgreement(url: String?) {
        // Uses the activity kept from initialization, sets no callback, and a failure is only
        // logged.
        showWebDialog(activityRef?.get(), url) {}
    }

    /** Shows the web dialog on the UI thread, with the preloaded WebView of this URL if any. */
    private fun showWebDialog(activity: Activity?, url: String?, setup: (CommonWebDialog) -> Unit): Boolean {
        // An empty URL counts as missing, just like null.
        if (activity == null || url.isNullOrEmpty()) {
            XDLogger.e("web page not shown: activity or url is null")
            return false
        }
        // The dialog is built and shown later on the UI thread, so a true result only means the
        // request was posted.
        activity.runOnUiThread {
            val dialog = CommonWebDialog()
            dialog.url = url
            // The preloaded WebView is cleared once taken so that no second dialog reuses it,
            // while a preload for a different URL stays for a later call.
            preloaded?.takeIf { it.first == url }?.let {
                dialog.preloadedWebView = it.second
                preloaded = null
            }
            // The caller's callbacks are attached after the URL and preload are set and before the
            // dialog is shown.
            setup(dialog)
            dialog.show(activity.fragmentManager, CommonWebDialog.TAG)
        }
        return true
    }

    fun storeReview() {
        // Needs only the activity from initialization, and if it was collected or initialization
        // never ran, nothing opens.
        val activity = activityRef?.get()
        if (activity == null) {
            XDLogger.w("storeReview failed: SDK not initialized")
            return
        }
        // runCatching catches the failure thrown when no app handles market links, so it is logged
        // instead of crashing.
        runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))
            )
        }.onFailure { XDLogger.e("storeReview failed: ${it.message}") }
    }

    companion object {
        /** Language ids the game passes to setLanguage, in order. */
        private val LANGUAGES = listOf(
            Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.ENGLISH, Locale("th"),
            Locale("in"), Locale.KOREAN, Locale.JAPANESE, Locale.GERMAN, Locale.FRENCH,
            Locale("pt"), Locale("es"), Locale("tr"), Locale("ru"), Locale("vi"),
        )

        /**
         * SYNCHRONIZED lazy creates the core once, even when several threads ask for it at the
         * same time.
         */
        val instance: XDCommonCore by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { XDCommonCore() }
    }
}
