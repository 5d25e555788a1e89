package net.soldaren.vpn.billing

interface PaymentProvider {
    /**
     * This is the registry key: registering another provider with the same id replaces the earlier
     * one.
     */
    val id: String
    val name: String
    val description: String
    val isEnabled: Boolean

    /**
     * Создаёт платежную ссылку для конкретного тарифа и устройства.
     * @param orderId ID заказа
     * @param plan План подписки
     * @param deviceId ID устройства
     * @return URL для оплаты
     */
    fun createPaymentUrl(orderId: String, plan: SubscriptionPlan, deviceId: String): String
}
