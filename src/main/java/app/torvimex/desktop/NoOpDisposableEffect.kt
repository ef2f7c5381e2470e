/*
 * Disposable effect result whose dispose does nothing, for effects without cleanup.
 */
package app.torvimex.desktop

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposableEffect : DisposableEffectResult {
    override fun dispose() {}
}
