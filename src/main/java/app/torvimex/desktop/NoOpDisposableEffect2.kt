/*
 * Another effect result with an empty dispose, for effects needing no cleanup.
 */
package app.torvimex.desktop

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposableEffect2 : DisposableEffectResult {
    override fun dispose() {}
}
