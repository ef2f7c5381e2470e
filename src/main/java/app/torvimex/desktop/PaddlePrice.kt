package app.torvimex.desktop

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Wire shape of a Paddle price. Every field is optional on the wire; missing
 * strings decode as empty and a missing [amountMinor] as null.
 */
@Serializable
data class PaddlePrice(
    val formatted: String = "",
    val amountMinor: JsonElement? = null,
    val currency: String = "",
)
