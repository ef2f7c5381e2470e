package app.torvimex.desktop

import kotlinx.coroutines.CancellationException

/** Record the collection consent, then open the library; a failure is shown as a banner. */
internal suspend fun acceptConsent(state: DeskState) {
    runCatching {
        state.sessionStore.acceptConsent()
    }.onSuccess {
        // Cleared only after the store call succeeds; an exception from enterLibrary escapes
        // rather than becoming a banner.
        state.needsConsent = false
        state.enterLibrary()
    }.onFailure {
        if (it is CancellationException) throw it
        state.banner = friendly(it)
    }
}
