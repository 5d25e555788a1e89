/*
 * Runs the platform VPN service that hosts the libbox tunnel core and connects the core to
 * Android. A connect intent runs a fixed sequence: an environment check, a foreground
 * notification, network diagnosis, fetching the server list, validating the config, and starting
 * it through a libbox command server. The core then calls back through the PlatformInterface
 * methods, above all openTun, to get a TUN descriptor, socket protection and uplink updates. The
 * shared companion flag `running` gates the heartbeat, watchdog and revalidation loops, which end
 * once stopVpnTunnel clears it. Every log line goes to logcat, the flight recorder, an in-package
 * broadcast and a batched telemetry upload.
 */
package net.soldaren.vpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat

import go.Seq

import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import net.soldaren.vpn.R
import net.soldaren.vpn.core.NetworkState
import net.soldaren.vpn.core.ServerOverride
import net.soldaren.vpn.core.SyncManager
import net.soldaren.vpn.core.TunnelFlightRecorder
import net.soldaren.vpn.core.WhitelistDetector
import net.soldaren.vpn.security.SecurityGuard
import net.soldaren.vpn.ui.MainActivity

import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Главный сервис Noodle VPN — Чистая IPC-оболочка libbox.
 * Управление туннелем осуществляется через gomobile-привязку io.nekohasekai.libbox.
 */
class NoodleVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Process-wide constants and state shared with callers outside the service: the intent actions
     * it accepts, the names of the broadcasts and extras it emits, the connection state strings,
     * and the live instance and running flag.
     */
    companion object {
        private const val CHANNEL_ID = "noodle_vpn_channel"
        /**
         * The same id is used by startForeground and updateNotification, so each status update
         * replaces the one foreground notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 9001

        const val ACTION_CONNECT = "net.soldaren.vpn.CONNECT"
        const val ACTION_DISCONNECT = "net.soldaren.vpn.DISCONNECT"
        const val BROADCAST_LOG = "net.soldaren.vpn.LOG"
        const val BROADCAST_STATUS = "net.soldaren.vpn.STATUS"
        const val EXTRA_LOG_MESSAGE = "extra_log_message"
        const val EXTRA_IS_CONNECTED = "extra_is_connected"
        const val EXTRA_SOURCE = "extra_source"
        const val EXTRA_STATE = "extra_state"
        const val EXTRA_ATTEMPT = "extra_attempt"
        const val EXTRA_MAX_ATTEMPTS = "extra_max_attempts"

        /**
         * In the code shown, this is only the default maxAttempts value that broadcastStatus
         * stores in prefs and puts in the status broadcast.
         */
        const val MAX_CONNECT_RETRIES = 5

        // State constants
        const val STATE_CONNECTING = "connecting"
        /**
         * These strings go under EXTRA_STATE and the "connection_state" pref; broadcastStatus
         * picks CONNECTED or DISCONNECTED from isConnected unless a value is passed in.
         */
        const val STATE_CONNECTED = "connected"
        const val STATE_DISCONNECTED = "disconnected"
        const val STATE_UNAVAILABLE = "unavailable"

        // Ссылка на текущий экземпляр сервиса и флаг работы туннеля
        @Volatile
        private var currentInstance: NoodleVpnService? = null

        /**
         * Volatile because IO coroutines, the main thread and libbox callback threads all read and
         * write it. It becomes true only after the core service has started and the start job is
         * still active, and it becomes false in stopVpnTunnel and onDestroy.
         */
        @Volatile
        private var running: Boolean = false

        /**
         * Runs once, when the companion is first touched, to load the native "box" library. A
         * missing library is swallowed here, so the failure shows up later as an exception from
         * the first libbox call.
         */
        init {
            try {
                System.loadLibrary("box")
            } catch (e: UnsatisfiedLinkError) {
            }
        }

        /**
         * Read-only view of the running flag; all three background loops poll it to decide whether
         * to keep going.
         */
        val isRunning: Boolean
            get() = running

        /**
         * Null before onCreate and after onDestroy, because only those two methods assign
         * currentInstance.
         */
        fun getInstance(): NoodleVpnService? = currentInstance

        /**
         * With a live instance, the tunnel is stopped directly on the caller's thread. Otherwise a
         * DISCONNECT intent is sent so that a newly created service runs stopVpnTunnel from
         * onStartCommand; if startService throws, for example under background-start limits,
         * stopService is tried instead.
         */
        fun stop(context: Context) {
            val instance = getInstance()
            if (instance != null) {
                instance.stopVpnTunnel("USER_DISCONNECT", "нажата кнопка ОТКЛЮЧИТЬ")
            } else {
                val intent = Intent(context, NoodleVpnService::class.java).apply {
                    action = ACTION_DISCONNECT
                }
                try {
                    context.startService(intent)
                } catch (e: Exception) {
                    context.stopService(intent)
                }
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child (telemetry, a loop, a start) from cancelling its
     * siblings; all work runs on the IO dispatcher unless it switches to Main.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ─── Состояние сервиса ───
    @Volatile
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Created lazily by the start job and reused while it is non-null; stopVpnTunnel sets it to
     * null before closing it in the background, so the next start creates a new server.
     */
    private var commandServer: io.nekohasekai.libbox.CommandServer? = null
    /**
     * Given by libbox through startDefaultInterfaceMonitor. While it is null,
     * updateLibboxInterface and onLost push nothing to the core.
     */
    private var interfaceUpdateListener: InterfaceUpdateListener? = null
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Remembers the last non-tun network passed to onAvailable, so the core is reset only on a
     * real switch and not on a repeated callback for the same network.
     */
    private var lastActiveNetwork: Network? = null
    private var screenStateReceiver: BroadcastReceiver? = null
    private var healthProbeJob: Job? = null
    private var startJob: Job? = null

    // Idle Power Locks Manager
    private val powerLockManager: PowerLockManager by lazy { PowerLockManager(this) }

    /**
     * currentInstance is set first, so the companion stop can reach this instance even if libbox
     * setup fails afterwards. Seq.setContext has to run before any gomobile-bound libbox call,
     * which is why it leads the try block.
     */
    override fun onCreate() {
        super.onCreate()
        currentInstance = this
        // Flight Recorder — проверяем unclean shutdown при инициализации сервиса
        val crashWarning = TunnelFlightRecorder.checkUncleanShutdown(applicationContext)
        // checkUncleanShutdown returns a message only when the recorder finds the previous session
        // ended without a clean-stop marker; that message is logged once here.
        if (crashWarning != null) {
            sendLiveLog(crashWarning)
        }
        // Передаём Context в gomobile Seq
        try {
            Seq.setContext(applicationContext)

            // Инициализация ядра libbox
            Libbox.redirectStderr(File(filesDir, "box.log").absolutePath)
            val setupOptions = SetupOptions().apply {
                basePath = filesDir.absolutePath
                workingPath = filesDir.absolutePath
                tempPath = cacheDir.absolutePath
                fixAndroidStack = true
            }
            // Setup errors are logged rather than thrown, so the service still starts; later
            // libbox calls in the start job then fail and go through its catch.
            Libbox.setup(setupOptions)
            sendLiveLog("[OK] Ядро libbox готово")
        } catch (e: Exception) {
            sendLiveLog("[ERR] Инициализация libbox: ${e.message}")
        }
    }

    /**
     * A null intent or any other action does nothing. START_NOT_STICKY stops the system from
     * recreating the service with a null intent after it kills the process.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                startVpnTunnel()
            }
            ACTION_DISCONNECT -> {
                stopVpnTunnel("USER_DISCONNECT", "нажата кнопка ОТКЛЮЧИТЬ")
            }
        }
        return START_NOT_STICKY
    }

    /**
     * When the task is swiped away while the tunnel runs, startForeground is called again with the
     * connected text so the service stays in the foreground; any error from this is ignored.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        sendLiveLog("[WARN] Приложение удалено из списка недавних (onTaskRemoved). Защита foreground service активна.")
        if (isRunning) {
            try {
                val statusText = getString(R.string.vpn_connected)
                startForeground(NOTIFICATION_ID, createNotification(statusText))
            } catch (e: Exception) {
                // Игнорируем
            }
        }
    }

    override fun onRevoke() {
        sendLiveLog("[*] Системный отзыв VPN разрешения (onRevoke)...")
        // The tunnel is torn down before super.onRevoke, so the clean-stop marker and the
        // disconnected broadcast are recorded for the revocation.
        stopVpnTunnel(
            "SYSTEM_REVOKE",
            "система Android отозвала права VPN (запуск другого VPN или сброс настроек сети)"
        )
        super.onRevoke()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Known levels get readable labels; any other level falls back to its raw number, so level
        // 80 is logged as "level=80".
        val levelStr = when (level) {
            TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW (мало свободной RAM)"
            TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL (память устройства на исходе!)"
            TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN (интерфейс свернут в фон)"
            TRIM_MEMORY_BACKGROUND -> "BACKGROUND (процесс в фоновом списке)"
            else -> "level=$level"
        }
        sendLiveLog("[MEMORY] Предупреждение системы: $levelStr | Свободно RAM: ${TunnelFlightRecorder.getAvailableRamMb(applicationContext)} MB")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        sendLiveLog("[MEMORY: CRITICAL] Система сигнализирует о критической нехватке памяти (onLowMemory)! Риск убийства процесса LowMemoryKiller.")
    }

    /**
     * Called only from onStartCommand on the main thread. The synchronous part posts the
     * foreground notification and asks for the battery exemption; all network work then runs in
     * startJob so the main thread is not blocked.
     */
    private fun startVpnTunnel() {
        // 1. Проверка безопасности окружения
        if (!SecurityGuard.verifyEnvironment(applicationContext)) {
            // On a failed check the method returns before startForeground, and stopVpnTunnel still
            // runs the full teardown and ends with stopSelf.
            sendLiveLog("[WARN] Окружение не прошло проверку безопасности")
            stopVpnTunnel("SECURITY_BLOCKED", "окружение не прошло проверку целостности")
            return
        }

        // Сразу запускаем foreground service
        createNotificationChannel()
        // The channel has to exist before a notification is posted to it, so
        // createNotificationChannel precedes startForeground.
        val connectingText = getString(R.string.vpn_connecting)
        startForeground(NOTIFICATION_ID, createNotification(connectingText))
        sendLiveLog("[*] Подготовка VPN туннеля...")

        // Android Doze Exemption при создании foreground service
        requestBatteryExemption()

        // The job is kept in startJob so that stopVpnTunnel can cancel a start that is still
        // running.
        startJob = serviceScope.launch {
            try {
                // 2. Диагностика сети на DPI / TSPU блокировки
                sendLiveLog("[*] Диагностика сети...")
                val diagnosis = WhitelistDetector.diagnose(applicationContext, false)
                // Only the WHITELIST_SHUTDOWN state switches on fragmentation; any other diagnosis
                // result means a direct fetch with useFragmentation = false.
                val isTspu = diagnosis.state == NetworkState.WHITELIST_SHUTDOWN
                if (isTspu) {
                    sendLiveLog("[MODE] ⚡ Обнаружен режим ТСПУ — включена TLS-фрагментация")
                } else {
                    sendLiveLog("[MODE] 🔒 Прямое подключение")
                }

                // 3. Авто-бутстрап синхронизации при отсутствии ID (Скрытый UUID Бутстрап)
                sendLiveLog("[*] Получение списка серверов...")
                // The knock runs only when no personal UUID is saved, and its failures are
                // swallowed so fetchNodes runs either way.
                if (SyncManager.getSavedPersonalUuid(applicationContext) == null) {
                    try {
                        SyncManager.performKnock(applicationContext)
                    } catch (e: Exception) { }
                }

                // 4. Запрашиваем свежий/сохраненный список серверов
                val result = SyncManager.fetchNodes(applicationContext, useFragmentation = isTspu)
                sendLiveLog("[OK] Источник: ${result.source}")

                // 5. Сохраняем конфигурацию libbox
                val configFile = File(filesDir, "singbox_active.json")
                // The config is written before validation, so singboxConfigJson on disk can hold a
                // config that checkConfig later rejects.
                configFile.writeText(result.singboxConfigJson)

                // 6. Валидация конфигурации через libbox
                sendLiveLog("[*] Валидация конфигурации VLESS Reality...")
                try {
                    Libbox.checkConfig(result.singboxConfigJson)
                    sendLiveLog("[OK] Конфигурация sing-box проверена")
                } catch (e: Exception) {
                    sendLiveLog("[ERR] Синтаксис конфига: ${e.message}")
                    stopVpnTunnel("CONFIG_SYNTAX_ERROR", e.message ?: "ошибка синтаксиса")
                    // An invalid config ends the start here, before any command server exists or
                    // the core is started.
                    return@launch
                }

                // 7. Создаем CommandServer для управления ядром
                if (commandServer == null) {
                    sendLiveLog("[*] Создание и запуск сервера команд libbox...")
                    val server = Libbox.newCommandServer(this@NoodleVpnService, this@NoodleVpnService)
                    server.start()
                    commandServer = server
                }

                // 8. Запускаем службу через IPC-команду ядра
                sendLiveLog("[*] Запуск сервиса туннелирования...")
                // This is the call during which the core calls back into openTun,
                // autoDetectInterfaceControl and startDefaultInterfaceMonitor on this service.
                commandServer?.startOrReloadService(result.singboxConfigJson, OverrideOptions())

                // Отключили во время запуска: снимаем то, что успело подняться после остановки
                if (!isActive) {
                    stopVpnTunnel("USER_DISCONNECT", "остановка во время запуска")
                    return@launch
                }

                // Set before the loops below are started, because each of them exits as soon as it
                // sees running == false.
                running = true
                
                // Интеграция Idle Power Locks
                powerLockManager.acquire { msg -> sendLiveLog(msg) }
                
                // Обнаружение и мониторинг сетей (Fast Handover)
                registerNetworkCallback()
                registerScreenStateReceiver()
                startTunnelWatchdog()
                
                // Flight Recorder — записываем старт сессии и начинаем heartbeat
                val currentSource = result.source
                // The routing mode is recorded by its enum name together with the node source for
                // this session.
                val currentRouting = SyncManager.getRoutingMode(applicationContext).name
                TunnelFlightRecorder.recordSessionStart(applicationContext, currentSource, currentRouting)
                startFlightRecorderHeartbeat()
                
                // Replaces the "connecting" foreground notification under the same id with the
                // connected text plus the node source.
                updateNotification(getString(R.string.vpn_connected) + " ($currentSource)")
                broadcastStatus(isConnected = true, source = currentSource, stateVal = STATE_CONNECTED)
                saveConnectionState(true)
                sendLiveLog("[+] Туннель активен! Трафик шифруется.")
                
                // Периодическая re-validation подписки в фоне
                startRevalidationLoop()
            } catch (e: Exception) {
                // A failure after cancellation means stopVpnTunnel has already run, so the error
                // is neither logged nor turned into a second stop.
                if (!isActive) return@launch // туннель уже остановлен во время запуска
                sendLiveLog("[ERR] Сбой: ${e.message}")
                stopVpnTunnel("START_EXCEPTION", e.message ?: "исключение старта")
            }
        }
    }

    /**
     * Flight Recorder heartbeat — раз в 15 секунд записывает heartbeat в черный ящик.
     */
    private var flightRecorderHeartbeatJob: Job? = null
    /**
     * Any previous heartbeat is cancelled first, so repeated starts never run two. The delay comes
     * before the check, so the first beat lands 15 s after start and none is written after running
     * turns false.
     */
    private fun startFlightRecorderHeartbeat() {
        flightRecorderHeartbeatJob?.cancel()
        flightRecorderHeartbeatJob = serviceScope.launch {
            while (isRunning) {
                kotlinx.coroutines.delay(15_000L)
                if (!isRunning) break
                TunnelFlightRecorder.recordHeartbeat(applicationContext)
            }
        }
    }

    /**
     * Can be called from any thread: the companion stop, intents, libbox callbacks and coroutines.
     * The clean-stop marker is written first, so even a crash during the rest of the teardown is
     * not seen as an unclean shutdown on the next onCreate.
     */
    fun stopVpnTunnel(reason: String = "USER_DISCONNECT", detail: String = "по запросу") {
        // Flight Recorder — останавливаем heartbeat и пишем clean stop маркер
        flightRecorderHeartbeatJob?.cancel()
        flightRecorderHeartbeatJob = null
        TunnelFlightRecorder.recordCleanStop(applicationContext, reason, detail)
        
        sendLiveLog("[STOP] Остановка туннеля. Причина: $reason ($detail)")
        
        unregisterNetworkCallback()
        unregisterScreenStateReceiver()
        stopTunnelWatchdog()
        healthProbeJob?.cancel()
        healthProbeJob = null
        // Cancels a start that is still running; the start job's isActive checks rely on this
        // cancellation.
        startJob?.cancel()
        startJob = null
        revalidationJob?.cancel()
        revalidationJob = null
        
        // Снятие Idle Power Locks
        powerLockManager.release { msg -> sendLiveLog(msg) }
        
        running = false
        // With isConnected false, stateVal falls back to STATE_DISCONNECTED, with attempt 1 and
        // maxAttempts 5 and an empty source, all written to prefs and broadcast.
        broadcastStatus(isConnected = false, source = "")
        saveConnectionState(false)
        // STOP_FOREGROUND_REMOVE drops the foreground notification along with the foreground
        // state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Чистим флаг системной активности VPN в SharedPreferences
        try {
            getSharedPreferences("noodle_vpn_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("is_vpn_active", false).apply()
        } catch (e: Exception) {}
        
        // Закрываем локальный дескриптор сразу
        try {
            vpnInterface?.close()
            vpnInterface = null
        } catch (e: Exception) { }

        // --- ЗАКРЫТИЕ IPC-СЕРВЕРА В ФОНЕ С ТАЙМАУТОМ 400 мс ---
        val tempServer = commandServer
        commandServer = null
        
        serviceScope.launch {
            try {
                // The close calls run inside a 400 ms withTimeoutOrNull; the null it returns on
                // timeout is discarded and stopSelf follows either way.
                withTimeoutOrNull(400L) {
                    tempServer?.closeService()
                    tempServer?.close()
                }
            } catch (e: Exception) { }
            
            sendLiveLog("[INFO] Туннель отключен")
            // stopSelf is posted to the main dispatcher and runs only after the close attempt, so
            // the service is not destroyed while the close is in progress.
            withContext(Dispatchers.Main) {
                stopSelf()
            }
        }
    }

    // =========================================================================
    // РЕАЛИЗАЦИЯ PLATFORM INTERFACE ДЛЯ sing-box
    // =========================================================================

    override fun autoDetectInterfaceControl(fd: Int) {
        // protect() exempts the core's socket from the VPN's own routing, so the core's outbound
        // traffic goes over the physical network instead of looping back into the tunnel; its
        // boolean result is logged.
        sendLiveLog("[CORE] protect($fd) = " + protect(fd))
    }

    /**
     * Builds the TUN interface from the core's options, with fixed fallbacks for each part. It
     * returns a detached file descriptor that the core owns, or -1 when the system refuses to
     * establish the interface.
     */
    override fun openTun(options: TunOptions): Int {
        sendLiveLog("[*] Запрос ядра на открытие TUN интерфейса...")

        val builder = Builder().setSession(getString(R.string.app_name))

        // MTU строго 1280–1420
        val mtu = options.mtu.let { if (it in 1280..1420) it else 1280 }
        builder.setMtu(mtu)

        // Добавляем IPv4 адреса
        val iterator4 = options.inet4Address
        // Only a null address iterator triggers the fallback /30 address; an empty but non-null
        // iterator adds no address at all.
        if (iterator4 != null) {
            while (iterator4.hasNext()) {
                val prefix = iterator4.next()
                builder.addAddress(prefix.address(), prefix.prefix())
            }
        } else {
            builder.addAddress("172.19.0.1", 30)
        }

        // Маршруты
        var hasRoute = false
        val iteratorRoute4 = options.inet4RouteAddress
        if (iteratorRoute4 != null && iteratorRoute4.hasNext()) {
            while (iteratorRoute4.hasNext()) {
                val prefix = iteratorRoute4.next()
                builder.addRoute(prefix.address(), prefix.prefix())
                hasRoute = true
            }
        }
        if (!hasRoute) {
            builder.addRoute("0.0.0.0", 0)
        }

        // DNS сервер из опций ядра; иначе fallback
        var hasDns = false
        try {
            val dnsAddress = options.dnsServerAddress
            // An empty DNS value counts as missing, and any exception while reading it is ignored;
            // both cases fall back to the fixed DNS address below.
            if (dnsAddress != null && dnsAddress.value.isNotEmpty()) {
                builder.addDnsServer(dnsAddress.value)
                hasDns = true
            }
        } catch (e: Exception) {
            // Ignore
        }
        if (!hasDns) {
            builder.addDnsServer("172.19.0.2")
        }

        // Исключаем само приложение из туннеля
        builder.addDisallowedApplication(packageName)

        // Применяем Split Tunneling (исключение приложений из туннеля)
        val bypassCount = AppBypassRegistry.applyBypass(builder, this) { pkg ->
            sendLiveLog("[BYPASS] Изолирован от VPN: $pkg")
        }
        if (bypassCount > 0) {
            sendLiveLog("[*] Split Tunneling: изолировано $bypassCount приложений от VPN")
        }

        // Устанавливаем соединение VPNService
        val pfd = builder.establish()
        if (pfd == null) {
            sendLiveLog("[ERR] Система отклонила создание TUN сокета")
            return -1
        }

        vpnInterface = pfd

        // Дублируем файловый дескриптор, чтобы отцепить (detach) его
        val duplicated = ParcelFileDescriptor.dup(pfd.fileDescriptor)
        sendLiveLog("[OK] TUN дескриптор передан ядру sing-box")
        return duplicated.detachFd()
    }

    /**
     * Null and blank debug messages from the core are dropped, so empty lines never reach the log
     * sinks.
     */
    override fun writeDebugMessage(msg: String?) {
        if (!msg.isNullOrBlank()) {
            sendLiveLog("[CORE] $msg")
        }
    }

    /**
     * A stop requested by the core goes through the same teardown as a user stop, recorded with
     * the reason CORE_ERROR.
     */
    override fun serviceStop() {
        stopVpnTunnel("CORE_ERROR", "команда ядра sing-box (serviceStop)")
    }

    override fun serviceReload() {
    }

    override fun getSystemProxyStatus(): SystemProxyStatus {
        return SystemProxyStatus()
    }

    override fun setSystemProxyEnabled(enabled: Boolean) {
    }

    /**
     * Returns empty SSID and BSSID strings, so the core gets no Wi-Fi identity from this service.
     */
    override fun readWIFIState(): WIFIState {
        return WIFIState("", "")
    }

    /**
     * The listener is stored, and the current active network is pushed to it at once so the core
     * has an uplink without waiting for a network callback. Before registerNetworkCallback sets
     * connectivityManager, nothing is pushed here.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        interfaceUpdateListener = listener
        sendLiveLog("[CORE] libbox зарегистрировал InterfaceUpdateListener")
        // Немедленно синхронизируем фактическое состояние интерфейсов через updateLibboxInterface
        try {
            connectivityManager?.activeNetwork?.let { updateLibboxInterface(it) }
        } catch (e: Exception) {
        }
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        // The listener is cleared only if it is the one stored, so a late close for an old
        // listener does not remove a newer one.
        if (interfaceUpdateListener == listener) {
            interfaceUpdateListener = null
            sendLiveLog("[CORE] libbox отключил InterfaceUpdateListener")
        }
    }

    /**
     * Returns a default ConnectionOwner for every connection, whatever addresses, ports or
     * protocol are given.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int
    ): ConnectionOwner {
        // Возвращаем пустой объект ConnectionOwner
        return ConnectionOwner()
    }

    /**
     * The core is given zero network interfaces from this service; it learns the uplink only
     * through the default-interface listener.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        return emptyInterfaceIterator
    }

    override fun underNetworkExtension(): Boolean {
        return false
    }

    override fun includeAllNetworks(): Boolean {
        return false
    }

    override fun clearDNSCache() {
    }

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification?) {
    }

    override fun localDNSTransport(): LocalDNSTransport {
        return dummyDnsTransport
    }

    override fun systemCertificates(): StringIterator {
        // The list is built on first access and then reused. Each call returns a new iterator
        // whose len() is the total number of certificates, not the number remaining.
        val certs = systemCertificatesList
        if (certs.isEmpty()) {
            return emptyStringIterator
        }
        return object : StringIterator {
            private val iterator = certs.iterator()
            override fun hasNext(): Boolean = iterator.hasNext()
            override fun next(): String = iterator.next()
            override fun len(): Long = certs.size.toLong()
        }
    }

    override fun useProcFS(): Boolean {
        return false
    }

    /**
     * True makes the core route its sockets through autoDetectInterfaceControl, and so through
     * protect().
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean {
        return true
    }

    // Пустой итератор интерфейсов (0 интерфейсов)
    private val emptyInterfaceIterator = object : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = false
        override fun next(): io.nekohasekai.libbox.NetworkInterface? = null
    }

    // Пустой итератор строк
    private val emptyStringIterator = object : StringIterator {
        override fun hasNext(): Boolean = false
        override fun next(): String? = null
        override fun len(): Long = 0L
    }

    // Заглушка локального DNS-транспорта
    private val dummyDnsTransport = object : LocalDNSTransport {
        override fun raw(): Boolean = false
        override fun exchange(ctx: ExchangeContext?, data: ByteArray?) {
        }
        override fun lookup(ctx: ExchangeContext?, network: String?, domain: String?) {
        }
    }
    
    // Собираем системные сертификаты из AndroidCAStore в формате PEM
    private val systemCertificatesList: List<String> by lazy {
        val certs = mutableListOf<String>()
        try {
            val ks = java.security.KeyStore.getInstance("AndroidCAStore")
            ks.load(null)
            val aliases = ks.aliases()
            while (aliases.hasMoreElements()) {
                val alias = aliases.nextElement()
                if (ks.isCertificateEntry(alias)) {
                    val cert = ks.getCertificate(alias)
                    val der = cert.encoded
                    val base64 = android.util.Base64.encodeToString(der, android.util.Base64.NO_WRAP)
                    certs.add("-----BEGIN CERTIFICATE-----\n$base64\n-----END CERTIFICATE-----")
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        certs
    }
    // Отправка логов телеметрии на сервер (с пакетной буферизацией)
    private val telemetryQueue = java.util.concurrent.ConcurrentLinkedQueue<String>()
    private var telemetryJob: Job? = null
    /**
     * Built on first upload; every request passes through the ServerOverride interceptor and waits
     * at most 3 s to connect and 3 s to read.
     */
    private val telemetryClient: okhttp3.OkHttpClient by lazy {
        okhttp3.OkHttpClient.Builder().addInterceptor(ServerOverride)
            .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }

    /**
     * Each call fans out to logcat, the flight recorder's ring buffer, a broadcast limited to this
     * package by setPackage, and the telemetry queue. It is safe to call from any thread, since
     * the only shared state it touches is the concurrent queue and the job reference.
     */
    internal fun sendLiveLog(message: String) {
        android.util.Log.i("NOODLE_LOG", message)
        // Flight Recorder — записываем every log в кольцевой буфер (чёрный ящик)
        TunnelFlightRecorder.log(applicationContext, message)
        
        val intent = Intent(BROADCAST_LOG).apply {
            putExtra(EXTRA_LOG_MESSAGE, message)
            setPackage(packageName)
        }
        sendBroadcast(intent)

        pushTelemetry(message)
    }

    // Помещаем строку в очередь
    private fun pushTelemetry(message: String) {
        telemetryQueue.add(message)
        // Запускаем цикл сброса, только если он неактивен
        if (telemetryJob == null || telemetryJob?.isActive == false) {
            telemetryJob = serviceScope.launch(Dispatchers.IO) {
                // Ждём немного, чтобы накопить пачку (буфер)
                kotlinx.coroutines.delay(1200)
                while (true) {
                    val batch = mutableListOf<String>()
                    // Вычитываем до 30 строк за один раз
                    for (i in 0 until 30) {
                        val item = telemetryQueue.poll() ?: break
                        batch.add(item)
                    }
                    // An empty poll ends the loop only if the queue is still empty, so a line
                    // added between the poll and this check keeps the loop running.
                    if (batch.isEmpty()) {
                        // Если очередь пуста — выходим из цикла
                        if (telemetryQueue.isEmpty()) break
                    } else {
                        sendTelemetryBatch(batch)
                    }
                    kotlinx.coroutines.delay(1200)
                }
            }
        }
    }

    // Отправляем пачку логов на сервер
    private fun sendTelemetryBatch(batch: List<String>) {
        // Falls back to "unknown" when SyncManager throws; likewise, appVersion keeps its literal
        // default if the package lookup fails or versionName is null.
        var deviceId = "unknown"
        var appVersion = "1.0.82"
        try {
            deviceId = SyncManager.getDeviceId(applicationContext)
        } catch (e: Exception) { }
        
        try {
            val json = org.json.JSONObject()
            json.put("device_id", deviceId)
            
            // Модель смартфона
            json.put("device_model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} (Android ${android.os.Build.VERSION.RELEASE}, API ${android.os.Build.VERSION.SDK_INT})")
            
            // Версия приложения
            try {
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                appVersion = pInfo.versionName ?: "1.0.82"
            } catch (e: Exception) { }
            json.put("version", appVersion)
            
            // Unix time in whole seconds: 1700000000123 ms becomes 1700000000.
            json.put("timestamp", System.currentTimeMillis() / 1000)
            
            val logsArray = org.json.JSONArray()
            for (m in batch) logsArray.put(m)
            json.put("logs", logsArray)
            
            val url = "https://203.0.113.10:8080/api/v1/telemetry/log"
            val request = okhttp3.Request.Builder()
                .url(url)
                .post(json.toString().toRequestBody(SyncManager.JSON_MEDIA))
                .build()
                
            telemetryClient.newCall(request).execute().close()
        } catch (e: Exception) {
            // Игнорируем ошибки отправки
        }
    }

    /**
     * Persists the status to "noodle_vpn_prefs" first and then broadcasts it to this package only,
     * so a screen that opens after the broadcast can still read the last state from prefs.
     */
    private fun broadcastStatus(
        isConnected: Boolean,
        source: String,
        stateVal: String = if (isConnected) STATE_CONNECTED else STATE_DISCONNECTED,
        attempt: Int = 1,
        maxAttempts: Int = MAX_CONNECT_RETRIES
    ) {
        // Сохраняем статус в prefs
        try {
            getSharedPreferences("noodle_vpn_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_vpn_active", isConnected)
                .putString("active_source", source)
                .putString("connection_state", stateVal)
                .putInt("connect_attempt", attempt)
                .putInt("connect_max_attempts", maxAttempts)
                .apply()
        } catch (e: Exception) {}
        val intent = Intent(BROADCAST_STATUS).apply {
            putExtra(EXTRA_IS_CONNECTED, isConnected)
            putExtra(EXTRA_SOURCE, source)
            putExtra(EXTRA_STATE, stateVal)
            putExtra(EXTRA_ATTEMPT, attempt)
            putExtra(EXTRA_MAX_ATTEMPTS, maxAttempts)
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }

    /**
     * IMPORTANCE_LOW keeps the channel silent. Creating a channel whose id already exists does not
     * add a second one, so calling this on every start is harmless.
     */
    private fun createNotificationChannel() {
        val channelName = getString(R.string.notification_channel_name)
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(CHANNEL_ID, channelName, importance)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The two PendingIntents use request codes 0 and 1, so they stay distinct. FLAG_IMMUTABLE is
     * required for PendingIntents on newer Android releases, and the stop action sends
     * ACTION_DISCONNECT back to onStartCommand.
     */
    private fun createNotification(statusText: String): Notification {
        val launchIntent = Intent(this, MainActivity::class.java)
        val pendingLaunch = PendingIntent.getActivity(
            this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE
        )
        val stopIntent = Intent(this, NoodleVpnService::class.java).apply { action = ACTION_DISCONNECT }
        val pendingStop = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(statusText)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pendingLaunch)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_lock_power_off, "ОТКЛЮЧИТЬ", pendingStop)
            .build()
    }

    /**
     * Posting under NOTIFICATION_ID replaces the current foreground notification's text without
     * calling startForeground again.
     */
    private fun updateNotification(statusText: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, createNotification(statusText))
    }

    /**
     * Repeats most of the teardown for the case where the system destroys the service without
     * stopVpnTunnel. The command server is closed synchronously here, because on the normal stop
     * path the field is already null. After currentInstance is cleared, the companion stop falls
     * back to sending intents.
     */
    override fun onDestroy() {
        // Отменяем Flight Recorder heartbeat
        flightRecorderHeartbeatJob?.cancel()
        // Снятие Idle Power Locks принудительно при уничтожении сервиса
        powerLockManager.release()
        currentInstance = null
        running = false
        telemetryJob?.cancel()
        telemetryJob = null
        unregisterScreenStateReceiver()
        stopTunnelWatchdog()
        // Чистим флаг системной VPN-активности при уничтожении сервиса
        try {
            getSharedPreferences("noodle_vpn_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("is_vpn_active", false).apply()
        } catch (e: Exception) {}
        try {
            vpnInterface?.close()
            vpnInterface = null
        } catch (e: Exception) { }
        try {
            commandServer?.closeService()
        } catch (e: Exception) { }
        try {
            commandServer?.close()
        } catch (e: Exception) { }
        commandServer = null
        unregisterNetworkCallback()
        super.onDestroy()
    }

    private fun registerScreenStateReceiver() {
        // The guard keeps a repeated start from registering a second receiver.
        if (screenStateReceiver != null) return
        try {
            // onReceive runs on the main thread; SCREEN_ON and USER_PRESENT both lead to
            // onScreenWake, which moves the libbox work onto IO.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    when (intent?.action) {
                        Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                            sendLiveLog("[WAKE] Экран включен / разблокирован — синхронизация туннеля")
                            onScreenWake()
                        }
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            registerReceiver(receiver, filter)
            screenStateReceiver = receiver
            sendLiveLog("[OK] Монитор экрана активирован")
        } catch (e: Exception) {
            sendLiveLog("[WARN] Ошибка регистрации монитора экрана: ${e.message}")
        }
    }

    private fun unregisterScreenStateReceiver() {
        try {
            // An exception from unregistering a receiver that was never registered is swallowed,
            // and the field is cleared either way.
            screenStateReceiver?.let { unregisterReceiver(it) }
        } catch (e: Exception) {}
        screenStateReceiver = null
    }

    /**
     * Wakes the core through the command server, then pushes the current active network so the
     * core's uplink matches the network after sleep; both are no-ops while their fields are null.
     */
    private fun onScreenWake() {
        // Восстанавливаем и синхронизируем сокеты ядра sing-box при возврате экрана в активное состояние
        serviceScope.launch {
            try {
                commandServer?.wake()
                connectivityManager?.activeNetwork?.let { updateLibboxInterface(it) }
                sendLiveLog("[WAKE] Туннель и сетевой стек синхронизированы без обрыва сокетов")
            } catch (e: Exception) {
                sendLiveLog("[WARN] Ошибка синхронизации сокетов: ${e.message}")
            }
        }
    }

    // ─── Tunnel Watchdog ───
    private var watchdogJob: Job? = null

    /**
     * The delay comes first, so keepAlive runs 60 s after start and then every 60 s until running
     * turns false or the job is cancelled.
     */
    private fun startTunnelWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = serviceScope.launch {
            while (isRunning) {
                kotlinx.coroutines.delay(60_000L) // раз в 60 секунд
                if (!isRunning) break
                // Поддерживаем блокировки питания
                powerLockManager.keepAlive()
            }
        }
    }

    private fun stopTunnelWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    // ─── Battery Exemption (Doze Mode Bypass) ───
    private fun requestBatteryExemption() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = android.net.Uri.parse("package:$packageName")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                sendLiveLog("[*] Открыт запрос на исключение из экономии батареи")
            } else {
                sendLiveLog("[OK] Уже исключен из оптимизации батареи")
            }
        } catch (e: Exception) {
            sendLiveLog("[WARN] Не удалось запросить исключение батареи: ${e.message}")
        }
    }

    // ─── State Persistence ───
    private fun saveConnectionState(isConnected: Boolean) {
        try {
            getSharedPreferences(BootReceiver.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(BootReceiver.KEY_WAS_CONNECTED, isConnected)
                .apply()
        } catch (e: Exception) {}
    }

    // ─── Background Subscription Re-Validation ───
    private var revalidationJob: Job? = null

    /**
     * The first revalidation runs 5 hours after the tunnel comes up, not at start, and the loop
     * ends once running is false.
     */
    private fun startRevalidationLoop() {
        revalidationJob?.cancel()
        revalidationJob = serviceScope.launch {
            while (isRunning) {
                kotlinx.coroutines.delay(5 * 3600_000L) // Каждые 5 часов
                if (!isRunning) break
                revalidateSubscription()
            }
        }
    }

    /**
     * Makes at most two passes. A null result means the server was not reached: it waits an hour
     * and tries again. An exception is logged and the next pass starts at once. An inactive
     * subscription stops the tunnel on Main, and an active one returns. For example, null then
     * active takes about 1 hour; null twice waits 2 hours, after which the outer 5-hour loop
     * resumes.
     */
    private suspend fun revalidateSubscription() {
        sendLiveLog("[*] Re-валидация подписки...")
        // Не более 2 попыток
        for (attempt in 2 downTo 1) {
            if (!isRunning) return
            try {
                val result = SyncManager.fetchNodesForRevalidation(applicationContext)
                if (result == null) {
                    sendLiveLog("[WARN] Сервер недоступен. Grace period 1 час, затем повторная проверка")
                    kotlinx.coroutines.delay(3_600_000L) // час
                } else if (!result.isSubscriptionActive) {
                    sendLiveLog("[WARN] Подписка не подтверждена сервером — отключение туннеля")
                    withContext(Dispatchers.Main) {
                        stopVpnTunnel()
                    }
                    return
                } else {
                    sendLiveLog("[OK] Подписка активна до ${result.expiryDateStr}")
                    return
                }
            } catch (e: Exception) {
                sendLiveLog("[WARN] Ошибка ре-валидации: ${e.message}")
            }
        }
    }

    // ─── Fast Handover Сетевой Контроль ───
    private fun registerNetworkCallback() {
        if (defaultNetworkCallback != null) return
        try {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager == null) return

            defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    try {
                        val lp = connectivityManager?.getLinkProperties(network)
                        val ifaceName = lp?.interfaceName
                        // Networks whose interface name starts with "tun" are skipped, so the VPN
                        // never sets itself as its own underlying network.
                        if (ifaceName?.startsWith("tun") == true) return

                        // Only a real switch, for example Wi-Fi to cellular, triggers
                        // resetNetwork; a repeated onAvailable for the same network just refreshes
                        // the interface.
                        val wasChanged = lastActiveNetwork != network
                        lastActiveNetwork = network
                        
                        // Указываем физическую сеть под туннелем
                        setUnderlyingNetworks(arrayOf(network))
                        
                        // Синхронизируем аплинк-интерфейс в libbox
                        updateLibboxInterface(network)
                        if (wasChanged) {
                            // Сообщаем ядру о смене сети
                            commandServer?.resetNetwork()
                        }
                        
                        sendLiveLog("[NET: CONNECTED] Физический аплинк доступен: $ifaceName")
                    } catch (e: Exception) {
                        sendLiveLog("[WARN] Ошибка установки underlying network: ${e.message}")
                    }
                }

                // Capability changes on the same network refresh the underlying network and the
                // libbox interface but never reset the core.
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    try {
                        val lp = connectivityManager?.getLinkProperties(network)
                        val ifaceName = lp?.interfaceName
                        if (ifaceName?.startsWith("tun") == true) return
                        
                        setUnderlyingNetworks(arrayOf(network))
                        updateLibboxInterface(network)
                    } catch (e: Exception) {}
                }

                // On loss, the core gets an empty interface name with index 0 and both flags
                // false, then a reset, so it drops the old uplink until onAvailable reports a new
                // one.
                override fun onLost(network: Network) {
                    try {
                        if (lastActiveNetwork == network) {
                            lastActiveNetwork = null
                        }
                        setUnderlyingNetworks(null)
                        
                        // Обнуляем параметры в libbox
                        interfaceUpdateListener?.updateDefaultInterface("", 0, false, false)
                        commandServer?.resetNetwork()
                        
                        sendLiveLog("[NET: LOST] Физическая сеть потеряна (ожидание нового аплинка)")
                    } catch (e: Exception) {}
                }
            }
            // registerDefaultNetworkCallback delivers onAvailable for the current default network
            // soon after registration, which gives the core its first uplink.
            connectivityManager?.registerDefaultNetworkCallback(defaultNetworkCallback!!)
            sendLiveLog("[OK] Запущен монитор сетей (Fast Handover)")
        } catch (e: Exception) {
            sendLiveLog("[WARN] Регистрация NetworkCallback: ${e.message}")
        }
    }

    /**
     * Clearing connectivityManager as well turns startDefaultInterfaceMonitor, onScreenWake and
     * updateLibboxInterface into no-ops until the next registration.
     */
    private fun unregisterNetworkCallback() {
        try {
            defaultNetworkCallback?.let {
                connectivityManager?.unregisterNetworkCallback(it)
            }
        } catch (e: Exception) {}
        defaultNetworkCallback = null
        connectivityManager = null
    }

    /**
     * Returns early when link properties or the interface name are missing, or when the name
     * starts with "tun". The interface index comes from java.net.NetworkInterface and becomes 0
     * when the lookup fails or finds nothing; the name, index and the two true flags are then
     * passed to the listener.
     */
    private fun updateLibboxInterface(network: Network) {
        try {
            val lp = connectivityManager?.getLinkProperties(network) ?: return
            val ifaceName = lp.interfaceName ?: return
            if (ifaceName.startsWith("tun")) return

            val index = try {
                val netIface = java.net.NetworkInterface.getByName(ifaceName)
                netIface?.index ?: 0
            } catch (e: Exception) {
                0
            }

            // Передаем параметры в libbox
            interfaceUpdateListener?.updateDefaultInterface(ifaceName, index, true, true)
            sendLiveLog("[NET] Обновлен физический интерфейс libbox: $ifaceName (index $index)")
        } catch (e: Exception) {
            sendLiveLog("[WARN] Ошибка updateLibboxInterface: ${e.message}")
        }
    }
}
