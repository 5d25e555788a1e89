/*
 * Restarts the VPN after device boot when saved state says it was connected before. On a
 * boot-completed or locked-boot-completed broadcast it reads the was_connected flag from private
 * SharedPreferences and, if set, starts NoodleVpnService in the foreground with the connect
 * action.
 */
package net.soldaren.vpn.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Принимает системные broadcast-интенты:
 *   - BOOT_COMPLETED
 *   - LOCKED_BOOT_COMPLETED
 *
 * Если VPN был подключён (ключ was_connected в SharedPreferences),
 * запускает сервис подключения.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action returns early.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED &&
            intent?.action != "android.intent.action.LOCKED_BOOT_COMPLETED") return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val wasConnected = prefs.getBoolean(KEY_WAS_CONNECTED, false)
        if (!wasConnected) return

        val connectIntent = Intent(context, NoodleVpnService::class.java).apply {
            action = NoodleVpnService.ACTION_CONNECT
        }
        try {
            // Any exception from starting the service is swallowed, leaving the VPN off.
            context.startForegroundService(connectIntent)
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * The code that records connection state must use this same prefs file and key, or boot
         * restart never triggers.
         */
        const val PREFS_NAME = "noodle_vpn_state"
        const val KEY_WAS_CONNECTED = "was_connected"
    }
}
