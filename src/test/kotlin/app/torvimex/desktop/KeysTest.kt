/*
 * Checks the reader's keyboard shortcuts by feeding synthetic key-down events to a signed-in state
 * holding a 30-paragraph book. The press helper supplies a frame scope with no window and an
 * application scope whose exit only sets a flag, so quitting can be observed without closing
 * anything. The tests cover find forward and back with wrap-round, zoom with its saved preference,
 * and the discussion, settings, close and quit keys.
 */
package app.torvimex.desktop

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The window's shortcuts, sent through KeyShortcutHandler as the window sends them. */
class KeysTest {
    /**
     * Set only by the fake application scope when the handler calls exitApplication; the quit test
     * reads it.
     */
    private var exited = false

    @OptIn(InternalComposeUiApi::class)
    private fun DeskState.press(key: Key, ctrl: Boolean = true, shift: Boolean = false): Boolean {
        val frame = object : FrameWindowScope {
            // Any shortcut that reaches for the window would throw here, so the passing tests show
            // that these keys work without it.
            override val window: ComposeWindow get() = error("no window in tests")
        }
        val app = object : ApplicationScope {
            override fun exitApplication() { exited = true }
        }
        return KeyShortcutHandler(this, frame, app)(KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl, isShiftPressed = shift))
    }

    /** A book of 30 paragraphs with "albatross" in the 4th and the 21st. */
    private fun openSeaBook(): DeskState {
        val state = TestCloud.signedIn()
        val text = (1..30).joinToString("\n\n") { p ->
            (if (p == 4 || p == 21) "An albatross followed. " else "") + "Paragraph $p of the crossing. " + "Waves ran on. ".repeat(24)
        }
        state.openAndWait(state.importAndWait(File(TestCloud.dir, "Crossing.txt").apply { writeText(text) }))
        return state
    }

    /**
     * Takes the nth unit (counting from 0) whose text contains word and gives the index of the
     * page whose range holds it. In the sea book, nth 0 is the unit with paragraph 4 and nth 1 the
     * unit with paragraph 21.
     */
    private fun DeskState.pageHolding(word: String, nth: Int): Int {
        val index = opened!!.content.units.withIndex().filter { it.value.text.contains(word) }[nth].index
        return pages.indexOfFirst { index in it }
    }

    @Test
    fun findGoesForwardAndBackWrapsAndSaysNoMatches() {
        val state = openSeaBook()
        assertTrue(state.press(Key.F))
        assertTrue(state.findOpen)
        state.search = "albatross"
        // Starting on the last page, Ctrl+G has to wrap round to the first match. Ctrl+Shift+G
        // from that page has to wrap backwards to the second match.
        state.showLastPage()
        state.press(Key.G)
        assertEquals(state.pageHolding("albatross", 0), state.pageIndex)
        state.press(Key.G, shift = true)
        assertEquals(state.pageHolding("albatross", 1), state.pageIndex)
        assertTrue(state.press(Key.Escape, ctrl = false))
        assertFalse(state.findOpen)
        // A word found nowhere must set the banner to "No matches".
        state.search = "kraken"
        state.press(Key.G)
        assertEquals("No matches", state.banner)
    }

    private fun DeskState.showLastPage() {
        // pages.size presses are more than enough to reach the end from any page, so the assertion
        // also checks that paging stops at the last page instead of running past it.
        repeat(pages.size) { press(Key.PageDown, ctrl = false) }
        assertEquals(pages.lastIndex, pageIndex)
    }

    @Test
    fun zoomRepaginatesOnTheSamePassageAndIsRemembered() {
        val state = openSeaBook()
        // Two pages in, the anchored passage is no longer the opening unit, so the zoom check
        // tests that repagination follows the anchor rather than the start of the book.
        state.press(Key.PageDown, ctrl = false); state.press(Key.PageDown, ctrl = false)
        val passage = state.opened!!.content.units.indexOfFirst { it.uid == state.anchorUid }
        val before = state.pages.size
        // Ctrl+= raises the font scale. Bigger text lowers the page budget, so there are more
        // pages, and the scale is saved as the preference "1.1". Ctrl+0 must then return the scale
        // to 1 and the page count to what it was.
        state.press(Key.Equals)
        assertTrue(state.pages.size > before)
        assertTrue(passage in state.pages[state.pageIndex])
        assertEquals("1.1", Prefs.get("fontScale"))
        state.press(Key.Zero)
        assertEquals(1f, state.fontScale)
        assertEquals(before, state.pages.size)
    }

    @Test
    fun discussSettingsCloseAndQuitKeys() {
        val state = openSeaBook()
        // The panel starts closed, so Ctrl+L must both open it and raise focusDiscuss by exactly
        // one.
        state.discussOpen = false
        val focus = state.focusDiscuss
        state.press(Key.L)
        assertTrue(state.discussOpen && state.focusDiscuss == focus + 1)
        // Ctrl+, toggles: the first press shows settings and the second clears the overlay. Ctrl+[
        // then closes the book, and Ctrl+Q must reach exitApplication.
        state.press(Key.Comma)
        assertEquals("settings", state.overlay)
        state.press(Key.Comma)
        assertNull(state.overlay)
        state.press(Key.LeftBracket)
        assertNull(state.opened)
        state.press(Key.Q)
        assertTrue(exited)
    }
}
