/*
 * Sends an authentication knock to the master node and returns the personal UUID to use. The
 * request carries the device id and a token from NativeGuard. On a success reply with status ok
 * and authenticated true, a usable user_uuid is saved and returned, and the subscription end time
 * is stored with the selected node's name through saveSyncState. A failed HTTP call, a missing
 * UUID or any exception leaves the result to getSavedPersonalUuid.
 */
package net.soldaren.vpn.core

import android.content.Context
import android.util.Log
import net.soldaren.vpn.security.NativeGuard
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun SyncManager.knockServer(context: Context): String? {
    val deviceId = getDeviceId(context)
    return try {
        // Cryptographic Request Attestation (NDK Native Guard)
        val authToken = NativeGuard.generateAuthToken(context, deviceId)
        
        val payload = JSONObject().apply {
            put("device_id", deviceId)
            put("auth_token", authToken)
        }
        
        // Мастер-нода
        val domain = "https://master-node.example"
        
        val request = Request.Builder()
            .url("$domain/api/v1/auth/knock")
            .post(payload.toString().toRequestBody(SyncManager.JSON_MEDIA))
            .build()

        var knockedUuid: String? = null
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val json = JSONObject(response.body?.string() ?: "")
                if (json.optString("status") == "ok" && json.optBoolean("authenticated")) {
                    val userUuid = json.optString("user_uuid")
                    // The literal "null" is rejected because optString returns that text when the
                    // field holds JSON null.
                    if (userUuid.isNotBlank() && userUuid != "null") {
                        Log.i("SyncManager", "[KNOCK] Динамический пользователь авторизован в sing-box")
                        savePersonalUuid(context, userUuid)
                        knockedUuid = userUuid
                    }

                    // Сохраняем срок подписки из ответа Knock
                    val expiresAt: Long = when {
                        // active_until takes precedence over expires_at; if neither is positive,
                        // 2147483647 is stored as the end time.
                        json.optLong("active_until", 0L) > 0L -> json.optLong("active_until", 0L)
                        json.optLong("expires_at", 0L) > 0L   -> json.optLong("expires_at",  0L)
                        else                                   -> 2147483647L
                    }
                    if (expiresAt > 0L) {
                        val nodeInfo = getNodeDisplayName(getSelectedNode(context))
                        saveSyncState(context, getSavedVoucher(context), expiresAt, nodeInfo)
                        Log.i("SyncManager", "[KNOCK] Подписка обновлена с сервера: active_until=$expiresAt ($nodeInfo)")
                    }
                }
            } else {
                Log.w("SyncManager", "[KNOCK] Мастер-нода вернула HTTP ${response.code}")
            }
        }
        // knockedUuid is set only inside the use block, so a reply without a usable UUID falls
        // back to the saved one.
        knockedUuid ?: getSavedPersonalUuid(context)
    } catch (e: Exception) {
        Log.w("SyncManager", "[KNOCK] Ошибка обращения к мастер-ноде: ${e.message}")
        getSavedPersonalUuid(context)
    }
}
