package net.soldaren.vpn.core

/**
 * timestampMs defaults to construction time, and copy() keeps that original moment unless it is
 * passed explicitly.
 */
data class NetworkDiagnosis(
    val isVpnActive: Boolean,
    val networkType: String,
    val isForeignReachable: Boolean,
    val isWhitelistReachable: Boolean,
    val status: NetworkState,
    val diagnosisMessage: String,
    val timestampMs: Long = System.currentTimeMillis(),
)
