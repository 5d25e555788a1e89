/*
 * Lists the six possible outcomes that NetworkDiagnosis carries in its state field.
 */
package net.soldaren.vpn.core

/**
 * Результат диагностики сети.
 */
enum class NetworkState {
    VPN_ACTIVE,
    VPN_PAUSED_NO_NETWORK,
    NORMAL_INTERNET,
    WHITELIST_SHUTDOWN,
    NO_PHYSICAL_NETWORK,
    NO_INTERNET_ON_LINE,
}
