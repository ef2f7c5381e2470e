/*
 * Serializable record pairing a version name and code with a URL.
 */
package app.torvimex.desktop

import kotlinx.serialization.Serializable

/**
 * Defaulted notes and minVersionCode may be absent from decoded input.
 */
@Serializable
data class WindowsUpdate(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val notes: String = "",
    val minVersionCode: Int? = null,
)
