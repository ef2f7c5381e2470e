package app.torvimex.desktop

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
        state.banner = friendly(it)
    }
}
