/*
 * Holds the outcome of one network check as read-only values; timestampMs is set to the
 * construction time in epoch milliseconds unless a caller passes one.
 */
package net.soldaren.vpn.core

data class NetworkDiagnosis(
    val isVpnActive: Boolean,
    val networkName: String,
    val isPhysicalNetworkAvailable: Boolean,
    val isVpnChainHealthy: Boolean,
    val state: NetworkState,
    val recommendation: String,
    val timestampMs: Long = System.currentTimeMillis(),
)
