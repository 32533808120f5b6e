/*
 * Shares links and images to one target app. A short fixed table maps the target int to the app's
 * package; each share is an ACTION_SEND intent to that package, text or an image as a content URI.
 * Image bytes (and image files given by path) are copied to the app's cache and handed on through
 * XDGShareFileProvider. A missing app or missing image data fails through the callback; a started
 * share reports success.
 */
package com.xd.share

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import com.xd.share.callback.XDGShareCallback
import java.io.File
import java.net.URLConnection

object XDGShare {
    const val TARGET_FACEBOOK = 0
    const val TARGET_TWITTER = 1
    const val TARGET_LINE = 2
    const val TARGET_INSTAGRAM = 3
    const val TARGET_WHATSAPP = 4

    private val TARGET_PACKAGES = mapOf(
        TARGET_FACEBOOK to "com.facebook.katana",
        TARGET_TWITTER to "com.twitter.android",
        TARGET_LINE to "jp.naver.line.android",
        TARGET_INSTAGRAM to "com.instagram.android",
        TARGET_WHATSAPP to "com.whatsapp"
    )

    /** Must match the authority of XDGShareFileProvider in the manifest. */
    private const val FILE_PROVIDER_AUTHORITY = "com.xd.intl.common.xdgshare.fileprovider"

    fun isTargetInstalled(activity: Activity, target: Int): Boolean {
        val pkg = TARGET_PACKAGES[target] ?: return false
        return try {
            activity.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun share(activity: Activity, target: Int, imageData: ByteArray?, callback: XDGShareCallback?) =
        send(activity, target, callback) {
            if (imageData == null || imageData.isEmpty()) throw IllegalArgumentException("no image data")
            val type = URLConnection.guessContentTypeFromStream(imageData.inputStream())
            val file = File(activity.cacheDir, "xdgshare/image." + (type?.substringAfter('/') ?: "png"))
            file.parentFile?.mkdirs()
            file.writeBytes(imageData)
            imageIntent(FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file))
        }

    fun share(activity: Activity, target: Int, image: Uri, callback: XDGShareCallback?) {
        if (image.scheme == ContentResolver.SCHEME_CONTENT) {
            send(activity, target, callback) { imageIntent(image) }
        } else {
            share(activity, target, image.path?.let { runCatching { File(it).readBytes() }.getOrNull() }, callback)
        }
    }

    fun share(activity: Activity, target: Int, url: String?, message: String?, callback: XDGShareCallback?) =
        send(activity, target, callback) {
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, listOfNotNull(message, url).filter { it.isNotEmpty() }.joinToString("\n"))
        }

    fun share(activity: Activity, target: Int, url: String?, callback: XDGShareCallback?) =
        share(activity, target, url, null, callback)

    private fun imageIntent(uri: Uri) = Intent(Intent.ACTION_SEND).setType("image/*")
        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    private fun send(activity: Activity, target: Int, callback: XDGShareCallback?, build: () -> Intent) {
        if (!isTargetInstalled(activity, target)) {
            callback?.shareFailed("target $target is not installed")
            return
        }
        try {
            activity.startActivity(build().setPackage(TARGET_PACKAGES[target]))
            callback?.shareSuccess()
        } catch (e: Exception) {
            callback?.shareFailed(e.message)
        }
    }
}

/** The library's own FileProvider name, so it does not clash with the host app's FileProvider. */
class XDGShareFileProvider : FileProvider()
