/*
 * Checks a list of mirror endpoints for a newer build, downloads the APK into the cache directory
 * with resumable HTTP range requests, verifies its SHA-256 and hands it to the system installer.
 * checkUpdate asks the mirrors in order and compares the returned version_code with the installed
 * one. startDownload either reuses a verified cached APK or launches executeDownload, which writes
 * to a ".part" file, renames it to the final APK and calls launchInstaller. Every outcome is
 * published through the one downloadState flow, and downloadJob and activeCall hold the running
 * work so cancelDownload can stop it. launchInstaller stops a running VPN service, tries a
 * PackageInstaller session and falls back to an ACTION_VIEW intent through FileProvider.
 */
package net.soldaren.vpn.updater

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.soldaren.vpn.core.ServerOverride
import net.soldaren.vpn.core.SyncManager
import net.soldaren.vpn.core.joinToLowerHex
import net.soldaren.vpn.service.NoodleVpnService
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

object InAppUpdater {

    private const val TAG = "InAppUpdater"
    /**
     * Mirrors are tried in list order. The first one that answers with a successful HTTP status
     * decides the result, and later mirrors are not contacted.
     */
    private val UPDATE_MANIFEST_MIRRORS = listOf(
        "https://203.0.113.22:8080/api/v1/update/version",
        "https://update-mirror.example/api/v1/update/version"
    )
    private const val NOTIFICATION_CHANNEL_ID = "noodle_ota_updates"
    private const val NOTIFICATION_ID = 4001

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later downloads
     * and installs can still launch on it.
     */
    private val updaterScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var downloadJob: Job? = null
    /**
     * Holds the OkHttp call of the current download so cancelDownload can abort a blocking read.
     * It is not cleared when a download ends.
     */
    private var activeCall: Call? = null

    /**
     * Normal flow is Idle, then Downloading, then ReadyToInstall or Error. cancelDownload puts the
     * state back to Idle from any of these.
     */
    sealed class DownloadState {
        object Idle : DownloadState()
        /**
         * progress is a percentage from 0 to 100. totalBytes is -1 or 0 when the server gave no
         * usable length.
         */
        data class Downloading(val progress: Int, val bytesDownloaded: Long, val totalBytes: Long) : DownloadState()
        data class ReadyToInstall(val apkFile: File) : DownloadState()
        data class Error(val message: String) : DownloadState()
    }

    /**
     * A "no update" result carries empty strings for version, URL and hash.
     */
    data class UpdateInfo(
        val hasUpdate: Boolean,
        val latestVersion: String,
        val downloadUrl: String,
        val sha256: String,
        val isAlreadyDownloaded: Boolean = false
    )

    /**
     * The writable flow is internal so code in the same module can set the state. Outside callers
     * only see the read-only downloadState view.
     */
    internal val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val downloadState: StateFlow<DownloadState> = _downloadState.asStateFlow()

    /**
     * Returns 0 if the package lookup throws. On API 28+ toInt keeps only the lower 32 bits of
     * longVersionCode, which is the plain versionCode.
     */
    private fun getCurrentVersionCode(context: Context): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Accepts only the final APK name, never the ".part" file. A missing or zero-length file gives
     * null, and an empty expected hash accepts any non-empty file. A hash mismatch deletes the
     * file, while a read error returns null and leaves the file in place.
     */
    fun getCachedApk(context: Context, expectedSha256: String): File? {
        val cachedFile = File(context.cacheDir, "noodle-update.apk")
        if (!cachedFile.exists() || cachedFile.length() <= 0L) return null
        if (expectedSha256.isEmpty()) return cachedFile

        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(cachedFile).use { fis ->
                val buffer = ByteArray(64 * 1024)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            val currentHash = digest.digest().joinToLowerHex()

            // The comparison ignores case, so a manifest hash in upper-case hex still matches.
            if (currentHash.equals(expectedSha256, ignoreCase = true)) {
                cachedFile
            } else {
                Log.w(TAG, "Хеш кэшированного файла ($currentHash) не совпадает с ожидаемым ($expectedSha256). Файл удален.")
                cachedFile.delete()
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка проверки кэшированного APK: ${e.message}")
            null
        }
    }

    suspend fun checkUpdate(context: Context): UpdateInfo = withContext(Dispatchers.IO) {
        // A fresh client is built for each check with 15-second connect and read timeouts. Every
        // request passes through the ServerOverride interceptor.
        val client = OkHttpClient.Builder().addInterceptor(ServerOverride)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        val deviceId = SyncManager.getDeviceId(context)
        // Uses the device's first supported ABI. The fixed fallback string is only used if that
        // array is empty.
        val abi = android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"

        for (baseUrl in UPDATE_MANIFEST_MIRRORS) {
            try {
                val url = "$baseUrl?device_id=$deviceId&abi=$abi"
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                response.use {
                    // A non-successful status leaves this block without returning, so the loop
                    // moves on to the next mirror. Malformed JSON throws into the catch below and
                    // also moves on.
                    if (it.isSuccessful) {
                        val body = it.body?.string() ?: ""
                        val json = JSONObject(body)
                        // A missing version_code reads as 0, so that manifest reports no update.
                        val remoteVersionCode = json.optInt("version_code", 0)
                        val currentVersionCode = getCurrentVersionCode(context)

                        // For example, remote 42 against installed 41 reports an update. Remote 41
                        // against installed 41 returns "no update" at once, without asking the
                        // remaining mirrors.
                        if (remoteVersionCode > currentVersionCode) {
                            val sha = json.optString("sha256")
                            val cachedApk = getCachedApk(context, sha)
                            val isDownloaded = cachedApk != null

                            val info = UpdateInfo(
                                hasUpdate = true,
                                latestVersion = json.optString("latest_version", "1.0.0"),
                                downloadUrl = json.optString("apk_url"),
                                sha256 = sha,
                                isAlreadyDownloaded = isDownloaded
                            )

                            // When a valid cached APK already exists, this publishes
                            // ReadyToInstall during the check itself, so observers can offer
                            // installation without a download.
                            if (isDownloaded && cachedApk != null) {
                                _downloadState.value = DownloadState.ReadyToInstall(cachedApk)
                            }
                            return@withContext info
                        } else {
                            return@withContext UpdateInfo(false, "", "", "", false)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Зеркало обновлений $baseUrl недоступно: ${e.message}")
            }
        }

        // Reached only when every mirror threw or answered with a non-successful status.
        UpdateInfo(false, "", "", "", false)
    }

    fun startDownload(context: Context, updateInfo: UpdateInfo) {
        // Only an active Downloading state blocks a new start. From Idle, Error or ReadyToInstall
        // a new download, or a reinstall, proceeds.
        if (_downloadState.value is DownloadState.Downloading) {
            Log.w(TAG, "Загрузка уже выполняется.")
            return
        }

        // Проверяем кэш. Если есть - пропускаем загрузку!
        val cachedApk = getCachedApk(context, updateInfo.sha256)
        // On a cache hit the installer starts straight away and no network request is made.
        if (cachedApk != null) {
            Log.i(TAG, "Найден валидный кэшированный APK (${cachedApk.length()} байт). Пропускаем загрузку.")
            _downloadState.value = DownloadState.ReadyToInstall(cachedApk)
            launchInstaller(context, cachedApk)
            return
        }

        // Any earlier job is cancelled before a new one is launched. The application context is
        // passed so the coroutine does not keep an Activity alive.
        downloadJob?.cancel()
        downloadJob = updaterScope.launch {
            executeDownload(context.applicationContext, updateInfo)
        }
    }

    fun cancelDownload(context: Context) {
        Log.i(TAG, "Отмена загрузки пользователем.")
        try {
            // The call is cancelled first so the blocking socket read in executeDownload throws,
            // then the coroutine job is cancelled. The catch there sees the cancellation and keeps
            // the Idle state set below.
            activeCall?.cancel()
            downloadJob?.cancel()
        } catch (e: Exception) {
            // Игнорируем
        }

        // Deleting the partial file means the next download starts from byte 0 instead of
        // resuming.
        val partFile = File(context.cacheDir, "noodle-update.apk.part")
        if (partFile.exists()) {
            partFile.delete()
        }

        hideNotification(context)
        _downloadState.value = DownloadState.Idle
    }

    /**
     * Runs on the IO dispatcher and owns the ".part" file from request to rename. It can call
     * itself once more after an HTTP 416.
     */
    private suspend fun executeDownload(context: Context, updateInfo: UpdateInfo): Unit = withContext(Dispatchers.IO) {
        createNotificationChannel(context)

        val partFile = File(context.cacheDir, "noodle-update.apk.part")
        val targetFile = File(context.cacheDir, "noodle-update.apk")

        // The resume offset is the current length of the partial file. For example, a
        // 3,145,728-byte part file produces the header "bytes=3145728-".
        val downloadedBytes = if (partFile.exists()) partFile.length() else 0L

        // Настройка OkHttpClient с увеличенным таймаутом чтения (readTimeout) для загрузки на медленных каналах
        val client = OkHttpClient.Builder().addInterceptor(ServerOverride)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS) // 5 минут на ожидание очередной порции данных
            .build()

        // Each download builds its own client with a 60-second connect timeout and a 300-second
        // read timeout.
        val requestBuilder = Request.Builder().url(updateInfo.downloadUrl)

        // Resume-механизм через Range Headers!
        if (downloadedBytes > 0) {
            requestBuilder.header("Range", "bytes=$downloadedBytes-")
        }

        val request = requestBuilder.build()

        // totalBytes is -1 until the response headers give a length.
        _downloadState.value = DownloadState.Downloading(0, downloadedBytes, -1)
        updateNotification(context, 0, "Подготовка к загрузке...")

        try {
            val call = client.newCall(request)
            activeCall = call

            call.execute().use { response ->
                val code = response.code
                // 206 means the server honoured the Range header. A 200 sends the whole file from
                // the start, even when a Range header was sent.
                val isPartial = code == 206 // 206 Partial Content
                val isSuccess = code == 200 || code == 206

                if (!isSuccess) {
                    // The recursive call sees no part file, so it sends no Range header. A second
                    // 416 therefore ends up in the error branch instead of recursing again.
                    if (code == 416 && downloadedBytes > 0) { // Range Not Satisfiable -> Сбрасываем ресум и качаем с нуля
                        partFile.delete()
                        return@use executeDownload(context, updateInfo)
                    } else {
                        Log.e(TAG, "Сервер вернул ошибку: HTTP $code")
                        _downloadState.value = DownloadState.Error("Ошибка HTTP $code")
                        hideNotification(context)
                        return@use
                    }
                }

                val body = response.body
                val contentLength = body?.contentLength() ?: -1L
                // With a 206 response, Content-Length counts only the remaining bytes. For
                // example, 3,000,000 bytes already on disk plus a Content-Length of 7,000,000
                // gives a total of 10,000,000. With a 200 response, the header value is used as
                // the total.
                val totalSize = when {
                    isPartial && contentLength > 0 -> downloadedBytes + contentLength
                    else -> contentLength
                }

                // Bytes are appended only for a real resume. A 200 response truncates the part
                // file so stale bytes are not kept in front of the new ones.
                val append = isPartial && downloadedBytes > 0
                val outputStream = FileOutputStream(partFile, append)

                // Progress counts the bytes from the earlier attempt as well, so a resumed
                // download does not restart at 0%.
                var totalRead = if (append) downloadedBytes else 0L
                var lastProgress = -1

                body?.byteStream()?.use { input ->
                    outputStream.use { output ->
                        val buffer = ByteArray(32 * 1024) // 32KB буфер
                        var bytesRead: Int

                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            totalRead += bytesRead

                            // For example, 2,500,000 read of 10,000,000 gives 25. With an unknown
                            // size the value stays 0, which updateNotification shows as an
                            // indeterminate bar.
                            val progress = if (totalSize > 0) {
                                ((totalRead * 100) / totalSize).toInt().coerceIn(0, 100)
                            } else {
                                0
                            }

                            // Обновляем прогресс в UI только при изменении шага на 1%, чтобы не лагать UI
                            if (progress != lastProgress) {
                                // The state flow is updated only when the whole percentage
                                // changes. With an unknown size this happens once, on the first
                                // chunk.
                                _downloadState.value = DownloadState.Downloading(progress, totalRead, totalSize)

                                // The notification is refreshed only at multiples of 5%, so a full
                                // download posts it about 21 times.
                                if (progress % 5 == 0 || progress == 100) {
                                    // Converts bytes to mebibytes, so 5,242,880 bytes shows as
                                    // "5.0". Locale.US forces a dot as the decimal separator.
                                    val mbRead = totalRead / (1024 * 1024.0)
                                    val mbTotal = if (totalSize > 0) totalSize / (1024 * 1024.0) else 0.0
                                    updateNotification(
                                        context,
                                        progress,
                                        "${String.format(Locale.US, "%.1f", mbRead)} / ${if (mbTotal > 0) String.format(Locale.US, "%.1f", mbTotal) else "?"} MB ($progress%)"
                                    )
                                }
                                lastProgress = progress
                            }
                        }
                    }
                }

                // --- Проверка SHA-256 хеша файла ---
                if (updateInfo.sha256.isNotEmpty()) {
                    // Hashes the whole part file, resumed bytes included. An empty expected hash
                    // skips this check entirely.
                    val digest = MessageDigest.getInstance("SHA-256")
                    FileInputStream(partFile).use { fis ->
                        val buffer = ByteArray(64 * 1024)
                        var bytesRead: Int
                        while (fis.read(buffer).also { bytesRead = it } != -1) {
                            digest.update(buffer, 0, bytesRead)
                        }
                    }
                    val downloadedHash = digest.digest().joinToLowerHex()

                    Log.i(TAG, "Сверка SHA-256: скачано=$downloadedHash, ожидалось=${updateInfo.sha256}")

                    if (!downloadedHash.equals(updateInfo.sha256, ignoreCase = true)) {
                        Log.e(TAG, "Ошибка: контрольная сумма не совпадает!")
                        // Deleting the part file on a mismatch makes the next attempt download
                        // from byte 0 instead of resuming a bad file.
                        partFile.delete() // Сбрасываем испорченный/фейковый файл
                        _downloadState.value = DownloadState.Error("Хеш файла не совпадает")
                        hideNotification(context)
                        return@use
                    }
                }

                // --- Успех! Переименовываем скачанный файл в APK ---
                if (targetFile.exists()) {
                    // Removes the previous APK, so afterwards only the newly verified download
                    // sits at the target path.
                    targetFile.delete()
                }
                // renameTo only reports failure through its return value. The fallback copies the
                // file over the target and then deletes the part file.
                val renamed = partFile.renameTo(targetFile)
                if (!renamed) {
                    // Если renameTo не удался, пробуем через copy/delete
                    partFile.copyTo(targetFile, overwrite = true)
                    partFile.delete()
                }

                Log.i(TAG, "Файл успешно сохранен в кэш: ${targetFile.length()} байт")
                hideNotification(context)
                // The state becomes ReadyToInstall before the installer starts, because
                // launchInstaller returns immediately and does its work in a separate coroutine.
                _downloadState.value = DownloadState.ReadyToInstall(targetFile)

                // Хук: Сразу запускаем инсталлер!
                launchInstaller(context, targetFile)
            }
        } catch (e: Exception) {
            // A cancelled call makes the read throw an IOException that lands here. Such
            // exceptions are only logged, so the Idle state set by cancelDownload is not replaced
            // by an Error.
            if (activeCall?.isCanceled() == true || downloadJob?.isCancelled == true) {
                Log.i(TAG, "Загрузка прервана пользователем.")
                // Состояние в Idle уже установлено в cancelDownload
            } else {
                Log.e(TAG, "Исключение при загрузке: ${e.message}", e)
                _downloadState.value = DownloadState.Error("Сбой сети: ${e.localizedMessage ?: "Ошибка"}")
                hideNotification(context)
            }
        }
    }

    private fun createNotificationChannel(context: Context) {
        // The channel uses low importance, so progress updates make no sound.
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Обновления Noodle VPN",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Прогресс загрузки OTA-обновлений"
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.createNotificationChannel(channel)
    }

    private fun updateNotification(context: Context, progress: Int, text: String) {
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // A progress of 0 shows an indeterminate bar. The notification is ongoing, so the user
            // cannot swipe it away, and it alerts only once.
            val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Noodle VPN: Загрузка обновления")
                .setContentText(text)
                .setProgress(100, progress, progress == 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
            // Exceptions here are swallowed so that denied notification access never stops a
            // download.
            manager?.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            // Игнорируем, если уведомления запрещены
        }
    }

    private fun hideNotification(context: Context) {
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            // Нет разрешения на уведомления
        }
    }

    fun launchInstaller(context: Context, destination: File) {
        // Runs on the main dispatcher inside updaterScope, and the caller returns before any
        // install step happens.
        updaterScope.launch(Dispatchers.Main) {
            try {
                // Graceful shutdown: если VPN-туннель активен, выполняем корректный дисконнект
                if (NoodleVpnService.isRunning) {
                    // The tunnel is stopped and given 500 ms before installation begins.
                    Log.i(TAG, "VPN активен. Выполняем graceful shutdown перед установкой OTA...")
                    NoodleVpnService.stop(context)
                    delay(500) // 500ms grace-period для апи VpnService
                }

                // 1. Проверка разрешения на установку пакетов
                if (!context.packageManager.canRequestPackageInstalls()) {
                    // Without install permission, the user is sent to the system settings screen
                    // and the state stays ReadyToInstall. Nothing retries automatically, so a
                    // later call must start the install again.
                    Log.i(TAG, "Запрос разрешения REQUEST_INSTALL_PACKAGES у пользователя...")
                    val settingsIntent = android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:${context.packageName}")
                    ).apply {
                        flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(settingsIntent)

                    // Сохраняем готовность указывать, но просим юзера включить настройку
                    _downloadState.value = DownloadState.ReadyToInstall(destination)
                    return@launch
                }

                // Copying the APK into the session is file I/O, so it runs on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    val packageInstaller = context.packageManager.packageInstaller
                    val params = android.content.pm.PackageInstaller.SessionParams(
                        android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL
                    ).apply {
                        // The session is limited to this app's own package. On API 31+ it asks the
                        // system to skip the confirmation dialog where the platform's rules allow
                        // that.
                        setAppPackageName(context.packageName)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            setRequireUserAction(android.content.pm.PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                        }
                    }

                    val sessionId = packageInstaller.createSession(params)
                    val session = packageInstaller.openSession(sessionId)
                    try {
                        // The declared length equals the APK size, so the session knows how many
                        // bytes to expect.
                        session.openWrite("noodle_update", 0, destination.length()).use { sessionStream ->
                            destination.inputStream().use { fileStream ->
                                fileStream.copyTo(sessionStream)
                            }
                        }

                        // Готовим обработчик статуса установки
                        val intent = android.content.Intent(context, InstallReceiver::class.java).apply {
                            action = InstallReceiver.ACTION_INSTALL_COMPLETE
                            `package` = context.packageName
                        }

                        // Using sessionId as the request code gives each session its own
                        // PendingIntent. FLAG_MUTABLE is needed on API 31+ so the system can add
                        // its status extras to the broadcast sent to InstallReceiver.
                        val pendingIntent = android.app.PendingIntent.getBroadcast(
                            context,
                            sessionId,
                            intent,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_MUTABLE
                            } else {
                                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                            }
                        )

                        Log.i(TAG, "Коммит сессии PackageInstaller (sessionId=$sessionId)...")
                        // The commit returns at once, and the result arrives later through the
                        // PendingIntent. Any failure before this point abandons the session and
                        // rethrows to the outer catch.
                        session.commit(pendingIntent.intentSender)
                        session.close()
                    } catch (e: Exception) {
                        session.abandon() // недописанная сессия не остаётся открытой
                        throw e
                    }
                }
            } catch (e: Exception) {
                // Any exception from the session path, including stopping the VPN, falls back to
                // the intent-based installer.
                Log.w(TAG, "Сбой Session API (${e.message}), переход на fallback ACTION_VIEW")
                launchLegacyInstaller(context, destination)
            }
        }
    }

    /**
     * Opens the system package installer screen on the APK. The user confirms the install there.
     */
    private fun launchLegacyInstaller(context: Context, destination: File) {
        try {
            Log.i(TAG, "Fallback: запуск Intent установки через FileProvider: ${destination.absolutePath}")
            // The authority must match a FileProvider declared for the package name plus
            // ".provider", and the APK's cache path must be covered by that provider.
            val contentUri = FileProvider.getUriForFile(
                context, "${context.packageName}.provider", destination
            )
            val installIntent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK is required
                // because the context may not be an Activity.
                flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка вызова Legacy PackageInstaller: ${e.message}", e)
            // This is the only installer failure that reaches the state flow.
            _downloadState.value = DownloadState.Error("Не удалось запустить установщик: ${e.localizedMessage}")
        }
    }
}
