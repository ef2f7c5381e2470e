package app.torvimex.desktop

import kotlinx.serialization.Serializable

/**
 * A url answer (checkout, direct download); the url key is required.
 */
@Serializable
internal data class UrlResponse(val url: String)
