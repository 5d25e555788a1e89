/*
 * Keeps a partial CPU wake lock and a high-performance Wi-Fi lock so the tunnel keeps running
 * while the device sleeps. acquire creates each lock only when its field is null, release frees
 * held locks and clears both fields, and keepAlive renews the CPU lock. Neither lock is
 * reference-counted, so one release undoes any number of acquires. Errors go to the optional log
 * callback instead of being thrown.
 */
package net.soldaren.vpn.service

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager

class PowerLockManager(private val context: Context) {
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    fun acquire(onLog: ((String) -> Unit)? = null) {
        // 1. CPU WakeLock
        if (wakeLock == null) {
            try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoodleVPN:TunnelKeepAlive")?.apply {
                    setReferenceCounted(false)
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms; after that the lock lapses unless
                    // keepAlive renews it.
                    acquire(24L * 60 * 60 * 1000) // Таймаут — сутки
                }
                onLog?.invoke("[POWER] Partial WakeLock активирован (защита туннеля от сна CPU)")
            } catch (e: Exception) {
                onLog?.invoke("[WARN] Ошибка активации WakeLock: ${e.message}")
            }
        }

        // 2. Wi-Fi High-Perf WifiLock
        if (wifiLock == null) {
            try {
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                wifiLock = wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "NoodleVPN:WifiKeepAlive")?.apply {
                    setReferenceCounted(false)
                    acquire()
                }
                onLog?.invoke("[POWER] High-Perf WifiLock активирован (защита Wi-Fi от микросна)")
            } catch (e: Exception) {
                onLog?.invoke("[WARN] Ошибка активации WifiLock: ${e.message}")
            }
        }
    }

    fun release(onLog: ((String) -> Unit)? = null) {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                onLog?.invoke("[POWER] Partial WakeLock освобожден")
            }
        } catch (_: Exception) {}
        // Cleared even when release throws, so the next acquire always builds a new lock.
        wakeLock = null

        try {
            if (wifiLock?.isHeld == true) {
                wifiLock?.release()
                onLog?.invoke("[POWER] High-Perf WifiLock освобожден")
            }
        } catch (_: Exception) {}
        wifiLock = null
    }

    fun keepAlive() {
        try {
            // Renews only a created lock that is no longer held; a null field yields null here and
            // is skipped.
            if (wakeLock?.isHeld == false) {
                wakeLock?.acquire(24L * 60 * 60 * 1000)
            }
        } catch (_: Exception) {}
    }
}
