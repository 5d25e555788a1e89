/*
 * Builds an Aaio.so payment link for a subscription plan, putting the merchant id, the ruble
 * price, RUB as currency, the order id and a percent-encoded plan title into the query string.
 */
package net.soldaren.vpn.billing

import android.net.Uri

class AaioProvider(
    private val merchantId: String = "",
    override val isEnabled: Boolean = true
) : PaymentProvider {
    override val id = "aaio"
    override val name = "Aaio.so (Резервный)"
    override val description = "Приём карт РФ с автовыводом в Monero"

    override fun createPaymentUrl(orderId: String, plan: SubscriptionPlan, deviceId: String): String {
        val desc = Uri.encode("Noodle VPN: ${plan.title}")
        // priceRub is a Double, so a price of 250.0 appears in the link as amount=250.0.
        return "https://aaio.so/merchant/pay?merchant_id=$merchantId&amount=${plan.priceRub}&currency=RUB&order_id=$orderId&desc=$desc"
    }
}
