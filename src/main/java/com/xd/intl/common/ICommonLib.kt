/*
 * Declares the contract for the common SDK module: initialization (plain or driven by an XDConfig)
 * with an isInitialized query, event, user and role tracking, region lookup, web page display and
 * preloading, captcha validation, agreement display, and language and exit handling. Almost every
 * parameter is nullable, so an implementation receives null activities, strings and callbacks
 * exactly as callers pass them and must decide how to treat them. Apart from isInitialized, no
 * method returns a result; any outcome reaches the caller through a callback.
 */
package com.xd.intl.common

import android.app.Activity

import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.callback.IExitCallback
import com.xd.intl.common.callback.WebActionCallback
import com.xd.intl.common.callback.XDGCaptchaResultCallback
import com.xd.intl.common.callback.XDGInitCallback

/** 通用库接口，用于SDK模块化
 */
interface ICommonLib {

    /** init()
     * 初始化
     *
     * @param activity Activity
     * @param callback XDGInitCallback?
     */
    fun init(activity: Activity?, callback: XDGInitCallback?)

    /**
     * 基于 XDConfig 的初始化接口
     *
     * @param activity Activity
     * @param xdConfig XDConfig?
     * @param callback XDGInitCallback?
     */
    fun initWithConfig(activity: Activity?, xdConfig: XDConfig?, callback: XDGInitCallback?)

    /**
     * 查询是否已完成SDK初始化
     * @return true: 初始化完成；false : 未初始化
     */
    fun isInitialized():Boolean

    /** eventCompletedTutorial
     * 镜像入口，用户完成新手引导
     */
    fun eventCompletedTutorial()

    /** eventCreateRole
     * 镜像接口，用户完成角色创建
     */
    fun eventCreateRole()
    /**
     * Region info arrives later through the Callback typed with XDGRegionInfo, which may itself be
     * null.
     */
    fun getRegionInfo(callback: Callback<XDGRegionInfo>?)

    /** 打开网页
     * @param activity 用于打开页面的 Activity
     * @param url 待打开网页路径
     */
    fun openWebPage(activity: Activity?, url: String?, callback: WebActionCallback?)

    /** 预加载页面
     * @param activity 用于加载页面的 Activity
     * @param url 待打开网页路径
     */
    fun preloadWebPage(activity: Activity?, url: String?)

    /** report()
     * 镜像入口，上报角色基础信息
     *
     * @param serverId String?
     * @param roleId String?
     * @param roleName String?
     */
    fun report(serverId: String?, roleId: String?, roleName: String?)

    /** setAFCustomerId
     * AppsFlyer 自定义 ID
     * @param customerId String?
     */
    fun setAFCustomerId(customerId: String?)

    /** setExitHandler
     * 游戏退出逻辑 处理
     * @param exitCallback IExitCallback?
     */
    fun setExitHandler(exitCallback: IExitCallback?)

    /** setLanguage()
     * 镜像接口，切换游戏语言
     *
     * @param lang Int
     */
    fun setLanguage(lang: Int)

    /** trackAchievement()
     * 成就上报
     */
    fun trackAchievement()
    /**
     * Tracks a named event with no parameters; the overload below adds a parameter map that must
     * be non-null, though its keys and values may be null.
     */
    fun trackEvent(eventName: String?)
    fun trackEvent(eventName: String?, eventsMap: Map<String?, Any?>)
    /**
     * Unlike report, role tracking also carries a level, which is a non-null Int.
     */
    fun trackRole(serverId: String?, roleId: String?, roleName: String?, level: Int)

    /**
     * Overloads without and with a user ID; the ID may be null.
     */
    fun trackUser()
    fun trackUser(userId: String?)

    /** 滑块等人机验证
     * @param activity Activity
     * @param sceneId 场景ID
     * @param callback 回调
     */
    fun validateWithCaptcha(
        activity: Activity?,
        sceneId: String?,
        callback: XDGCaptchaResultCallback?
    )

    /** showDetailAgreement()
     * 显示协议内容
     *
     * @param url String?
     */
    fun showDetailAgreement(url: String?)
}
