/*
 * Asks each default API mirror in turn whether the device's subscription is still active, and
 * returns the first definite answer. Each try posts the device id, a revalidation flag and any
 * saved voucher to the mirror's sync endpoint. Status ok gives an active flag and a formatted end
 * date, while expired or invalid_voucher gives an inactive result. HTTP errors, thrown exceptions
 * and unknown statuses move on to the next mirror.
 */
package net.soldaren.vpn.core

import android.content.Context
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun SyncManager.revalidateNodes(context: Context): SyncManager.RevalidationResult? {
    val deviceId = getDeviceId(context)
    val savedVoucher = getSavedVoucher(context)

    for (mirror in SyncManager.DEFAULT_API_MIRRORS) {
        try {
            val payload = JSONObject().apply {
                put("device_id", deviceId)
                put("app_version", "1.0.0")
                put("timestamp", System.currentTimeMillis() / 1000)
                put("revalidation", true)
                if (!savedVoucher.isNullOrEmpty()) put("voucher_code", savedVoucher)
            }
            val request = Request.Builder()
                .url("$mirror/api/v1/sync")
                .post(payload.toString().toRequestBody(SyncManager.JSON_MEDIA))
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // An empty or missing body makes JSONObject throw, and the catch below then
                    // moves on to the next mirror.
                    val json = JSONObject(response.body?.string() ?: "")
                    val status = json.optString("status")
                    val serverTime = json.optLong("server_time", System.currentTimeMillis() / 1000)
                    val subscriptionUntil = json.optLong("subscription_active_until", 0L)
                    // Неизвестный статус — пробуем следующее зеркало
                    when (status) {
                        "ok" -> {
                            // An end time of zero means no limit; otherwise the subscription is
                            // active only while the server time is before it, e.g. server_time
                            // 1000 and until 2000 gives active.
                            val isActive = subscriptionUntil == 0L || serverTime < subscriptionUntil
                            val notifyDate = if (subscriptionUntil > 0) {
                                java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault()).format(java.util.Date(subscriptionUntil * 1000L))
                            } else "∞"
                            return SyncManager.RevalidationResult(isActive, notifyDate)
                        }
                        "expired", "invalid_voucher" -> return SyncManager.RevalidationResult(false, "—")
                    }
                }
            }
        } catch (e: Exception) { continue }
    }
    // Reached only when no mirror gave a definite answer.
    return null
}
