/*
 * Drives the main screen from three inputs: what onCreate reads at once (saved node, expiry,
 * recorded logs, whether the service runs), two broadcast receivers the service feeds while the
 * screen is started, and a MainScope coroutine that asks the server for subscription, notice,
 * network diagnosis and update. updateUiState is the one place that sets vpnActive and the connect
 * button, and refreshFromServer reads vpnActive so its mascot does not replace the connected
 * picture. Connecting goes through VpnService consent, then starts the service with
 * ACTION_CONNECT. The access sheet and the bypass dialog launch their server calls in the same
 * scope, which onDestroy cancels.
 */
package net.soldaren.vpn.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.soldaren.vpn.BuildConfig
import net.soldaren.vpn.R
import net.soldaren.vpn.billing.SubscriptionPlan
import net.soldaren.vpn.core.NetworkState
import net.soldaren.vpn.core.SyncManager
import net.soldaren.vpn.core.TunnelFlightRecorder
import net.soldaren.vpn.core.WhitelistDetector
import net.soldaren.vpn.databinding.ActivityMainBinding
import net.soldaren.vpn.databinding.BottomSheetAccessBinding
import net.soldaren.vpn.service.NoodleVpnService
import net.soldaren.vpn.updater.InAppUpdater
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Главный экран: состояние туннеля, подписка, живой лог, уведомления сервера и баннер обновления.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Runs on the main thread; onDestroy cancels it, which also stops the update collector and any
     * refresh, payment, voucher or report call still running.
     */
    private val scope = MainScope()
    /**
     * Set only by updateUiState, whether from a status broadcast, the start state in onCreate or a
     * user stop; showConnecting leaves it unchanged.
     */
    private var vpnActive = false

    /**
     * Public so tests can read the banner and expiry views directly; each is filled from the
     * binding in onCreate before first use.
     */
    lateinit var tvExpiry: TextView
    lateinit var btnBannerCancel: Button
    lateinit var btnBannerUpdate: Button
    lateinit var pbUpdateProgress: ProgressBar
    lateinit var layoutUpdateBanner: LinearLayout
    lateinit var tvUpdateBannerTitle: TextView
    lateinit var tvUpdateBannerSubtitle: TextView
    /**
     * Set by refreshFromServer from the update check; while it is null the banner's update button
     * does nothing.
     */
    var currentUpdateInfo: InAppUpdater.UpdateInfo? = null

    /**
     * A CONNECTING state changes only the status text and mascot. Any other state reads the
     * connected flag, which defaults to false, so a broadcast without it counts as disconnected. A
     * missing source becomes empty, which updateUiState treats as keeping the current node text.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getStringExtra(NoodleVpnService.EXTRA_STATE)
            val source = intent.getStringExtra(NoodleVpnService.EXTRA_SOURCE) ?: ""
            if (state == NoodleVpnService.STATE_CONNECTING) {
                showConnecting()
            } else {
                updateUiState(intent.getBooleanExtra(NoodleVpnService.EXTRA_IS_CONNECTED, false), source)
            }
        }
    }

    /**
     * Broadcasts without a message text are dropped.
     */
    private val logReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringExtra(NoodleVpnService.EXTRA_LOG_MESSAGE)?.let { appendLog(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // These assignments must come before showExpiry below, which writes through tvExpiry and
        // would throw on an unset lateinit.
        tvExpiry = binding.tvSubscriptionExpiry
        btnBannerCancel = binding.btnBannerCancel
        btnBannerUpdate = binding.btnBannerUpdate
        pbUpdateProgress = binding.pbUpdateProgress
        layoutUpdateBanner = binding.layoutUpdateBanner
        tvUpdateBannerTitle = binding.tvUpdateBannerTitle
        tvUpdateBannerSubtitle = binding.tvUpdateBannerSubtitle

        binding.tvAppVersion.text = "v${BuildConfig.VERSION_NAME}"
        binding.tvActiveNodeInfo.text = SyncManager.getNodeDisplayName(SyncManager.getSelectedNode(this))
        showExpiry(SyncManager.getSavedActiveUntil(this))
        // Replays the recorded log lines, then adds a warning line if the recorder reports that
        // the last session ended without a clean stop.
        TunnelFlightRecorder.getRecentLogs(this).forEach { appendLog(it) }
        TunnelFlightRecorder.checkUncleanShutdown(this)?.let { appendLog(it) }
        // The receivers are not registered until onStart, so the start state comes from the
        // service's running flag and the saved source rather than from a broadcast.
        updateUiState(NoodleVpnService.isRunning, SyncManager.getSavedSource(this))

        binding.btnToggleVpn.setOnClickListener { toggleVpn() }
        binding.btnToggleLogs.setOnClickListener {
            binding.svLogs.visibility = if (binding.svLogs.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        binding.btnGetAccess.setOnClickListener { showAccessSheet() }
        binding.tvManageSubscription.setOnClickListener { showAccessSheet() }
        binding.btnReportBypass.setOnClickListener { showBypassReportDialog() }
        btnBannerUpdate.setOnClickListener { currentUpdateInfo?.let { InAppUpdater.startDownload(this, it) } }
        btnBannerCancel.setOnClickListener { InAppUpdater.cancelDownload(this) }

        // Collects the download state for as long as the scope lives; RulesTest shows the
        // collector setting the banner subtitle, button and visibility for each state.
        scope.launch { InAppUpdater.downloadState.collect(UpdateStateCollector(this@MainActivity)) }
        scope.launch { refreshFromServer() }
    }

    override fun onStart() {
        super.onStart()
        // RECEIVER_NOT_EXPORTED exists from API 33 on; older versions get 0 flags.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Context.RECEIVER_NOT_EXPORTED else 0
        // Registered only between onStart and onStop, so broadcasts sent while the screen is
        // stopped are not delivered here.
        registerReceiver(statusReceiver, IntentFilter(NoodleVpnService.BROADCAST_STATUS), flags)
        registerReceiver(logReceiver, IntentFilter(NoodleVpnService.BROADCAST_LOG), flags)
    }

    override fun onStop() {
        unregisterReceiver(statusReceiver)
        unregisterReceiver(logReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Subscription, server notice, network diagnosis and update check, in that order. */
    private suspend fun refreshFromServer() {
        // MainScope resumes on the main thread, so every view write in this method happens there
        // between suspensions, and each step waits for the one before it.
        SyncManager.prewarm(this)
        showExpiry(SyncManager.refreshSubscriptionStatus(this))
        binding.tvActiveNodeInfo.text = SyncManager.getSavedSource(this)
        showNotice(SyncManager.checkServerNotice(this))
        // The running flag tells the diagnosis whether the tunnel is up; RulesTest shows that true
        // with every probe answering yields VPN_ACTIVE.
        val diagnosis = WhitelistDetector.diagnose(this, NoodleVpnService.isRunning)
        binding.tvNetworkDiagnosis.text = "${diagnosis.networkName}: ${diagnosis.recommendation}"
        binding.tvPhysicalLockIcon.text = if (diagnosis.isPhysicalNetworkAvailable) "🔒" else "🔓"
        binding.tvVpnLockIcon.text = if (diagnosis.isVpnChainHealthy) "🔒" else "🔓"
        // Skipped while connected so the diagnosis does not replace the active mascot set by
        // updateUiState; any state not listed, such as VPN_ACTIVE, shows the resting picture.
        if (!vpnActive) {
            binding.ivMascotState.setImageResource(
                when (diagnosis.state) {
                    NetworkState.WHITELIST_SHUTDOWN -> R.drawable.ic_nyanko_no_chopsticks
                    NetworkState.NO_PHYSICAL_NETWORK -> R.drawable.ic_nyanko_nothing
                    NetworkState.NO_INTERNET_ON_LINE -> R.drawable.ic_nyanko_empty
                    else -> R.drawable.ic_nyanko_resting
                }
            )
        }
        // Stored before the Idle re-emit below, because the collector decides on the banner from
        // currentUpdateInfo; RulesTest shows Idle with null info hiding it.
        currentUpdateInfo = InAppUpdater.checkUpdate(this)
        // The collector saw Idle before the info came; Idle again shows or hides the banner for it.
        if (InAppUpdater.downloadState.value is InAppUpdater.DownloadState.Idle) {
            UpdateStateCollector(this).emit(InAppUpdater.DownloadState.Idle)
        }
    }

    /**
     * activeUntil is in Unix seconds and is multiplied by 1000 for Date, so 1900000000 becomes
     * 1900000000000 ms and prints as day.month.year in the default locale. Zero or a negative
     * value shows not active.
     */
    private fun showExpiry(activeUntil: Long) {
        tvExpiry.text = if (activeUntil > 0) {
            "Подписка: до " + SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(activeUntil * 1000))
        } else {
            "Подписка: не активна"
        }
    }

    /**
     * A null notice or one without a message hides the panel. critical and error share one icon,
     * warning has its own, and any other severity, including an unknown one, gets the info icon.
     */
    private fun showNotice(notice: SyncManager.ServerNotice?) {
        if (notice == null || !notice.hasMessage) {
            binding.layoutServerNotice.visibility = View.GONE
            return
        }
        binding.tvNoticeTitle.text = notice.title
        binding.tvNoticeMessage.text = notice.message
        binding.tvNoticeIcon.text = when (notice.severity) {
            "critical", "error" -> "⛔"
            "warning" -> "⚠️"
            else -> "ℹ️"
        }
        binding.layoutServerNotice.visibility = View.VISIBLE
        // The listener is replaced on each call and captures this notice, so closing stores its
        // id; SyncManagerTest shows checkServerNotice returning null for a dismissed id.
        binding.btnNoticeClose.setOnClickListener {
            SyncManager.setDismissedNoticeId(this, notice.id)
            binding.layoutServerNotice.visibility = View.GONE
        }
    }

    fun isVpnActive(): Boolean = vpnActive

    /**
     * The first line goes in without a newline, so the log never starts with a blank line. The
     * scroll is posted so that it runs after the new text has been laid out.
     */
    fun appendLog(message: String) {
        binding.tvLiveLogs.append(if (binding.tvLiveLogs.text.isEmpty()) message else "\n$message")
        binding.svLogs.post { binding.svLogs.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Besides vpnActive, this re-enables the toggle button, which nothing in this class disables,
     * and picks the active or resting mascot. An empty source leaves the node text as it was,
     * which toggleVpn relies on when it passes "".
     */
    fun updateUiState(isConnected: Boolean, source: String) {
        vpnActive = isConnected
        binding.tvConnectionStatus.text = getString(if (isConnected) R.string.vpn_connected else R.string.vpn_disconnected)
        binding.btnToggleVpn.text = getString(if (isConnected) R.string.btn_disconnect else R.string.btn_connect)
        binding.btnToggleVpn.isSelected = isConnected
        binding.btnToggleVpn.isEnabled = true
        binding.ivMascotState.setImageResource(if (isConnected) R.drawable.ic_nyanko_active else R.drawable.ic_nyanko_resting)
        if (source.isNotEmpty()) binding.tvActiveNodeInfo.text = source
    }

    /**
     * Leaves vpnActive and the button unchanged; the next status broadcast settles them through
     * updateUiState.
     */
    private fun showConnecting() {
        binding.tvConnectionStatus.text = getString(R.string.vpn_connecting)
        binding.ivMascotState.setImageResource(R.drawable.ic_nyanko_waiting)
    }

    /**
     * When the service runs, it is stopped and the screen shows disconnected at once, without
     * waiting for a broadcast.
     */
    private fun toggleVpn() {
        if (NoodleVpnService.isRunning) {
            NoodleVpnService.stop(this)
            updateUiState(false, "")
            return
        }
        // prepare returns a consent Intent while the user has not yet allowed this app as a VPN,
        // and null once consent exists, in which case the service starts directly.
        val prepare = VpnService.prepare(this)
        if (prepare != null) {
            startActivityForResult(prepare, REQUEST_VPN_PERMISSION)
        } else {
            startVpnService()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the VPN consent request is handled here; a refusal leaves the screen as it was and
        // logs a warning.
        if (requestCode == REQUEST_VPN_PERMISSION) {
            if (resultCode == RESULT_OK) startVpnService() else appendLog("[WARN] Разрешение VPN не выдано")
        }
    }

    private fun startVpnService() {
        // Shows the connecting state before the start request; the service's status broadcast
        // later turns it into connected or disconnected.
        showConnecting()
        startForegroundService(Intent(this, NoodleVpnService::class.java).setAction(NoodleVpnService.ACTION_CONNECT))
    }

    /**
     * A new dialog and binding are made on each call, so the plan labels are rebuilt and the
     * voucher field starts empty.
     */
    private fun showAccessSheet() {
        val dialog = BottomSheetDialog(this)
        val sheet = BottomSheetAccessBinding.inflate(layoutInflater)
        sheet.rb1Month.text = planLabel(SubscriptionPlan.PLAN_1_MONTH)
        sheet.rb3Months.text = planLabel(SubscriptionPlan.PLAN_3_MONTHS)
        sheet.rb1Year.text = planLabel(SubscriptionPlan.PLAN_1_YEAR)
        sheet.btnPay.setOnClickListener {
            // Maps the checked radio button to a plan; with nothing checked, or with the 1-month
            // button checked, it falls to PLAN_1_MONTH.
            val plan = when (sheet.rgTariffs.checkedRadioButtonId) {
                R.id.rb3Months -> SubscriptionPlan.PLAN_3_MONTHS
                R.id.rb1Year -> SubscriptionPlan.PLAN_1_YEAR
                else -> SubscriptionPlan.PLAN_1_MONTH
            }
            // The pay button is disabled and relabelled before the launch, so a second tap cannot
            // start a second order while the first runs; startPaymentOrder gets the button and the
            // dialog.
            sheet.btnPay.isEnabled = false
            sheet.btnPay.text = "Создание счёта..."
            scope.launch { startPaymentOrder(this@MainActivity, plan, sheet.btnPay, dialog) }
        }
        sheet.tvToggleVoucher.setOnClickListener {
            sheet.layoutVoucherInput.visibility =
                if (sheet.layoutVoucherInput.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        sheet.btnApplyVoucher.setOnClickListener {
            sheet.btnApplyVoucher.isEnabled = false
            // Trimmed, but an empty code is still passed on; MainActivityTest shows the result is
            // the empty-code toast.
            val code = sheet.etVoucherCode.text.toString().trim()
            scope.launch { applyVoucher(this@MainActivity, code, dialog, sheet.btnApplyVoucher) }
        }
        dialog.setContentView(sheet.root)
        dialog.show()
    }

    /**
     * toInt drops any fraction, so a price of 1990.0 prints as 1990.
     */
    private fun planLabel(plan: SubscriptionPlan) = "${plan.title} — ${plan.priceRub.toInt()} ₽"

    private fun showBypassReportDialog() {
        val input = EditText(this).apply { hint = "Пакет приложения, например ru.sberbankmobile" }
        AlertDialog.Builder(this)
            .setTitle("Приложение не работает через VPN")
            .setView(input)
            .setPositiveButton("Отправить") { _, _ ->
                val packageName = input.text.toString().trim()
                // A blank entry closes the dialog without sending a report.
                if (packageName.isEmpty()) return@setPositiveButton
                scope.launch {
                    // The package name fills both of the first two text arguments. SyncManagerTest
                    // shows that a failed server call still returns ok, with the package added
                    // locally.
                    val (ok, message) = SyncManager.submitBypassReport(this@MainActivity, packageName, packageName, "user_report")
                    appendLog(if (ok) "[OK] $message" else "[WARN] $message")
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    companion object {
        /**
         * Matched in onActivityResult to tell the VPN consent result apart.
         */
        private const val REQUEST_VPN_PERMISSION = 1001
    }
}
