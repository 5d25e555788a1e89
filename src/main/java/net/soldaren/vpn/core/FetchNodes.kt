package net.soldaren.vpn.core

import android.content.Context

/**
 * Генерирует sing-box конфигурацию для выбранного узла и сохраняет её.
 */
internal fun SyncManager.fetchNodesOnIo(context: Context, useFragmentation: Boolean): SyncManager.SyncResult {
    val nodeIp = getSelectedNode(context)
    val savedUuid = getSavedPersonalUuid(context)
    val uuid = savedUuid ?: "00000000-0000-0000-0000-000000000000"
    val mode = getRoutingMode(context)
    val deviceId = getDeviceId(context)

    val jsonConfig = SingBoxConfigBuilder.build(
        routingMode = mode,
        selectedNodeId = nodeIp,
        personalUuid = uuid,
        useFragmentation = useFragmentation,
        deviceId = deviceId
    )

    val nodeName = if (mode == SyncManager.RoutingMode.DIRECT_FOREIGN) {
        "🇸🇪 Швеция (Прямой)"
    } else {
        "🛡️ РФ-Релей: ${getNodeDisplayName(nodeIp)}"
    }

    val voucher = getSavedVoucher(context)
    val expiry = 2147483647L
    saveSyncState(context, voucher, expiry, nodeName, jsonConfig)

    return SyncManager.SyncResult(true, expiry, jsonConfig, nodeName)
}
