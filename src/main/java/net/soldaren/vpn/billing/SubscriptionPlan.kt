/*
 * A subscription tier with a length in days and a ruble price; ALL_PLANS lists the three preset
 * tiers from shortest to longest.
 */
package net.soldaren.vpn.billing

data class SubscriptionPlan(
    val id: String,
    val title: String,
    val days: Int,
    val priceRub: Double
) {
    companion object {
        val PLAN_1_MONTH = SubscriptionPlan("plan_1m", "1 месяц", 30, 250.0)
        /**
         * 690.0 for 90 days is 60 rubles less than three one-month plans at 250.0 each.
         */
        val PLAN_3_MONTHS = SubscriptionPlan("plan_3m", "3 месяца", 90, 690.0)
        val PLAN_1_YEAR = SubscriptionPlan("plan_1y", "1 год (VIP)", 365, 1990.0)

        val ALL_PLANS = listOf(PLAN_1_MONTH, PLAN_3_MONTHS, PLAN_1_YEAR)
    }
}
