/*
 * Builds a CrystalPay checkout link whose encoded description holds the plan title and a short
 * device id tag.
 */
package net.soldaren.vpn.billing

import android.net.Uri

class CrystalPayProvider(
    private val cashierLogin: String = "noodle_vpn", // Дефолтный логин
    override val isEnabled: Boolean = true
) : PaymentProvider {
    override val id = "crystalpay"
    override val name = "Банковская карта РФ / СБП"
    override val description = "МИР, Visa, Mastercard, СБП"

    override fun createPaymentUrl(orderId: String, plan: SubscriptionPlan, deviceId: String): String {
        // take(8) keeps the first eight characters of the device id, or the whole id if it is
        // shorter, and never throws.
        val desc = Uri.encode("Noodle VPN: ${plan.title} [${deviceId.take(8)}]")
        return "https://pay.crystalpay.io/test/?order_id=$orderId&amount=${plan.priceRub}&desc=$desc"
    }
}
