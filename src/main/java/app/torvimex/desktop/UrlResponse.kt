package app.torvimex.desktop

import kotlinx.serialization.Serializable

/**
 * File-private, so only this file can use it; the url key is required.
 */
@Serializable
internal data class UrlResponse(val url: String)
