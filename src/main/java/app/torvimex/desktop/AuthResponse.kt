/*
 * Holds a serializable user id and token, plus an optional signed-in flag that may be absent.
 */
package app.torvimex.desktop

import kotlinx.serialization.Serializable

@Serializable data class AuthResponse(val userId: String, val token: String, val signedIn: Boolean? = null)
