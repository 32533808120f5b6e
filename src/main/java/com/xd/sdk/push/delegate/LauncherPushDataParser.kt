/*
 * Captures push data that arrives with a cold start through the launcher activity's intent. It is
 * declared as a ContentProvider so that onCreate runs early in process start, and there it
 * registers activity lifecycle callbacks on the Application. The first created activity whose
 * class matches the package's launch component is inspected, and the callbacks are then removed.
 * Extras marked as auxiliary push, or carrying an FCM message id, become a string map in
 * XDPushCore.latestPushData, which XDGPush.getLatestPushData returns later. The query and write
 * operations serve no data.
 */
package com.xd.sdk.push.delegate

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.XDLogger
import com.xd.sdk.push.XDPushCore

class LauncherPushDataParser : ContentProvider() {

    override fun onCreate(): Boolean {
        val ctx = context
        // Only an Application context can register lifecycle callbacks; with any other context
        // nothing is captured, but the provider still reports a successful create.
        if (ctx is Application) {
            ctx.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    // The callbacks are removed only once the launcher activity is seen, so
                    // activities created before it leave the listener registered.
                    if (cacheLauncherPushData(activity)) {
                        ctx.unregisterActivityLifecycleCallbacks(this)
                    }
                }

                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
        }
        return true
    }

    // Reads push data from the launch intent of the launcher activity; returns true once that activity was seen.
    @SuppressLint("QueryPermissionsNeeded")
    private fun cacheLauncherPushData(activity: Activity): Boolean {
        // Without a PackageManager the method returns false, and the check runs again on the next
        // activity creation.
        val pm = activity.packageManager ?: return false
        // If the package has no launch intent, no activity ever matches and the listener is never
        // removed.
        pm.getLaunchIntentForPackage(activity.packageName)?.let {
            if (activity.javaClass.name == it.component?.className) {
                runCatching {
                    // An intent without extras stores nothing, but the method still returns true
                    // because the launcher was seen.
                    activity.intent?.extras?.let { bundle ->
                        if (bundle.getString("notification_type") == "auxiliary_push") {
                            // Missing values become empty strings, so the map always holds all
                            // three keys, with extraMap kept as the raw string from the extras.
                            val title = bundle.getString("title") ?: ""
                            val summary = bundle.getString("summary") ?: ""
                            val extraMapStr = bundle.getString("extraMap") ?: ""
                            XDPushCore.instance.latestPushData = mapOf(
                                "title" to title,
                                "summary" to summary,
                                "extraMap" to extraMapStr
                            )
                        } else if (isFcmMessage(bundle)) {
                            // If the FCM data payload is empty or absent, no entry is written and
                            // any earlier value of latestPushData is kept.
                            val data = RemoteMessage(bundle).data
                            val dataStr = if (data.isNullOrEmpty()) {
                                null
                            } else {
                                // A non-empty payload is serialised to a JSON string, so callers
                                // find all FCM data under the single key extraMap.
                                GsonUtils.obj2Json(data)
                            } ?: ""
                            if (dataStr.isNotEmpty()) {
                                XDPushCore.instance.latestPushData = mapOf("extraMap" to dataStr)
                            }
                        }
                        // This also logs when neither branch matched; the value printed is then
                        // whatever was cached before.
                        XDLogger.i("cacheLauncherPushData success: ${XDPushCore.instance.latestPushData}")
                    }
                }.onFailure {
                    XDLogger.e("catch an exception: $it")
                }
                // The method returns true even when parsing threw, so a failure still ends the
                // lifecycle listening.
                return true
            }
        }
        return false
    }

    private fun isFcmMessage(bundle: Bundle): Boolean {
        // The presence of the google.message_id extra is the only test for an FCM message in the
        // launch extras.
        return bundle.containsKey("google.message_id")
    }

    /**
     * Nothing is stored or served: queries and type lookups return null, inserts return null, and
     * updates and deletes report zero rows.
     */
    override fun query(
        uri: Uri,
        projection: Array<String?>?,
        selection: String?,
        selectionArgs: Array<String?>?,
        sortOrder: String?,
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String?>?,
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        return 0
    }
}
