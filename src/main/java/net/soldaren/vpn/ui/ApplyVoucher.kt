/*
 * Runs one voucher activation round trip. The remote result decides the path: on success it
 * updates the expiry label, log and UI state and closes the dialog; on failure it only warns. The
 * apply button is re-enabled however the call ends.
 */
package net.soldaren.vpn.ui

import android.widget.Button
import android.widget.Toast
import net.soldaren.vpn.core.SyncManager

/**
 * Activates a voucher code with the billing service, updates the subscription
 * expiry display and reports the result to the user.
 */
suspend fun applyVoucher(
    activity: MainActivity,
    voucher: String,
    dialog: com.google.android.material.bottomsheet.BottomSheetDialog,
    btnApply: Button
) {
    try {
        val result = SyncManager.activateVoucherRemote(activity, voucher)
        if (result.success) {
            // An expiry of zero or below shows the plain "active" word instead of a date.
            val expiresStr = if (result.expiresAt > 0) {
                // expiresAt is multiplied by 1000, so it is read as epoch seconds; for example,
                // 86400 becomes 86,400,000 ms, one day after the epoch.
                java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault()).format(java.util.Date(result.expiresAt * 1000))
            } else "Активна"
            
            activity.tvExpiry.text = "Подписка: Активна (до $expiresStr)"
            Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show()
            activity.appendLog("[OK] ${result.message}")
            activity.updateUiState(activity.isVpnActive(), "")
            dialog.dismiss()
        } else {
            Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show()
            activity.appendLog("[WARN] ${result.message}")
        }
    } catch (e: Exception) {
        activity.appendLog("[ERR] Ошибка активации: ${e.message}")
        Toast.makeText(activity, "Ошибка соединения с биллингом", Toast.LENGTH_SHORT).show()
    } finally {
        // The finally block runs after success, a failed result and a thrown exception alike.
        btnApply.isEnabled = true
    }
}
