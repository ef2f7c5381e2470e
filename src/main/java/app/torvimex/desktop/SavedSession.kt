/*
 * Serializable session record of user id, token and optional email.
 */
package app.torvimex.desktop

import kotlinx.serialization.Serializable

@Serializable
data class SavedSession(
    val userId: String,
    val token: String,
    val email: String? = null,
)
