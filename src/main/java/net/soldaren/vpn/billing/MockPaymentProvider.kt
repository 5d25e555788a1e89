/*
 * Sandbox provider, always enabled, whose demo link carries only the order id and the ruble price;
 * the registry also falls back to it.
 */
package net.soldaren.vpn.billing

class MockPaymentProvider : PaymentProvider {
    override val id = "mock"
    override val name = "Тестовая оплата (Sandbox)"
    override val description = "Эмуляция успешной оплаты"
    override val isEnabled = true

    override fun createPaymentUrl(orderId: String, plan: SubscriptionPlan, deviceId: String): String {
        return "https://demo.payments.example/pay?order_id=$orderId&amount=${plan.priceRub}"
    }
}
