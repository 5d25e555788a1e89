/*
 * Activates a voucher code on the server. The code is normalized and sent in one JSON POST with
 * the device id and a NativeGuard token, and the reply becomes a VoucherActivationResult. On
 * success the voucher and its expiry are stored through saveSyncState. Every failure path,
 * including exceptions, returns a result with success false and a user-facing message instead of
 * throwing.
 */
package net.soldaren.vpn.core

import android.content.Context

import net.soldaren.vpn.security.NativeGuard

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Активация ваучера на сервере.
 * Отправляет код + устройство + auth_token.
 */
internal fun SyncManager.activateVoucher(
    voucherCode: String,
    context: Context
): SyncManager.VoucherActivationResult {
    // Trimming and upper-casing make " ab12 " and "AB12" send the same code.
    val code = voucherCode.trim().uppercase()
    if (code.isEmpty()) return SyncManager.VoucherActivationResult(false, "Код ваучера не может быть пустым")
    val deviceId = getDeviceId(context)
    // The token is built from the same deviceId that is sent in the request body.
    val authToken = NativeGuard.generateAuthToken(context, deviceId)

    return try {
        val json = JSONObject().apply {
            put("code", code)
            put("device_id", deviceId)
            put("auth_token", authToken)
        }

        val request = Request.Builder()
            .url("http://203.0.113.10:8001/api/v1/voucher/activate")
            .post(json.toString().toRequestBody(SyncManager.JSON_MEDIA))
            .header("User-Agent", "NoodleVPN-Android/1.0.35")
            .build()

        // execute blocks the calling thread, and use closes the response after the body has been
        // read.
        SyncManager.client.newCall(request).execute().use { response ->
            val bodyString = response.body?.string() ?: ""
            when (response.code) {
                200 -> {
                    val result = JSONObject(bodyString)
                    // A 200 reply counts as success only when status is "ok". Otherwise the reason
                    // is mapped to a message, and unknown reasons are shown as received.
                    if (result.optString("status") == "ok") {
                        val expiresAt = result.optLong("expires_at", 0L)
                        // If a field is missing, expiry falls back to 0 and days to 30, so the
                        // message can say 30 days even when the server sent no days.
                        val days = result.optInt("days", 30)
                        saveSyncState(context, code, expiresAt, "Voucher Activated")
                        SyncManager.VoucherActivationResult(true, "Ваучер активирован! Доступ на $days дн.", days, expiresAt)
                    } else {
                        val reason = result.optString("reason", "unknown")
                        val reasonText = when (reason) {
                            "already_used" -> "Ваучер уже активирован на другом аппарате"
                            "banned" -> "Ваучер заблокирован"
                            "device_banned" -> "Устройство заблокировано в системе"
                            "not_found" -> "Ваучер не найден или не существует"
                            else -> "Ошибка активации: $reason"
                        }
                        SyncManager.VoucherActivationResult(false, reasonText)
                    }
                }
                429 -> SyncManager.VoucherActivationResult(false, "Слишком много попыток. Подождите 1 минуту.")
                else -> SyncManager.VoucherActivationResult(false, "Ошибка сервера (код ${response.code})")
            }
        }
    } catch (e: Exception) {
        // This also catches JSON parse errors from a non-JSON 200 body, which are then reported as
        // a network error.
        SyncManager.VoucherActivationResult(false, "Ошибка сети: ${e.localizedMessage ?: "сервер недоступен"}")
    }
}
