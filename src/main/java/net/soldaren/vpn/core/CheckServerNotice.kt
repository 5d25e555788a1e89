/*
 * Fetches an optional server notice for this device and returns it as a ServerNotice, or null when
 * there is nothing to show. Null covers a non-2xx reply, has_message being false, a notice whose
 * id matches the dismissed id, and any exception, which is only logged.
 */
package net.soldaren.vpn.core

import android.content.Context
import android.util.Log

import okhttp3.Request

import org.json.JSONObject

/**
 * Проверка наличия сообщений от сервера.
 */
internal fun SyncManager.fetchServerNotice(context: Context): SyncManager.ServerNotice? {
    val deviceId = getDeviceId(context)
    val url = "https://203.0.113.20:8080/api/v1/messages?device_id=$deviceId"

    return try {
        val request = Request.Builder().url(url).build()
        // A return null inside use exits the whole function and still closes the response.
        SyncManager.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null

            val bodyString = response.body?.string() ?: ""
            val json = JSONObject(bodyString)
            val hasMessage = json.optBoolean("has_message", false)
            if (!hasMessage) return null

            val noticeId = json.optLong("id", 0L)
            // Если пользователь уже закрыл этот конкретный ID, не показываем
            val dismissedId = getDismissedNoticeId(context)
            // An id of 0, which is what a missing id becomes, is never treated as dismissed, so
            // such notices are shown every time.
            if (noticeId > 0 && noticeId == dismissedId) return null

            SyncManager.ServerNotice(
                hasMessage = true,
                type = json.optString("type", "info"),
                id = noticeId,
                title = json.optString("title", "Сообщение от сервера"),
                message = json.optString("message", ""),
                severity = json.optString("severity", "info")
            )
        }
    } catch (e: Exception) {
        Log.w("SyncManager", "Ошибка получения сообщений сервера: ${e.message}")
        null
    }
}
