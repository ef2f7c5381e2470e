/*
 * File-private no-argument function object that exits the application through the given scope.
 */
package app.torvimex.desktop

import androidx.compose.ui.window.ApplicationScope

private class ExitApplicationHandler(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
