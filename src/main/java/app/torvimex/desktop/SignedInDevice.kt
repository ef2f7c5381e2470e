/*
 * Describes one signed-in device; kotlinx.serialization can encode and decode it, and lastSeenAt
 * stays plain text.
 */
package app.torvimex.desktop

import kotlinx.serialization.Serializable

@Serializable
data class SignedInDevice(
    val id: String,
    val name: String,
    val platform: String,
    val lastSeenAt: String,
    val isCurrent: Boolean,
)
