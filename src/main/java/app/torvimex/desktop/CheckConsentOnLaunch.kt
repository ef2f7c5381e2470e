package app.torvimex.desktop

/**
 * Skipped during the screenshot tour and when there is no session.
 */
internal suspend fun checkConsentOnLaunch(state: DeskState) {
    if (ShotTour.armed) return
    if (state.session == null) return
    // A failing consent check counts as no consent needed.
    state.needsConsent = runCatching { state.sessionStore.needsConsent() }.getOrDefault(false)
    if (!state.needsConsent) state.enterLibrary()
}
