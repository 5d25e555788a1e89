/*
 * Reports an app that should skip the VPN tunnel. The package is first added to the local bypass
 * list, then a JSON report with device details is posted to each endpoint in turn until one
 * answers successfully. Every returned Pair has true as its first value. Only the message differs:
 * it comes from the server's reply, or is a fixed local text when no endpoint succeeds.
 */
package net.soldaren.vpn.core

import android.content.Context
import android.util.Log
import net.soldaren.vpn.service.AppBypassRegistry
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Отправка жалоб о некорректно обрабатываемых пакетах и локальная регистрация обходов.
 */
internal class BypassReportSubmitter(
    private val context: Context,
    private val packageName: String,
    private val appName: String,
    private val reason: String
) {
    suspend operator fun invoke(): Pair<Boolean, String> {
        // The package is registered before any network call, so the bypass applies on the device
        // even if no report gets through.
        AppBypassRegistry.addLocalPackage(context, packageName)

        val deviceId = SyncManager.getDeviceId(context)
        val reportUrls = listOf(
            "https://203.0.113.20:8080/api/v1/report/bypass",
            "https://relay.example/api/v1/report/bypass"
        )

        // The payload is built once and reused for every endpoint attempt.
        val reportJson = JSONObject().apply {
            put("package_name", packageName)
            put("app_name", appName)
            put("reason", reason)
            put("device_id", deviceId)
            // For example, a Pixel 7 on Android 14 gives Google Pixel 7 (Android 14).
            put("device_model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} (Android ${android.os.Build.VERSION.RELEASE})")
        }

        for (url in reportUrls) {
            var submitResp: Response? = null
            try {
                val submitReq = Request.Builder()
                    .url(url)
                    .post(reportJson.toString().toRequestBody(SyncManager.JSON_MEDIA))
                    .header("User-Agent", "NoodleVPN-Android/1.0.90")
                    .build()

                submitResp = SyncManager.client.newCall(submitReq).execute()
                if (submitResp.isSuccessful) {
                    val bodyStr = submitResp.body?.string() ?: ""
                    // A successful response whose body is not JSON throws here, so the next URL is
                    // tried. A JSON body without a message field falls back to the default
                    // acceptance text.
                    val data = JSONObject(bodyStr)
                    val message = data.optString("message", "Жалоба принята в обработку")
                    return true to message
                }
            } catch (e: Exception) {
                Log.w("SyncManager", "Ошибка отправки жалобы на $url: ${e.message}")
            } finally {
                submitResp?.close()
            }
        }
        
        // Reached only after every endpoint failed or gave a non-success status.
        return true to "Приложение добавлено в локальный обход VPN на вашем устройстве!"
    }
}
