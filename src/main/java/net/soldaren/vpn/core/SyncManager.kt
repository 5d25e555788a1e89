/*
 * Keeps the app's persisted state in one private SharedPreferences file and exposes suspend entry
 * points that move network and sync work onto the IO dispatcher. Getters read keys with fallbacks,
 * so a missing or unrecognised value still yields a usable default. Setters write with apply().
 * The selected node, routing mode, personal UUID and a hashed device ID are read here and handed
 * to SingBoxConfigBuilder to produce a config string. A single OkHttpClient, with an interceptor
 * and short timeouts, is kept as an internal field.
 */
package net.soldaren.vpn.core

import android.content.Context
import android.media.MediaDrm
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray

object SyncManager {
    /**
     * Every getter and setter opens the store under this one name, so all keys below share a
     * single file; a different name would give a separate, empty store.
     */
    private const val PREFS_NAME = "noodle_vpn_prefs"
    private const val PREF_VOUCHER = "pref_voucher"
    private const val PREF_ACTIVE_UNTIL = "pref_active_until"
    private const val PREF_SOURCE = "pref_source"
    private const val PREF_CONFIG_JSON = "pref_config_json"
    private const val PREF_PERSONAL_UUID = "pref_personal_uuid"
    private const val PREF_ROUTING_MODE = "pref_routing_mode"
    private const val PREF_SELECTED_NODE = "pref_selected_node"

    private const val BILLING_KNOCK_URL = "https://edge-relay.example/api/v1/auth/knock"
    private const val BILLING_VOUCHER_URL = "http://203.0.113.10:8001/api/v1/voucher/activate"
    /**
     * The interceptor and the 5 s connect and 8 s read limits apply to each call made through this
     * client, so an unresponsive host fails within those bounds instead of hanging.
     */
    internal val client = OkHttpClient.Builder().addInterceptor(ServerOverride)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    internal val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    internal val DEFAULT_API_MIRRORS = listOf(
        "https://edge-relay.example",
        "http://203.0.113.10:8001"
    )

    /**
     * activeUntil is a Long of the same kind that saveSyncState writes under PREF_ACTIVE_UNTIL.
     */
    data class SyncResult(
        val isSuccess: Boolean,
        val activeUntil: Long,
        val singboxConfigJson: String,
        val source: String
    )

    // Режимы маршрутизации (Routing Modes)
    enum class RoutingMode {
        STEALTH_RU_RELAY,
        DIRECT_FOREIGN
    }

    /**
     * Результат контрольного запроса (ревалидации) шлюзов.
     */
    data class RevalidationResult(
        val isSubscriptionActive: Boolean,
        val expiryDateStr: String
    )

    /**
     * days and expiresAt default to 0, so a result built with only success and message carries
     * zeros in both.
     */
    data class VoucherActivationResult(
        val success: Boolean,
        val message: String,
        val days: Int = 0,
        val expiresAt: Long = 0L
    )

    // ── Работа с SharedPreferences ──────────────────────────────────────────────

    fun getSavedVoucher(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_VOUCHER, null)

    /**
     * Returns 0L when nothing has been saved yet.
     */
    fun getSavedActiveUntil(context: Context): Long =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(PREF_ACTIVE_UNTIL, 0L)

    /**
     * The elvis repeats the default because getString is declared nullable even when a default is
     * passed.
     */
    fun getSavedSource(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_SOURCE, "Offline Built-in Node") ?: "Offline Built-in Node"

    fun getSavedSingboxConfig(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_CONFIG_JSON, null)

    /**
     * Voucher and config overwrite only when non-blank, while expiry and source are always
     * written. For example, saveSyncState(ctx, null, 0L, "x") keeps the stored voucher and config
     * but resets the expiry to 0.
     */
    fun saveSyncState(context: Context, voucher: String?, activeUntil: Long, source: String, configJson: String? = null) {
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        if (!voucher.isNullOrBlank()) {
            editor.putString(PREF_VOUCHER, voucher)
        }
        editor.putLong(PREF_ACTIVE_UNTIL, activeUntil)
        editor.putString(PREF_SOURCE, source)
        if (!configJson.isNullOrBlank()) {
            editor.putString(PREF_CONFIG_JSON, configJson)
        }
        // apply() updates the in-memory prefs at once and writes to disk later, so an immediate
        // read sees the new values.
        editor.apply()
    }

    fun getSavedPersonalUuid(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_PERSONAL_UUID, null)

    fun savePersonalUuid(context: Context, uuid: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_PERSONAL_UUID, uuid)
            .apply()
    }

    fun getRoutingMode(context: Context): RoutingMode {
        val saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_ROUTING_MODE, RoutingMode.STEALTH_RU_RELAY.name) ?: RoutingMode.STEALTH_RU_RELAY.name
        // valueOf throws on a stored name that matches no constant, so any such value falls back
        // to STEALTH_RU_RELAY instead of crashing.
        return try {
            RoutingMode.valueOf(saved)
        } catch (e: Exception) {
            RoutingMode.STEALTH_RU_RELAY
        }
    }

    fun setRoutingMode(context: Context, mode: RoutingMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_ROUTING_MODE, mode.name)
            .apply()
    }

    /**
     * Validation happens here on read because setSelectedNode stores any string unchecked.
     */
    fun getSelectedNode(context: Context): String {
        val saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_SELECTED_NODE, "auto") ?: "auto"
        
        // Enforce restrictions for Altai devices
        val deviceId = getDeviceId(context)
        // Each call recomputes the hashed device ID, which may open a MediaDrm session.
        val isAltai = SingBoxConfigBuilder.isAltaiDevice(deviceId)
        // On devices that SingBoxConfigBuilder flags, this one saved node is replaced by "auto";
        // the stored value itself is left unchanged.
        if (isAltai && saved == "tactic-spb-helsinki") {
            return "auto"
        }

        // Only the listed IDs pass through; anything else, such as a mistyped ID, is reported as
        // "auto".
        return when (saved) {
            "auto", "direct-helsinki",
            "tactic-spb-helsinki", "tactic-yandex-music", "tactic-yandex-disk",
            "tactic-yandex-search", "tactic-gosuslugi", "tactic-vk",
            "tactic-yandex-fragmented" -> saved
            else -> "auto"
        }
    }

    /**
     * No check is made here; getSelectedNode filters the value on every read.
     */
    fun setSelectedNode(context: Context, nodeId: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_SELECTED_NODE, nodeId)
            .apply()
    }

    /**
     * Unknown IDs get the same label as "auto", which matches how getSelectedNode maps them.
     */
    fun getNodeDisplayName(nodeId: String): String {
        return when (nodeId) {
            "direct-helsinki" -> "🇫🇮 Хельсинки (Прямой выход)"
            "tactic-spb-helsinki" -> "🚀 СПб ➔ Хельсинки (~15-20 мс)"
            "tactic-yandex-music" -> "🎵 Тактика 2: Яндекс Музыка (music.yandex.ru)"
            "tactic-yandex-disk" -> "📁 Тактика 1: Яндекс Диск (disk.yandex.ru)"
            "tactic-yandex-search" -> "🔍 Тактика 3: Яндекс Поиск (ya.ru)"
            "tactic-gosuslugi" -> "🏛️ Тактика 5: Госуслуги (gosuslugi.ru)"
            "tactic-vk" -> "💬 Тактика 4: ВКонтакте (vk.com)"
            "tactic-yandex-fragmented" -> "⚡ Тактика 6: Диск + Split Hello (Нарезка TLS)"
            "auto" -> "⚡ Автовыбор (Обход РФ)"
            else -> "⚡ Автовыбор (Обход РФ)"
        }
    }

    // ── Server notices ──────────────────────────────────────────────────────────

    private const val PREF_DISMISSED_NOTICE_ID = "pref_dismissed_notice_id"

    data class ServerNotice(
        val hasMessage: Boolean,
        val type: String = "info",
        val id: Long = 0L,
        val title: String = "",
        val message: String = "",
        val severity: String = "info"
    )

    /**
     * 0L means no notice has been dismissed yet.
     */
    fun getDismissedNoticeId(context: Context): Long =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(PREF_DISMISSED_NOTICE_ID, 0L)

    fun setDismissedNoticeId(context: Context, id: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putLong(PREF_DISMISSED_NOTICE_ID, id).apply()
    }

    /**
     * Each of these wrappers only moves the blocking call onto Dispatchers.IO, so callers can
     * invoke them from the main thread.
     */
    suspend fun checkServerNotice(context: Context): ServerNotice? = withContext(Dispatchers.IO) {
        fetchServerNotice(context)
    }

    suspend fun performKnock(context: Context): String? = withContext(Dispatchers.IO) {
        knockServer(context)
    }

    suspend fun prewarm(context: Context): Unit = withContext(Dispatchers.IO) {
        prewarmConnection(context)
    }

    /**
     * Prefers the DRM device-unique property, hashed with SHA-256 and rendered in lowercase hex.
     * Any exception on that path, such as an unsupported scheme or a missing property, switches to
     * hashing ANDROID_ID instead, so a string is always returned.
     */
    fun getDeviceId(context: Context): String {
        return try {
            val widevineUuid = UUID(-1301668207276963122L, -6645017420632347611L)
            val mediaDrm = MediaDrm(widevineUuid)
            val deviceUniqueId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            // A failure in release() is swallowed separately, so it cannot push an ID that was
            // already read into the fallback branch.
            try { mediaDrm.release() } catch (ex: Exception) {}
            
            val digest = MessageDigest.getInstance("SHA-256").digest(deviceUniqueId)
            digest.joinToLowerHex()
        } catch (e: Exception) {
            // When ANDROID_ID is null, every such device hashes the same literal and so gets the
            // same ID.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
            val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))
            digest.joinToLowerHex()
        }
    }

    // ── Сборка конфигурации Sing-Box ────────────────────────────────────────────

    suspend fun fetchNodes(context: Context, voucherCode: String? = null, useFragmentation: Boolean = false): SyncResult {
        // The network and parsing work runs on the IO pool; the voucherCode argument is not passed
        // on.
        return withContext(Dispatchers.IO) {
            fetchNodesOnIo(context, useFragmentation)
        }
    }

    suspend fun getFallbackNodes(context: Context, useFragmentation: Boolean = false, personalUuid: String? = null): SyncResult {
        return withContext(Dispatchers.IO) {
            loadFallbackNodes(context, personalUuid, useFragmentation)
        }
    }

    suspend fun fetchNodesForRevalidation(context: Context): RevalidationResult? {
        return withContext(Dispatchers.IO) {
            revalidateNodes(context)
        }
    }

    /**
     * Компилирует полный конфиг Sing-Box для выбранного шлюза и текущего режима маршрутизации
     */
    fun buildConfigForNode(context: Context, nodeId: String, useFragmentation: Boolean = false): String {
        // All three inputs are read fresh on each call, so a change to the mode or node takes
        // effect in the next config built.
        val personalUuid = getSavedPersonalUuid(context)
        val mode = getRoutingMode(context)
        val deviceId = getDeviceId(context)
        return SingBoxConfigBuilder.build(
            routingMode = mode,
            selectedNodeId = nodeId,
            personalUuid = personalUuid,
            useFragmentation = useFragmentation,
            deviceId = deviceId
        )
    }

    /**
     * Обёртка над SingBoxConfigBuilder (параметр nodes не используется)
     */
    fun buildSingboxConfig(
        nodes: JSONArray = JSONArray(),
        useFragmentation: Boolean = false,
        personalSwedenUuid: String? = null,
        selectedNodeId: String = "tactic-yandex-disk",
        routingMode: RoutingMode = RoutingMode.STEALTH_RU_RELAY,
        deviceId: String? = null
    ): String {
        // deviceId defaults to null here, unlike buildConfigForNode, which always supplies the
        // computed ID.
        return SingBoxConfigBuilder.build(
            routingMode = routingMode,
            selectedNodeId = selectedNodeId,
            personalUuid = personalSwedenUuid,
            useFragmentation = useFragmentation,
            deviceId = deviceId
        )
    }


    // ---- Ваучеры и оплата ----

    suspend fun activateVoucherRemote(context: Context, voucherCode: String): VoucherActivationResult {
        return withContext(Dispatchers.IO) {
            activateVoucher(voucherCode, context)
        }
    }

    suspend fun createPaymentOrder(context: Context, planId: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        createOrder(context, planId)
    }

    suspend fun refreshSubscriptionStatus(context: Context): Long = withContext(Dispatchers.IO) {
        // Builds a refresher for this context and calls it through its invoke operator; the
        // returned Long is passed back unchanged.
        SubscriptionStatusRefresher(context)()
    }

    // ---- Реестр обхода ----

    suspend fun syncBypassRegistry(context: Context): Int = withContext(Dispatchers.IO) {
        // Same construct-then-invoke pattern; the Int result comes straight from the syncer.
        BypassRegistrySyncer(context)()
    }

    suspend fun submitBypassReport(context: Context, packageName: String, appName: String, reason: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // The report fields go to the submitter as given, and its success flag and message are
        // returned as a Pair.
        BypassReportSubmitter(context, packageName, appName, reason)()
    }
}
