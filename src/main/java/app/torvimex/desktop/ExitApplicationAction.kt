/*
 * Wraps the application scope's exit call as a no-argument function object.
 */
package app.torvimex.desktop

import androidx.compose.ui.window.ApplicationScope

internal class ExitApplicationAction(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() = receiver.exitApplication()
}
