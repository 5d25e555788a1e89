package net.soldaren.vpn.core

import android.content.Context
import android.util.Log
import net.soldaren.vpn.security.NativeGuard

/** Оффлайн-конфиг из резервных серверов. */
internal fun SyncManager.loadFallbackNodes(
    context: Context,
    personalUuid: String?,
    useFragmentation: Boolean,
): SyncManager.SyncResult {
    // Проверка окружения (NDK Protection)
    if (!NativeGuard.verifyEnvironment(context)) {
        Log.e("SyncManager", "[ABORT] Подпись APK подделана. Доступ к резервным серверам заблокирован.")
        return SyncManager.SyncResult(isSuccess = false, activeUntil = 0, singboxConfigJson = "", source = "Tampered APK Blocked")
    }
    
    // Создаем конфиг из локальных узлов
    SingBoxConfigBuilder.createFallbackNodes(personalUuid)
    val selectedFallback = getSelectedNode(context)
    val mode = getRoutingMode(context)
    
    // Передаём флаг фрагментации в конфиг фоллбэка
    val configJson = SingBoxConfigBuilder.build(
        mode, selectedFallback, personalUuid, useFragmentation, getDeviceId(context)
    )
    
    val savedEnd = getSavedActiveUntil(context)
    // Для фоллбэка разрешаем доступ навечно (2147483647) или на сохраненное время, если оно было
    
    val displayName = if (mode == SyncManager.RoutingMode.DIRECT_FOREIGN) {
        "🇸🇪 Швеция (Прямой) [Offline]"
    } else {
        getNodeDisplayName(selectedFallback) + " [Offline]"
    }

    return SyncManager.SyncResult(
        isSuccess = true,
        activeUntil = if (savedEnd > 0) savedEnd else 2147483647L,
        singboxConfigJson = configJson,
        source = displayName,
    )
}
