/*
 * Describes a device-limit state carried by DeviceLimitException; the device list, token and
 * removal count may be absent.
 */
package app.torvimex.desktop

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from serialized input and take their defaults.
 */
@Serializable
data class DeviceLimitState(
    val reason: String,
    val limit: Int,
    val plan: String,
    val devices: List<SignedInDevice> = emptyList(),
    val pendingToken: String? = null,
    val mustRemove: Int? = null,
)
