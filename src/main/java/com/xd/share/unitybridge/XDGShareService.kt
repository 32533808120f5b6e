/*
 * Declares the share operations a bridge caller can invoke by name on XDGShareService. Each method
 * takes the calling Activity, an integer target platform and a nullable BridgeCallback that
 * receives a JSON result string.
 */
package com.xd.share.unitybridge

import android.app.Activity
import com.tds.common.bridge.BridgeCallback
import com.tds.common.bridge.IBridgeService
import com.tds.common.bridge.annotation.BridgeMethod
import com.tds.common.bridge.annotation.BridgeParam
import com.tds.common.bridge.annotation.BridgeService

/**
 * Each target parameter is bound to a bridge key equal to its own method name, not to a key called
 * target, so callers must send the platform under that key.
 */
@BridgeService(value = "XDGShareService")
interface XDGShareService : IBridgeService {

    /**
     * 检测目标平台是否安装，结果通过 callback 返回
     *
     * @param target 目标平台
     */
    @BridgeMethod("isTargetInstalled")
    fun isTargetInstalled(
        activity: Activity,
        @BridgeParam("isTargetInstalled") target: Int,
        callback: BridgeCallback?
    )

    /**
     * 分享图片【[imageData为图片二进制数据Base64字符串]】
     *
     * @param target 目标平台
     * @param imageData      二进制数据
     */
    @BridgeMethod("shareImageDataWithTarget")
    fun shareImageDataWithTarget(
        activity: Activity,
        @BridgeParam("shareImageDataWithTarget") target: Int,
        @BridgeParam("imageData") imageData: String?,
        callback: BridgeCallback?
    )

    /**
     * 分享图片【[image为图片路径（内部存储、外部存储）]】
     *
     * @param target 目标平台
     * @param image      本地图片url
     */
    @BridgeMethod("shareImageWithTarget")
    fun shareImageWithTarget(
        activity: Activity,
        @BridgeParam("shareImageWithTarget") target: Int,
        @BridgeParam("image") image: String?,
        callback: BridgeCallback?
    )

    /**
     * Shares a link together with a message text; the url is read from the key urlText, the same
     * key that shareUrlWithTarget uses.
     */
    @BridgeMethod("shareUrlMessageWithTarget")
    fun shareUrlMessageWithTarget(
        activity: Activity,
        @BridgeParam("shareUrlMessageWithTarget") target: Int,
        @BridgeParam("urlText") url: String?,
        @BridgeParam("message") message: String?,
        callback: BridgeCallback?
    )

    /**
     * 分享链接【缺少文本】
     *
     * @param target 目标平台
     * @param url        分享链接
     */
    @BridgeMethod("shareUrlWithTarget")
    fun shareUrlWithTarget(
        activity: Activity,
        @BridgeParam("shareUrlWithTarget") target: Int,
        @BridgeParam("urlText") url: String?,
        callback: BridgeCallback?
    )

}
