package app.torvimex.desktop

import kotlinx.coroutines.CancellationException

/** Revoke one device from the account; a failure is shown as a banner, a cancellation propagates. */
internal suspend fun removeDeviceFromLimit(
    state: DeskState,
    device: SignedInDevice,
    auth: String,
) {
    // Success leaves state untouched; only a failure changes it, through the banner.
    runCatching { state.sessionStore.removeDevice(device.id, auth) }
        .onFailure { error ->
            if (error is CancellationException) throw error
            state.banner = friendly(error)
        }
}
