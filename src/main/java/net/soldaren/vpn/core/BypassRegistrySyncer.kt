/*
 * Downloads the app bypass package list from a fixed list of endpoints, trying them in order and
 * stopping at the first one that gives a usable body. That body is stored as raw text through
 * AppBypassRegistry.saveRemoteBypassCache. The method returns the number of entries in its
 * packages array, and 0 means no endpoint gave a usable body.
 */
package net.soldaren.vpn.core

import android.content.Context
import android.util.Log
import net.soldaren.vpn.service.AppBypassRegistry
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Синхронизация реестра обхода (AppBypassRegistry) с удалённых серверов.
 */
internal class BypassRegistrySyncer(private val context: Context) {

    suspend operator fun invoke(): Int {
        val bypassUrls = listOf(
            "https://203.0.113.20:8080/api/v1/bypass_packages.json",
            "https://relay.example/api/v1/bypass_packages.json"
        )

        for (url in bypassUrls) {
            var bypassResp: Response? = null
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .header("User-Agent", "NoodleVPN-Android/1.0.90")
                    .build()

                bypassResp = SyncManager.client.newCall(request).execute()
                if (bypassResp.isSuccessful) {
                    val bodyStr = bypassResp.body?.string() ?: ""
                    // A body is accepted if it is non-empty and contains the text packages
                    // anywhere. It is cached before it is parsed, so a body that passes this check
                    // but is not valid JSON is still saved, and the parse error then falls to the
                    // catch, which moves on to the next URL.
                    if (bodyStr.isNotEmpty() && bodyStr.contains("packages")) {
                        AppBypassRegistry.saveRemoteBypassCache(context, bodyStr)
                        val data = JSONObject(bodyStr)
                        val packages = data.optJSONArray("packages")
                        // A missing or non-array packages field gives a count of 0, even though
                        // the cache has already been written.
                        val count = packages?.length() ?: 0
                        Log.i("SyncManager", "Успешно синхронизирован реестр обхода: $count пакетов")
                        return count
                    }
                }
            } catch (innerEx: Exception) {
                Log.w("SyncManager", "Ошибка загрузки реестра обхода с $url: ${innerEx.message}")
            } finally {
                // The finally block closes the response whether the call returned early, fell
                // through or threw.
                bypassResp?.close()
            }
        }
        return 0
    }
}
