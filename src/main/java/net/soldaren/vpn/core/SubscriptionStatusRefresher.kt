/*
 * Asks the server for the subscription's expiry time, with the saved value as a fallback. A device
 * ID and an auth token from NativeGuard are posted to each endpoint in turn. The first reply with
 * a positive expires_at is stored through SyncManager.saveSyncState and returned. If no endpoint
 * gives one, or building the request data throws, the value from getSavedActiveUntil is returned
 * instead.
 */
package net.soldaren.vpn.core

import android.content.Context
import net.soldaren.vpn.security.NativeGuard
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Обновление статуса подписки: запрос срока действия у сервера с откатом к сохранённому значению.
 */
internal class SubscriptionStatusRefresher(private val context: Context) {

    suspend operator fun invoke(): Long {
        return try {
            val deviceId = SyncManager.getDeviceId(context)
            // Token creation sits inside the outer try, so a failure here skips the network
            // entirely and returns the saved expiry.
            val authToken = NativeGuard.generateAuthToken(context, deviceId)

            val payload = JSONObject().apply {
                put("device_id", deviceId)
                put("auth_token", authToken)
            }

            val knockUrls = listOf(
                "https://sync.example/api/v1/auth/knock",
                "http://203.0.113.10:8001/api/v1/auth/knock"
            )

            for (url in knockUrls) {
                var knockResp: Response? = null
                try {
                    val request = Request.Builder()
                        .url(url)
                        .post(payload.toString().toRequestBody(SyncManager.JSON_MEDIA))
                        .header("User-Agent", "NoodleVPN-Android/1.0.47")
                        .build()
                    knockResp = SyncManager.client.newCall(request).execute()
                    if (knockResp.isSuccessful) {
                        val bodyStr = knockResp.body?.string() ?: ""
                        val data = JSONObject(bodyStr)
                        val expiresAt = data.optLong("expires_at", 0L)
                        // A zero, negative or missing expires_at counts as no answer and the loop
                        // goes on; for example, a reply of expires_at 0 moves on to the next URL.
                        if (expiresAt > 0L) {
                            SyncManager.saveSyncState(context, null, expiresAt, "Remote Sync")
                            // The labeled return leaves invoke directly from inside the loop and
                            // the try, and the finally block still closes the response.
                            return@invoke expiresAt
                        }
                    }
                } catch (innerEx: Exception) {
                    // переходим к следующему адресу
                } finally {
                    knockResp?.close()
                }
            }

            // Reached when every endpoint failed, returned a non-success status or gave no
            // positive expiry.
            SyncManager.getSavedActiveUntil(context)
        } catch (e: Exception) {
            SyncManager.getSavedActiveUntil(context)
        }
    }
}
