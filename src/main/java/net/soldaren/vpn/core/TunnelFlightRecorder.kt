package net.soldaren.vpn.core

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque

object TunnelFlightRecorder {

  private const val LOG_FILE_NAME = "tunnel_events.log"
  private const val LOG_FILE_OLD = "tunnel_events.old.log"
  private const val SENTINEL_FILE_NAME = "tunnel_sentinel.json"
  private const val MAX_LOG_SIZE_BYTES = 200 * 1024L // 200 KB
  private const val MAX_MEMORY_LOGS = 150

  /**
   * The format has no year, so file lines from different years sort ambiguously.
   */
  private val timeFormat = SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault())

  // Оперативный буфер последних логов для вывода на экран
  private val memoryLogBuffer: ConcurrentLinkedDeque<String> = ConcurrentLinkedDeque()

  /**
   * Записывает событие в оперативный буфер, а важные события — ещё и в файл.
   */
  @Synchronized
  fun log(context: Context, message: String) {
    try {
      val timestamp = timeFormat.format(Date())
      val fullLogLine = "[$timestamp] $message"

      // Обновляем буфер оперативной памяти
      memoryLogBuffer.add(fullLogLine)
      // The deque is trimmed from the head, so it keeps the newest 150 lines.
      while (memoryLogBuffer.size > MAX_MEMORY_LOGS) {
        memoryLogBuffer.pollFirst()
      }

      // Записываем в файл только важные события (сессии, остановки, ошибки, предупреждения)
      val isDiskEvent = message.startsWith("[SESSION:") || 
                        message.startsWith("[STOP]") ||
                        message.startsWith("[ERR]") ||
                        message.startsWith("⚠️")
      
      // Lines without one of these prefixes live only in memory and are lost when the process
      // dies.
      if (!isDiskEvent) return

      val logFile = File(context.filesDir, LOG_FILE_NAME)
      
      // Защита от разрастания файла (Дисковый Ring Buffer)
      if (logFile.exists() && logFile.length() > MAX_LOG_SIZE_BYTES) {
        val oldFile = File(context.filesDir, LOG_FILE_OLD)
        if (oldFile.exists()) oldFile.delete()
        // Rotation keeps one old generation, so disk use stays near two files of about 200 KB
        // each. Any earlier .old file is deleted first. The size check runs before the append, so
        // the current file can pass the limit by one line.
        logFile.renameTo(oldFile)
      }

      logFile.appendText("$fullLogLine\n")
    } catch (e: Exception) {
      // Игнорируем ошибки записи логов
    }
  }

  /**
   * Фиксирует данные устройства (заряд, RAM, сеть) при старте сессии и сохраняет в Сторожевого Пса (Sentinel JSON).
   */
  @Synchronized
  fun recordSessionStart(context: Context, source: String, routingMode: String) {
    try {
      val now = System.currentTimeMillis()
      val batteryPct = getBatteryPercentage(context)
      val availRamMb = getAvailableRamMb(context)
      val networkType = getActiveNetworkType(context)

      // checkUncleanShutdown reads these key names back, so renaming a key here breaks that
      // report.
      val sentinelJson = JSONObject().apply {
        put("is_running", true)
        put("session_start_epoch", now)
        put("session_start_time", timeFormat.format(Date(now)))
        put("source", source)
        put("routing_mode", routingMode)
        put("last_heartbeat_epoch", now)
        put("last_heartbeat_time", timeFormat.format(Date(now)))
        put("battery_pct", batteryPct)
        put("free_ram_mb", availRamMb)
        put("network_type", networkType)
        put("clean_stop_reason", JSONObject.NULL)
        put("clean_stop_detail", JSONObject.NULL)
      }

      val sentinelFile = File(context.filesDir, SENTINEL_FILE_NAME)
      // This overwrites the whole sentinel, dropping any stop fields left over from the previous
      // session. The clean_stop_* keys are reset to JSON null.
      sentinelFile.writeText(sentinelJson.toString(), Charsets.UTF_8)

      // Пишем строку START в лог-файл и в оперативный буфер
      log(context, "[SESSION: START] Туннель запущен: $source ($routingMode) | Батарея: ${getBatteryPercentage(context)}% | Свободно RAM: ${getAvailableRamMb(context)} MB")
    } catch (e: Exception) {
      // Defensive
    }
  }

  /**
   * Heartbeat: обновляет телеметрию в JSON-файле Sentinel, пока тоннель отмечен как работающий.
   */
  @Synchronized
  fun recordHeartbeat(context: Context) {
    try {
      val sentinelFile = File(context.filesDir, SENTINEL_FILE_NAME)
      if (!sentinelFile.exists()) return

      val json = JSONObject(sentinelFile.readText(Charsets.UTF_8))

      // Если тоннель уже выключен чистым путем — прекращаем хартбит
      if (!json.optBoolean("is_running", false)) {
        // Only recordSessionStart sets is_running to true. After a clean stop or an unclean
        // report, heartbeats leave the file untouched until the next session starts.
        return
      }

      val now = System.currentTimeMillis()
      json.put("last_heartbeat_epoch", now)
      json.put("last_heartbeat_time", timeFormat.format(Date(now)))
      json.put("battery_pct", getBatteryPercentage(context))
      json.put("free_ram_mb", getAvailableRamMb(context))
      json.put("network_type", getActiveNetworkType(context))

      sentinelFile.writeText(json.toString(), Charsets.UTF_8)
    } catch (e: Exception) {
      // Игнорируем ошибки хартбита
    }
  }

  /**
   * Вызывается при штатной остановке VPN-сервиса.
   * Меняет флаг is_running на false и записывает причину и детали остановки.
   */
  @Synchronized
  fun recordCleanStop(context: Context, reason: String, detail: String) {
    try {
      val sentinelFile = File(context.filesDir, SENTINEL_FILE_NAME)
      // A missing or unreadable sentinel is replaced with an empty object, so the stop is still
      // recorded. When the file is readable, the session telemetry fields are kept alongside the
      // stop fields.
      val json = if (sentinelFile.exists()) {
        try {
          JSONObject(sentinelFile.readText(Charsets.UTF_8))
        } catch (e: Exception) {
          JSONObject()
        }
      } else {
        JSONObject()
      }

      json.put("is_running", false)
      json.put("clean_stop_epoch", System.currentTimeMillis())
      json.put("clean_stop_reason", reason) // USER_DISCONNECT, SYSTEM_REVOKE, CORE_ERROR, NETWORK_LOST, SUBSCRIPTION_EXPIRED, SECURITY_BLOCKED, etc.
      json.put("clean_stop_detail", detail)

      // The sentinel is written before the log line, so a failure while logging cannot leave
      // is_running set to true.
      sentinelFile.writeText(json.toString(), Charsets.UTF_8)

      // Человекочитаемая причина для лога
      val humanReason = when (reason) {
        DisconnectReason.USER_ACTION -> "Пользователь нажал «Отключить»"
        DisconnectReason.SECURITY_BLOCKED -> "Блокировка системы безопасности"
        DisconnectReason.SUBSCRIPTION_EXPIRED -> "Истек срок подписки"
        DisconnectReason.CORE_ERROR -> "Ошибка ядра sing-box"
        DisconnectReason.SYSTEM_REVOKE -> "Системный отзыв VPN (onRevoke)"
        DisconnectReason.START_EXCEPTION -> "Исключение при старте службы"
        DisconnectReason.NETWORK_LOST -> "Обрыв физической сети (нет Wi-Fi/4G)"
        DisconnectReason.CONFIG_SYNTAX_ERROR -> "Ошибка синтаксиса конфигурации"
        DisconnectReason.PROBE_TIMEOUT -> "Сервер перестал отвечать на зонды"
        else -> reason
      }

      // The "[SESSION:" prefix makes log() write this line to disk.
      log(context, "[SESSION: STOP] Штатная остановка: $humanReason ($detail)")
    } catch (e: Exception) {
      // Defensive
    }
  }

  /**
   * Проверяет Сторожевого Пса при холодном старте.
   * Если is_running == true, значит туннель был убит системой (минуя onDestroy/onRevoke).
   * Возвращает текст уведомления для юзера и записывает его в лог.
   */
  @Synchronized
  fun checkUncleanShutdown(context: Context): String? {
    try {
      val sentinelFile = File(context.filesDir, SENTINEL_FILE_NAME)
      if (!sentinelFile.exists()) return null

      val json = JSONObject(sentinelFile.readText(Charsets.UTF_8))
      val isRunning = json.optBoolean("is_running", false)

      // A true flag here means no recordCleanStop has run since the last recordSessionStart.
      if (isRunning) {
        val lastHeartbeatTime = json.optString("last_heartbeat_time", "неизвестно")
        val batteryLeft = json.optInt("battery_pct", -1)
        val ramLeft = json.optLong("free_ram_mb", -1L)
        val netType = json.optString("network_type", "неизвестно")
        val source = json.optString("source", "VPN")

        val warningMessage = "⚠️ [ВНЕЗАПНОЕ ПРИБИТИЕ] Предыдущий туннель был убит системой без onDestroy!\n" +
                "   • Источник: $source\n" +
                "   • Последний отклик (Heartbeat): $lastHeartbeatTime\n" +
                "   • Батарея: ${if (batteryLeft >= 0) "$batteryLeft%" else "н/д"} | Свободно RAM: ${if (ramLeft >= 0) "$ramLeft MB" else "н/д"}\n" +
                "   • Сеть перед гибелью: $netType\n" +
                "   • Вероятная причина: Фоновый OEM-киллер (DuraSpeed/Doze), выгрузка по памяти (OOM) или Native Crash."

        // Сброс флага is_running на false во избежание повторного предупреждения
        json.put("is_running", false)
        // Clearing the flag makes the warning one-shot: the next cold start returns null.
        json.put("unclean_shutdown_reported", true)
        sentinelFile.writeText(json.toString(), Charsets.UTF_8)

        // The message starts with "⚠️", so log() also persists it to the disk file.
        log(context, warningMessage)
        return warningMessage
      }
    } catch (e: Exception) {
      // Defensive
    }
    return null
  }

  // === БЫСТРЫЙ ВЫВОД ЛОГОВ НА ЭКРАН (без чтения файла с диска телефона) ===
  @Synchronized
  fun getRecentLogs(context: Context, maxLines: Int = 150): List<String> {
    // 1. Если оперативный буфер не пуст, берем оттуда
    if (memoryLogBuffer.isNotEmpty()) {
      val list = memoryLogBuffer.toList()
      // The memory buffer takes priority. The disk file is read only when the buffer is empty, for
      // example after a process restart.
      return if (list.size > maxLines) list.takeLast(maxLines) else list
    }

    // 2. Если буфер пуст (например, после перезапуска приложения), читаем сохраненные события
    try {
      val logFile = File(context.filesDir, LOG_FILE_NAME)
      if (!logFile.exists()) return emptyList()
      // Only the current file is read, never the .old rotation, so a fresh rotation can yield very
      // few lines.
      val lines = logFile.readLines(Charsets.UTF_8)
      if (lines.size > maxLines) {
        return lines.takeLast(maxLines)
      }
      return lines
    } catch (e: Exception) {
      return emptyList()
    }
  }

  @Synchronized
  fun getRecentLogsText(context: Context, maxLines: Int = 150): String {
    val lines = getRecentLogs(context, maxLines)
    return if (lines.isEmpty()) "" else lines.joinToString("\n")
  }

  @Synchronized
  fun clearLogs(context: Context) {
    try {
      val logFile = File(context.filesDir, LOG_FILE_NAME)
      val oldLogFile = File(context.filesDir, LOG_FILE_OLD)
      // Only the disk files are removed. The memory buffer and the sentinel are untouched, so
      // getRecentLogs can still return lines afterwards.
      if (logFile.exists()) logFile.delete()
      if (oldLogFile.exists()) oldLogFile.delete()
    } catch (e: Exception) {
    }
  }

  // === ТЕЛЕМЕТРИЯ (только нативные синхронные методы SDK, без сетевых запросов!) ===
  fun getBatteryPercentage(context: Context): Int {
    return try {
      val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
      val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
      // Integer division truncates. For example, level 45 with scale 50 gives 90. A missing intent
      // or bad values give -1, which the unclean-shutdown report shows as "н/д".
      if (level >= 0 && scale > 0) {
        (level * 100 / scale)
      } else {
        -1
      }
    } catch (_: Exception) {
      -1
    }
  }

  fun getAvailableRamMb(context: Context): Long {
    return try {
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val memInfo = ActivityManager.MemoryInfo()
      am.getMemoryInfo(memInfo)
      // Bytes are converted to MiB by integer division. For example, 1610612736 bytes gives 1536.
      memInfo.availMem / (1024 * 1024)
    } catch (_: Exception) {
      -1
    }
  }

  fun getActiveNetworkType(context: Context): String {
    return try {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // Transports are checked in order, so a network reporting both Wi-Fi and cellular is
      // labelled Wi-Fi.
      val network = cm.activeNetwork ?: return "Нет сети"
      val caps = cm.getNetworkCapabilities(network) ?: return "Неизвестно"
      when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Мобильный (4G/LTE)"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        else -> "Другая сеть"
      }
    } catch (_: Exception) {
      "Неизвестно"
    }
  }

  // === ПЕРЕЧИСЛЕНИЕ КОНСТАНТ ПРИЧИН РАЗРЫВА ===
  object DisconnectReason {
    /**
     * These values are stored as clean_stop_reason in the sentinel. USER_ACTION is stored as
     * "USER_DISCONNECT".
     */
    const val USER_ACTION = "USER_DISCONNECT" // Пользователь нажал «Отключить»
    const val SECURITY_BLOCKED = "SECURITY_BLOCKED" // Блокировка системы безопасности
    const val SUBSCRIPTION_EXPIRED = "SUBSCRIPTION_EXPIRED" // Истек срок подписки
    const val CORE_ERROR = "CORE_ERROR" // Ошибка ядра sing-box
    const val SYSTEM_REVOKE = "SYSTEM_REVOKE" // Отзыв разрешения системой Android (onRevoke)
    const val START_EXCEPTION = "START_EXCEPTION" // Ошибка при старте сервиса
    const val NETWORK_LOST = "NETWORK_LOST" // Потеря физической сети
    const val CONFIG_SYNTAX_ERROR = "CONFIG_SYNTAX_ERROR" // Ошибка синтаксиса конфигурации
    const val PROBE_TIMEOUT = "PROBE_TIMEOUT" // Зонд не ответил — сервер недостижим
  }
}
