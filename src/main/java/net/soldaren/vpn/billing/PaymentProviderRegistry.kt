/*
 * Process-wide singleton that maps provider ids to providers, registers three of them on first
 * access, and picks the one that checkout uses.
 */
package net.soldaren.vpn.billing

object PaymentProviderRegistry {
    private val providers = mutableMapOf<String, PaymentProvider>()
    private var defaultProviderId = "crystalpay"

    init {
        // Регистрируем все провайдеры
        registerProvider(CrystalPayProvider())
        registerProvider(AaioProvider())
        registerProvider(MockPaymentProvider())
    }

    fun registerProvider(provider: PaymentProvider) {
        // Registering a second provider with the same id replaces the first one.
        providers[provider.id] = provider
    }

    fun getProvider(id: String): PaymentProvider? = providers[id]

    fun getAllProviders(): List<PaymentProvider> = providers.values.filter { it.isEnabled }

    fun getActiveProvider(): PaymentProvider {
        // If the default id is missing, this takes the first provider in insertion order and then
        // a new MockPaymentProvider; it does not check isEnabled.
        return providers[defaultProviderId] ?: providers.values.firstOrNull() ?: MockPaymentProvider()
    }

    fun setDefaultProvider(id: String) {
        // Unknown ids are ignored, so the previous default stays.
        if (providers.containsKey(id)) {
            defaultProviderId = id
        }
    }
}
