package app.torvimex.desktop

import kotlinx.coroutines.CancellationException

/** Finish the interrupted sign-in or registration after the device limit page. Whether it was a
 *  sign-in or a registration comes from [DeskState.pendingSignup]. */
internal suspend fun continueDeviceLogin(state: DeskState, auth: String) {
    // Both the store call and afterLogin run inside runCatching, so a failure in either reaches
    // the handler below, and a throwing store call leaves deviceLimit set.
    runCatching {
        state.sessionStore.continueDeviceLogin(auth, state.pendingEmail, state.pendingSignup)
        state.deviceLimit = null
        state.afterLogin()
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // Still at the limit: show the limit page again instead of a banner.
        if (error is DeviceLimitException) state.deviceLimit = error.state else state.banner = friendly(error)
    }
}
