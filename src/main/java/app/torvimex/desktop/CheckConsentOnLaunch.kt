/*
 * Decides at launch whether to show consent or to go straight into the library.
 */
package app.torvimex.desktop

import kotlinx.coroutines.CancellationException

internal suspend fun checkConsentOnLaunch(state: DeskState) {
    if (ShotTour.armed) return
    if (state.session == null) return
    // A failed lookup counts as no consent needed, but cancellation is rethrown so the coroutine
    // still stops.
    state.needsConsent = runCatching { state.sessionStore.needsConsent() }
        .onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
    if (!state.needsConsent) state.enterLibrary()
}
