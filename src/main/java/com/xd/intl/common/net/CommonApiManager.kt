/*
 * Requests to the SDK's server, whose base URL is XDConfig.serverUrl. updateDevicePreferences
 * POSTs the config as JSON to the device-preferences path; a 2xx status is success, anything else
 * (or no server URL, or no response) fails with a NetworkError. The caller picks the threads.
 */
package com.xd.intl.common.net

import com.xd.intl.common.data.model.DevicePreferencesConfig
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.safeOnError
import com.xd.intl.common.utils.safeOnSuccess
import io.reactivex.Single
import java.net.HttpURLConnection
import java.net.URL

object CommonApiManager {

    private const val DEVICE_PREFERENCES_PATH = "/device/preferences"
    private const val TIMEOUT_MS = 15_000

    @JvmStatic
    fun updateDevicePreferences(config: DevicePreferencesConfig): Single<Unit> =
        Single.create { emitter ->
            val error = runCatching { post(DEVICE_PREFERENCES_PATH, GsonUtils.obj2Json(config)) }
                .fold({ code -> if (code in 200..299) null else NetworkError(code, "HTTP $code") },
                    { it as? NetworkError ?: NetworkError(-1, it.message) })
            if (error == null) emitter.safeOnSuccess(Unit) else emitter.safeOnError(error)
        }

    /** Sends the JSON body and returns the response status code. */
    private fun post(path: String, json: String): Int {
        val baseUrl = XDConfigManager.getInstance().xdConfig?.serverUrl
            ?.takeIf { it.isNotEmpty() } ?: throw NetworkError(-1, "serverUrl is not set")
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
