/*
 * Maps each download state emitted by the in-app updater onto MainActivity's update banner views.
 * Every emission is posted with runOnUiThread, so the flow may be collected on any dispatcher, and
 * emit returns once the work is posted. Each branch sets the banner, cancel button and progress
 * bar visibility and the update button's label and enabled state. This way the banner reflects
 * only the latest state. The Idle branch also reads the activity's current update info, which
 * decides whether the banner shows at all.
 */
package net.soldaren.vpn.ui

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import net.soldaren.vpn.updater.InAppUpdater

/**
 * Simple FlowCollector implementation to collect update download state
 * and update the app's UI elements accordingly.
 */
class UpdateStateCollector(private val activity: MainActivity) : FlowCollector<InAppUpdater.DownloadState> {
    override suspend fun emit(state: InAppUpdater.DownloadState) {
        activity.runOnUiThread {
            when (state) {
                is InAppUpdater.DownloadState.Idle -> {
                    activity.btnBannerCancel.visibility = View.GONE
                    activity.pbUpdateProgress.visibility = View.GONE
                    activity.btnBannerUpdate.isEnabled = true
                    
                    // Null update info or no available update hides the whole banner.
                    if (activity.currentUpdateInfo?.hasUpdate == true) {
                        activity.layoutUpdateBanner.visibility = View.VISIBLE
                        activity.tvUpdateBannerTitle.text = "Доступно обновление v${activity.currentUpdateInfo?.latestVersion}"
                        activity.tvUpdateBannerSubtitle.text = "Нажмите для быстрой установки"
                        activity.btnBannerUpdate.text = "ОБНОВИТЬ"
                    } else {
                        activity.layoutUpdateBanner.visibility = View.GONE
                    }
                }
                is InAppUpdater.DownloadState.Downloading -> {
                    activity.layoutUpdateBanner.visibility = View.VISIBLE
                    activity.btnBannerCancel.visibility = View.VISIBLE
                    activity.pbUpdateProgress.visibility = View.VISIBLE
                    activity.pbUpdateProgress.progress = state.progress
                    // The update button is disabled while downloading, leaving cancel as the only
                    // active control.
                    activity.btnBannerUpdate.isEnabled = false
                    activity.btnBannerUpdate.text = "${state.progress}%"
                    
                    // Bytes are divided by 1024·1024 and formatted with Locale.US for a dot
                    // decimal; for example, 5,242,880 bytes shows as 5.0.
                    val mbDownloaded = String.format(java.util.Locale.US, "%.1f", state.bytesDownloaded / (1024.0 * 1024.0))
                    // A total of zero or below means the size is unknown, so "?" is shown.
                    val mbTotal = if (state.totalBytes > 0) String.format(java.util.Locale.US, "%.1f", state.totalBytes / (1024.0 * 1024.0)) else "?"
                    activity.tvUpdateBannerSubtitle.text = "Скачивание... $mbDownloaded / $mbTotal MB (${state.progress}%)"
                }
                is InAppUpdater.DownloadState.ReadyToInstall -> {
                    activity.layoutUpdateBanner.visibility = View.VISIBLE
                    activity.btnBannerCancel.visibility = View.GONE
                    activity.pbUpdateProgress.visibility = View.GONE
                    activity.btnBannerUpdate.isEnabled = true
                    activity.btnBannerUpdate.text = "УСТАНОВИТЬ"
                    activity.tvUpdateBannerSubtitle.text = "Файл загружен и проверен. Нажмите для установки"
                }
                is InAppUpdater.DownloadState.Error -> {
                    activity.layoutUpdateBanner.visibility = View.VISIBLE
                    activity.btnBannerCancel.visibility = View.GONE
                    activity.pbUpdateProgress.visibility = View.GONE
                    activity.btnBannerUpdate.isEnabled = true
                    activity.btnBannerUpdate.text = "ПОВТОРИТЬ"
                    // The state's own message becomes the subtitle, and the button is relabelled
                    // to retry.
                    activity.tvUpdateBannerSubtitle.text = state.message
                }
            }
        }
    }
}
