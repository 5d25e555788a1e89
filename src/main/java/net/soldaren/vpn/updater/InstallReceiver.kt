/*
 * Turns PackageInstaller session results into update state. A result that needs the user's
 * confirmation opens the system confirmation screen, success resets InAppUpdater's download state
 * to Idle, and every other status sets it to Error with the installer's message, which the main
 * screen's collector then picks up.
 */
package net.soldaren.vpn.updater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Принимает статус сессии PackageInstaller, закоммиченной InAppUpdater.launchInstaller.
 */
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_INSTALL_COMPLETE) return
        // A missing status defaults to STATUS_FAILURE, so it lands in the error branch; a missing
        // message becomes empty text.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // The receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(confirm)
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "Обновление установлено")
                InAppUpdater._downloadState.value = InAppUpdater.DownloadState.Idle
            }
            else -> {
                Log.e(TAG, "Ошибка установки обновления (status=$status): $message")
                InAppUpdater._downloadState.value = InAppUpdater.DownloadState.Error("Ошибка установки: $message")
            }
        }
    }

    companion object {
        private const val TAG = "InstallReceiver"
        const val ACTION_INSTALL_COMPLETE = "net.soldaren.vpn.INSTALL_COMPLETE"
    }
}
