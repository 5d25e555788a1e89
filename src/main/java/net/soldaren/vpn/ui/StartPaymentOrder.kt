/*
 * Turns a chosen plan into a payment page. The plan id goes to the billing call, and the returned
 * string is either a URL to open in a browser or an error text to show and log.
 */
package net.soldaren.vpn.ui

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.Toast
import net.soldaren.vpn.billing.SubscriptionPlan
import net.soldaren.vpn.core.SyncManager

/**
 * Creates a payment order at the billing service and opens the returned
 * payment URL in an external browser.
 */
suspend fun startPaymentOrder(
    activity: MainActivity,
    selectedPlan: SubscriptionPlan,
    btnPay: Button,
    dialog: com.google.android.material.bottomsheet.BottomSheetDialog
) {
    val (success, url) = SyncManager.createPaymentOrder(activity, selectedPlan.id)
    
    // The pay button is restored before branching, so it is usable again whether or not the order
    // succeeded.
    btnPay.isEnabled = true
    btnPay.text = "Оплатить"

    // Both the success flag and an http prefix are required. When these fail, the second value is
    // treated as the error text.
    if (success && url.startsWith("http")) {
        // Success! Open external browser
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(browserIntent)
            activity.appendLog("[PAY] Открыт платёжный шлюз: $url")
            dialog.dismiss()
        } catch (e: Exception) {
            Toast.makeText(activity, "Не удалось открыть браузер: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    } else {
        Toast.makeText(activity, "Ошибка кассы: $url", Toast.LENGTH_SHORT).show()
        activity.appendLog("[ERR] Ошибка создания счёта кассы: $url")
    }
}
