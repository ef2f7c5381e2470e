/*
 * Maps key presses to desk actions and returns true when a key is consumed, so the caller can stop
 * further handling. Plain keys cover paging and closing find, while Ctrl or Meta combinations
 * cover opening files, exit, search, discussion, closing the book, zoom and settings.
 */
package app.torvimex.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope

// Root-level shortcut handler. Acts only on KeyDown. Without Ctrl/Meta,
// PgUp/PgDn turn pages and Escape closes find-in-book; with Ctrl/Meta the
// application commands below apply.
internal class KeyShortcutHandler(
    private val state: DeskState,
    private val frameScope: FrameWindowScope,
    private val application: ApplicationScope
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) return false
        // Meta counts as Ctrl, so the same shortcuts work with the macOS Command key.
        val ctrl = keyEvent.isCtrlPressed || keyEvent.isMetaPressed
        val k = keyEvent.key
        if (!ctrl) {
            return when (k) {
                Key.PageUp -> { state.turn(-1); true }
                Key.PageDown -> { state.turn(1); true }
                // Escape is consumed only when it actually closes find; otherwise it passes on.
                Key.Escape -> if (state.findOpen) { state.findOpen = false; true } else false
                else -> false
            }
        }
        return when (k) {
            Key.O -> { pickFiles(frameScope.window, state); true }
            Key.Q -> { application.exitApplication(); true }
            Key.F -> {
                // Ctrl+F opens find-in-book when a book is open and no overlay
                // is shown; searchFocus is bumped either way.
                if (state.opened != null && state.overlay == null) state.findOpen = true
                state.searchFocus++
                true
            }
            // Shift flips the flag passed to findInBook: Ctrl+G passes true and Ctrl+Shift+G
            // passes false.
            Key.G -> { state.findInBook(!keyEvent.isShiftPressed); true }
            Key.L -> { state.discussOpen = true; state.focusDiscuss++; true }
            Key.LeftBracket -> { state.closeBook(); true }
            Key.Zero -> { state.resetZoom(); true }
            // Equals is accepted too, since Plus needs Shift on many layouts; each press changes
            // zoom by 0.1.
            Key.Plus, Key.Equals -> { state.zoom(.1f); true }
            Key.Minus -> { state.zoom(-.1f); true }
            // Toggles settings: open settings closes, and any other overlay is replaced by
            // settings.
            Key.Comma -> { state.overlay = if (state.overlay == "settings") null else "settings"; true }
            else -> false
        }
    }
}
