package app.torvimex.desktop

import kotlinx.serialization.Serializable

/**
 * Wire shape of a Paddle price set: required [monthly] and [yearly] prices plus
 * optional per-tier prices.
 */
@Serializable
data class PaddlePrices(
    val monthly: PaddlePrice,
    val yearly: PaddlePrice,
    /** Per-tier prices by key; null when absent. */
    val tiers: Map<String, TierPrices>? = null,
)
