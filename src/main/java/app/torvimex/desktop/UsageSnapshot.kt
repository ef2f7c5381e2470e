/*
 * Serializable usage record; every field has a default, so input missing any key still decodes.
 */
package app.torvimex.desktop

import kotlinx.serialization.Serializable

@Serializable
data class UsageSnapshot(
    val percentRemaining: Int = 0,
    val plan: String = "free",
    val expiresAt: String? = null,
    val activeProviders: List<String>? = null,
)
