/*
 * Builds the list of app packages to exclude from the VPN tunnel by merging a GZIP-compressed JSON
 * list bundled in assets with a JSON cache file in the app's private files directory, then hands
 * each package to VpnService.Builder.addDisallowedApplication. The bundled list is parsed once and
 * memoized in a volatile field with double-checked locking, while the cache file is re-read on
 * every call. The cache is replaced wholesale by saveRemoteBypassCache or extended by
 * addLocalPackage, which bumps a version counter. Both sources use a top-level "packages" array,
 * and entries without a dot are dropped when read.
 */
package net.soldaren.vpn.service

import android.content.Context
import android.net.VpnService
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Единый центральный реестр исключений приложений (белый список).
 *
 * Осуществляет автономное (локальное) чтение встроенного файла bypass_registry.bin
 * в assets, слияние с сохранённым кэшем, фильтрацию,
 * а также исключение приложений из TUN-интерфейса.
 */
object AppBypassRegistry {
    private const val TAG = "AppBypassRegistry"
    private const val ASSET_REGISTRY_NAME = "bypass_registry.bin"
    private const val CACHE_FILE_NAME = "bypass_cache.json"

    // Кэш обнаруженных автономных пакетов
    @Volatile
    private var cachedBundledPackages: List<String>? = null

    /**
     * Загружает список пакетов напрямую из сжатого (GZIP) assets/bypass_registry.bin.
     * Работает полностью автономно без сетевых запросов.
     */
    fun loadBundledPackages(context: Context): List<String> {
        // Lock-free fast path; the second check inside synchronized stops two threads from both
        // parsing the asset.
        cachedBundledPackages?.let { return it }

        synchronized(this) {
            cachedBundledPackages?.let { return it }

            val packages = mutableListOf<String>()
            try {
                // Expected asset content is gzip of a JSON object like {"packages":["com.a.b",
                // ...]}; a missing array yields an empty list, not an error.
                context.assets.open(ASSET_REGISTRY_NAME).use { inputStream ->
                    GZIPInputStream(inputStream).bufferedReader(Charsets.UTF_8).use { reader ->
                        val content = reader.readText()
                        val json = JSONObject(content)
                        val innerPackages = json.optJSONArray("packages")
                        if (innerPackages != null) {
                            for (i in 0 until innerPackages.length()) {
                                val pkg = innerPackages.optString(i)?.trim()
                                // Only entries containing a dot are kept, so "foo" is skipped and
                                // "com.foo" is kept.
                                if (!pkg.isNullOrEmpty() && pkg.contains(".")) {
                                    packages.add(pkg)
                                }
                            }
                        }
                    }
                }
                Log.i(TAG, "Успешно загружен автономный реестр bypass из $ASSET_REGISTRY_NAME: ${packages.size} пакетов")
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка чтения автономного реестра $ASSET_REGISTRY_NAME: ${e.message}", e)
            }

            // Stored even after a failure, so an unreadable asset is not retried and the empty
            // list stays cached for the life of the process.
            cachedBundledPackages = packages
            return packages
        }
    }

    /**
     * Сохраняет облачный кэш из JSON-строки в приватную папку приложения (/data/data/.../files/bypass_cache.json).
     */
    fun saveRemoteBypassCache(context: Context, jsonStr: String) {
        try {
            val cacheFile = File(context.filesDir, CACHE_FILE_NAME)
            // The string is written as given, without validation; malformed JSON surfaces later as
            // a logged read failure in getEffectivePackages, and makes addLocalPackage give up
            // without writing.
            cacheFile.writeText(jsonStr)
            Log.i(TAG, "Облачный кэш реестра исключений успешно сохранен (${cacheFile.length()} байт)")
        } catch (e: Exception) {
            Log.w(TAG, "Ошибка сохранения кэша bypass: ${e.message}")
        }
    }

    /**
     * Добавляет пакет в локальный список исключений кэша.
     */
    fun addLocalPackage(context: Context, packageName: String) {
        // Names without a dot are ignored silently, matching the filter applied when the cache is
        // read back.
        if (!packageName.contains(".")) return
        try {
            val cacheFile = File(context.filesDir, CACHE_FILE_NAME)
            val existingPackages = mutableListOf<String>()
            var version: Int
            if (cacheFile.exists()) {
                val json = JSONObject(cacheFile.readText())
                // Each write bumps the stored version: a file holding version 3 is rewritten with
                // 4, and a file with no version counts as 1, so it becomes 2.
                version = json.optInt("version", 1) + 1
                val arr = json.optJSONArray("packages")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val pkg = arr.optString(i)?.trim()
                        if (!pkg.isNullOrEmpty()) existingPackages.add(pkg)
                    }
                }
            } else {
                version = 1
            }
            // Duplicates are skipped, so adding the same package twice only bumps version and
            // timestamp.
            if (!existingPackages.contains(packageName)) {
                existingPackages.add(packageName)
            }

            val newJson = JSONObject().apply {
                put("version", version)
                // Local time, formatted with Locale.US so digits stay ASCII whatever the device
                // locale.
                put("updated_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                put("packages", JSONArray(existingPackages))
            }
            // Rewrites the whole file, pretty-printed with 2-space indentation.
            cacheFile.writeText(newJson.toString(2))
            Log.i(TAG, "Добавлен локальный пакет в исключения: $packageName")
        } catch (e: Exception) {
            Log.w(TAG, "Ошибка добавления локального пакета: ${e.message}")
        }
    }

    /**
     * Возвращает полный, отфильтрованный список пакетов (Встроенный + Облачный/Локальный кэш).
     * Гарантирует уникальность и исключение пустых строк.
     */
    fun getEffectivePackages(context: Context? = null): List<String> {
        // Without a context both sources are skipped and the result is empty.
        val bundled = if (context != null) loadBundledPackages(context) else emptyList()
        // Cache entries are appended after bundled ones and distinct keeps first occurrences, so
        // [a.b, c.d] plus [c.d, e.f] gives [a.b, c.d, e.f].
        val remote = mutableListOf<String>()

        if (context != null) {
            try {
                val cacheFile = File(context.filesDir, CACHE_FILE_NAME)
                if (cacheFile.exists()) {
                    val json = JSONObject(cacheFile.readText())
                    val arr = json.optJSONArray("packages")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val pkg = arr.optString(i)?.trim()
                            if (!pkg.isNullOrEmpty() && pkg.contains(".")) {
                                remote.add(pkg)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Не удалось прочитать кэш bypass_cache.json: ${e.message}")
            }
        }

        // Слияние всех пакетов (автономного реестра + облака/локальных задач) с фильтрацией дубликатов
        return (bundled + remote).distinct()
    }

    /** Псевдоним для getEffectivePackages */
    fun getBypassPackages(context: Context? = null): List<String> {
        return getEffectivePackages(context)
    }

    /**
     * Применяет все пакеты из реестра в качестве исключений в интерфейсе сборщика VPN.
     */
    fun applyBypass(
        builder: VpnService.Builder,
        context: Context? = null,
        onBypassed: ((String) -> Unit)? = null
    ): Int {
        val effectivePackages = getEffectivePackages(context)
        var count = 0
        for (packageName in effectivePackages) {
            try {
                // Throws PackageManager.NameNotFoundException for packages not installed; such
                // entries are skipped, not counted and not reported to onBypassed.
                builder.addDisallowedApplication(packageName)
                count++
                onBypassed?.invoke(packageName)
            } catch (e: Exception) {
                // Пакет не установлен на устройстве — безопасно пропускаем
            }
        }
        // Counts only packages actually excluded, so it can be lower than the size of the
        // effective list.
        return count
    }
}
