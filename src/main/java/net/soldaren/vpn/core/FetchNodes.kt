/*
 * Builds a sing-box config from the saved node, UUID, routing mode and device id. It then stores
 * the config with the saved voucher through saveSyncState and returns it in a successful
 * SyncResult.
 */
package net.soldaren.vpn.core

import android.content.Context

/**
 * Генерирует sing-box конфигурацию для выбранного узла и сохраняет её.
 */
internal fun SyncManager.fetchNodesOnIo(context: Context, useFragmentation: Boolean): SyncManager.SyncResult {
    val selectedNodeId = getSelectedNode(context)
    // Without a saved personal UUID, the builder's DEFAULT_RELAY_UUID is used.
    val uuid = getSavedPersonalUuid(context) ?: SingBoxConfigBuilder.DEFAULT_RELAY_UUID
    val mode = getRoutingMode(context)
    val deviceId = getDeviceId(context)

    val jsonConfig = SingBoxConfigBuilder.build(
        routingMode = mode,
        selectedNodeId = selectedNodeId,
        personalUuid = uuid,
        useFragmentation = useFragmentation,
        deviceId = deviceId
    )

    val nodeName = if (mode == SyncManager.RoutingMode.DIRECT_FOREIGN) {
        "🇸🇪 Швеция (Прямой)"
    } else {
        "🛡️ РФ-Релей: ${getNodeDisplayName(selectedNodeId)}"
    }

    val voucher = getSavedVoucher(context)
    // The same fixed expiry is saved and returned on every call, whatever the voucher is.
    val expiry = 2147483647L
    saveSyncState(context, voucher, expiry, nodeName, jsonConfig)

    return SyncManager.SyncResult(true, expiry, jsonConfig, nodeName)
}
