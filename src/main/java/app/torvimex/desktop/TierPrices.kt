/*
 * Holds a monthly and a yearly PaddlePrice, serializable with kotlinx.serialization.
 */
package app.torvimex.desktop

import kotlinx.serialization.Serializable

@Serializable
data class TierPrices(
    val monthly: PaddlePrice,
    val yearly: PaddlePrice,
)
