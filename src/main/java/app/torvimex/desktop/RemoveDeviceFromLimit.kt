package app.torvimex.desktop

/** Revoke one device from the account; a failure is shown as a banner. */
internal suspend fun removeDeviceFromLimit(
    state: DeskState,
    device: SignedInDevice,
    auth: String,
) {
    // Success leaves state untouched; only a failure changes it, through the banner.
    runCatching { state.sessionStore.removeDevice(device.id, auth) }
        .onFailure { error -> state.banner = friendly(error) }
}
