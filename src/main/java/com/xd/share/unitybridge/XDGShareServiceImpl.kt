/*
 * Implements the bridge share service by adapting each call to XDGShare. String arguments are
 * converted to the types XDGShare.share takes. createShareCallback turns share outcomes into JSON
 * strings passed to the BridgeCallback. A null BridgeCallback becomes a null share callback, so
 * the share still runs but no result is reported.
 */
package com.xd.share.unitybridge

import android.app.Activity
import android.net.Uri
import android.util.Base64
import com.tds.common.bridge.BridgeCallback
import com.tds.common.bridge.utils.BridgeJsonHelper
import com.xd.share.XDGShare
import com.xd.share.callback.XDGShareCallback
import java.util.Collections

internal class XDGShareServiceImpl : XDGShareService {

    private fun createShareCallback(callback: BridgeCallback?): XDGShareCallback? {
        if(callback==null)
            return null;
        return object : XDGShareCallback {
            override fun shareCancel() {
                // Cancel is reported as success false with no error object, so the caller can tell
                // it apart from a failure.
                callback.onResult(BridgeJsonHelper.object2JsonString(Collections.singletonMap("success", false)))
            }

            override fun shareFailed(error: String?) {
                // Failure yields {"error":{"code":-1,"errorMsg":"error :<msg>"}}; a null message
                // becomes the text "error :null".
                val errObj = HashMap<String, Any>(2)
                errObj["code"] = -1
                errObj["errorMsg"] = "error :$error"
                callback.onResult(BridgeJsonHelper.object2JsonString(Collections.singletonMap("error", errObj)))
            }

            override fun shareSuccess() {
                callback.onResult(BridgeJsonHelper.object2JsonString(Collections.singletonMap("success", true)))
            }
        }
    }

    /**
     * Answered synchronously: the installed check runs and its boolean is sent at once as the
     * success value.
     */
    override fun isTargetInstalled(activity: Activity, target: Int, callback: BridgeCallback?) {
        callback?.onResult(
            BridgeJsonHelper.object2JsonString(
                Collections.singletonMap(
                    "success",
                    XDGShare.isTargetInstalled(activity, target)
                )
            )
        )
    }

    override fun shareImageDataWithTarget(activity: Activity, target: Int, imageData: String?, callback: BridgeCallback?) {
        // Empty, missing or non-Base64 input all reach XDGShare as null data instead of throwing.
        val data = if (imageData.isNullOrEmpty()) {
            null
        } else {
            try {
                Base64.decode(imageData, Base64.DEFAULT)
            } catch (e: Exception) {
                null
            }
        }
        XDGShare.share(activity, target, data, createShareCallback(callback))
    }

    override fun shareImageWithTarget(activity: Activity, target: Int, image: String?, callback: BridgeCallback?) {
        // A missing path parses as an empty Uri, so it fails through the callback like a missing file.
        XDGShare.share(activity, target, Uri.parse(image ?: ""), createShareCallback(callback))
    }

    override fun shareUrlMessageWithTarget(activity: Activity, target: Int, url: String?, message: String?, callback: BridgeCallback?) {
        XDGShare.share(activity, target, url, message, createShareCallback(callback))
    }

    override fun shareUrlWithTarget(activity: Activity, target: Int, url: String?, callback: BridgeCallback?) {
        XDGShare.share(activity, target, url, createShareCallback(callback))
    }
}
