/*
 * Exposes the SDK's public static entry points, each of which forwards its arguments unchanged to
 * the shared XDCommonCore.instance and returns what it returns. @JvmStatic on every method lets
 * Java and engine bridge code call XDGSDK.method() directly instead of going through the object's
 * INSTANCE field. No argument is checked here, so null activities, URLs and callbacks reach
 * XDCommonCore as given. The object keeps no state of its own, so ordering rules such as
 * initializing first are left to XDCommonCore; the only local logic is the empty-map substitution
 * in the two-argument trackEvent and the fixed results of getAgreementList and getVersionName.
 */
package com.xd.intl.common

import android.app.Activity

import com.xd.intl.common.bean.XDGAgreement
import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.callback.IExitCallback
import com.xd.intl.common.callback.WebActionCallback
import com.xd.intl.common.callback.XDGCaptchaResultCallback
import com.xd.intl.common.callback.XDGInitCallback

import kotlin.jvm.JvmStatic

/** SDK 对外入口，调用转发至 XDCommonCore
 */
object XDGSDK {

    /**trackEvent()
     * 埋点事件上报
     * @param eventName String
     */
    @JvmStatic
    fun trackEvent(eventName: String?) {
        // The name is forwarded as given, including null.
        XDCommonCore
            .instance
            .trackEvent(eventName);
    }

    /**trackUser()
     * 埋点事件上报
     */
    @JvmStatic
    fun trackUser() {
        XDCommonCore
            .instance
            .trackUser();
    }

    /**trackEvent()
     * 埋点事件上报
     * @param eventName String
     * @param eventsMap 事件参数，为空时使用空 Map
     */
    @JvmStatic
    fun trackEvent(eventName: String?, eventsMap: Map<String?,Any?>?) {
        // The core's two-argument trackEvent takes a non-null Map, so a null eventsMap becomes an
        // empty map; for example, trackEvent("login", null) forwards "login" with an empty map.
        XDCommonCore
            .instance
            .trackEvent(eventName, eventsMap?: emptyMap());
    }

    /**trackUser()
     * @param userId String
     */
    @JvmStatic
    fun trackUser(userId: String?) {
        XDCommonCore
            .instance
            .trackUser(userId);
    }

    /**eventCompletedTutorial()
     * 镜像入口，完成新手引导
     */
    @JvmStatic
    fun eventCompletedTutorial() {
        XDCommonCore
            .instance
            .eventCompletedTutorial();
    }

    /**eventCreateRole()
     * 镜像入口，完成角色创建
     */
    @JvmStatic
    fun eventCreateRole() {
        XDCommonCore.instance.eventCreateRole()
    }

    /**getAgreementList()
     * 获取协议信息，已废弃，始终返回空列表
     */
    @Deprecated("Deprecated since XDSDK 6.21.0", ReplaceWith(""))
    @JvmStatic
    fun getAgreementList(): List<XDGAgreement> {
        // No call reaches XDCommonCore, so the result is empty whatever the SDK's state.
        return emptyList();
    }

    /**
     * Nothing is returned here; region info reaches the caller only through the callback, which is
     * forwarded even when null.
     */
    @JvmStatic
    fun getRegionInfo(callback: Callback<XDGRegionInfo>?) {
        XDCommonCore
            .instance
            .getRegionInfo(callback)
    }

    /**getVersionName()
     * Get SDK Version Name
     */
    @JvmStatic
    fun getVersionName(): String {
        // A fixed literal, so it is available before initialization and never calls into
        // XDCommonCore.
        return "6.26.0 ( 6026000 )"
    }

    /**init()
     * 初始化
     */
    @JvmStatic
    fun init(
        activity: Activity?,
        callback: XDGInitCallback?
    ) {
        // Plain initialization; initWithConfig below also passes an XDConfig, and isInitialized
        // reports whether either has completed.
        XDCommonCore
            .instance
            .init(activity, callback)
    }

    /**
     * @param activity Activity
     * @param xdConfig XDConfig?
     * @param callback XDGInitCallback?
     */
    @JvmStatic
    fun initWithConfig(
        activity: Activity?,
        xdConfig: XDConfig?,
        callback: XDGInitCallback?
    ) {
        XDCommonCore
            .instance
            .initWithConfig(activity, xdConfig, callback);
    }

    /**
     * 查询是否已完成SDK初始化
     * @return true: 初始化完成；false : 未初始化
     */
    @JvmStatic
    fun isInitialized():Boolean{
        return XDCommonCore.instance.isInitialized();
    }

    @JvmStatic
    fun openWebPage(
        activity: Activity?,
        url: String?,
        callback: WebActionCallback?
    ) {
        // The WebActionCallback is forwarded untouched; this object neither opens nor tracks the
        // page itself.
        XDCommonCore
            .instance
            .openWebPage(activity, url, callback);
    }

    /** 预加载页面
     * @param activity 用于加载页面的 Activity
     * @param url 待打开网页路径
     */
    @JvmStatic
    fun preloadWebPage(activity: Activity?, url: String?) {
        // Unlike openWebPage, no callback is taken, so the caller gets no signal about how the
        // preload went.
        XDCommonCore
            .instance
            .preloadWebPage(activity, url);
    }

    /** report()
     * <h>镜像接口，上报角色基础信息</>
     *
     */
    @JvmStatic
    fun report(serverId: String?, roleId: String?, roleName:String?) {
        XDCommonCore
            .instance
            .report(serverId, roleId, roleName);
    }

    /**
     * @param customerId String
     */
    @JvmStatic
    fun setAFCustomerId(customerId: String?) {
        XDCommonCore
            .instance
            .setAFCustomerId(customerId);
    }

    /** setExitHandler
     * 镜像接口，退出事件处理器
     *
     * @param exitCallback IExitCallback?
     */
    @JvmStatic
    fun setExitHandler(exitCallback: IExitCallback?) {
        XDCommonCore.instance.setExitHandler(exitCallback)
    }

    /** setLanguage()
     * 镜像接口，切换游戏语言
     *
     * @param lang Int
     */
    @JvmStatic
    fun setLanguage(lang: Int) {
        XDCommonCore.instance.setLanguage(lang)
    }

    /** showDetailAgreement()
     * 镜像接口，展示主体协议
     * @param url String?
     */
    @JvmStatic
    fun showDetailAgreement(url: String?) {
        XDCommonCore
            .instance
            .showDetailAgreement(url);
    }

    /** storeReview()
     * 镜像入口，应用商店评价
     *
     */
    @JvmStatic
    fun storeReview() {
        // storeReview has no counterpart in ICommonLib, yet it still goes through
        // XDCommonCore.instance like the rest.
        XDCommonCore
            .instance
            .storeReview();
    }

    /**trackAchievement()
     * 上报成就
     */
    @JvmStatic
    fun trackAchievement() {
        XDCommonCore
            .instance
            .trackAchievement();
    }

    /** trackRole()
     * 埋点角色信息上报
     *
     */
    @JvmStatic
    fun trackRole(serverId: String?, roleId: String?, roleName: String?, level: Int) {
        // level is a non-null Int, so Java callers must pass a number, while the three strings may
        // be null.
        XDCommonCore
            .instance
            .trackRole(serverId, roleId, roleName, level);
    }

    /** 滑块等人机验证
     * @param activity Activity
     * @param sceneId 场景ID
     * @param callback 回调
     */
    @JvmStatic
    fun validateWithCaptcha(
        activity: Activity?,
        sceneId: String?,
        callback: XDGCaptchaResultCallback?
    )   {
        XDCommonCore
            .instance
            .validateWithCaptcha(activity, sceneId, callback);
    }
}
