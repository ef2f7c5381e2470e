package app.torvimex.desktop

import kotlinx.serialization.Serializable

/**
 * Null defaults let a record lacking either version key still decode.
 */
@Serializable
internal data class ConsentRecord(
    val termsVersion: String? = null,
    val aiVersion: String? = null,
)
