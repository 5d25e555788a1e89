/*
 * Requests a payment session for a plan, trying each endpoint in order until one replies
 * successfully with a non-empty pay_url. The result is a Pair: true with the pay URL, or false
 * with a fixed error message once every endpoint has failed.
 */
package net.soldaren.vpn.core

import android.content.Context

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Создание платёжной сессии на сервере.
 * Возвращает Pair(успех, payUrl или ошибка).
 */
internal fun SyncManager.createOrder(context: Context, planId: String): Pair<Boolean, String> {
    val deviceId = getDeviceId(context)
    
    // Сначала HTTPS, затем запасной HTTP на порту 8001
    val endpoints = listOf(
        "https://vpn-api.example/api/v1/payment/create",
        "http://203.0.113.10:8001/api/v1/payment/create"
    )

    for (urlStr in endpoints) {
        try {
            val json = JSONObject().apply {
                put("device_id", deviceId)
                put("plan_id", planId)
            }
            
            val request = Request.Builder()
                .url(urlStr)
                .post(json.toString().toRequestBody(SyncManager.JSON_MEDIA))
                .header("User-Agent", "NoodleVPN-Android/1.0.47")
                .build()
                
            // A non-2xx reply or an empty pay_url does not stop the loop. Control falls through to
            // the next endpoint, just as it does after an exception.
            SyncManager.client.newCall(request).execute().use { response ->
                val bodyString = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    val result = JSONObject(bodyString)
                    val payUrl = result.optString("pay_url", "")
                    if (payUrl.isNotEmpty()) {
                        return Pair(true, payUrl)
                    }
                }
            }
        } catch (e: Exception) {
            // Игнорируем ошибку и пробуем следующий адрес
            continue
        }
    }
    
    // This is reached only when no endpoint yielded a pay URL, and the server's own error text is
    // not passed back.
    return Pair(false, "Не удалось связаться с сервером оплаты")
}
