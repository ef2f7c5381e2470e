package app.torvimex.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.awt.GraphicsEnvironment
import java.awt.Toolkit

import javax.swing.SwingUtilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * TorvimexDesktop — the shell around [DesktopRoot].
 *
 * This file only owns the OS-bound concerns:
 *
 *  - creating the native window (title, size, position),
 *  - handing the composable a function that opens the native file picker,
 *  - wiring OS **drag-and-drop** onto the DropTarget of the window's content panel,
 *  - filling the window background with the active theme colour.
 */
fun torvimexDesktop() = application {
    // Created once for the application and shared by the window, the picker, drag-and-drop and the
    // key handler.
    val state = rememberDeskState()

    // ── Size the window to the usable area of the screen ──────────────────
    //
    // `maximumWindowBounds` is the usable desktop area; it is converted to
    // dp using the screen DPI relative to 96 (never scaled below 1x), and
    // the window is placed at the top-left corner.
    val screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    // At 144 DPI the scale is 1.5, so a 1920 px wide usable area becomes a 1280 dp window.
    // Coercing to at least 1 stops a low-DPI screen from making the window larger than the screen.
    val screenScale = (Toolkit.getDefaultToolkit().screenResolution / 96f)
        .coerceAtLeast(1f)
    val windowState = rememberWindowState(
        position = WindowPosition.Absolute(0.dp, 0.dp),
        width = (screenBounds.width / screenScale).dp,
        height = (screenBounds.height / screenScale).dp,
    )

    // Remembered against the application scope, so the window gets the same close callback on
    // every recomposition.
    val onClose = remember(this) { ::exitApplication }

    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = "Torvimex",
    ) {
        // ── Appearance setting → window background ────────────────────────
        val dark = when (state.appearance) {
            "dark" -> true
            "light" -> false
            else -> isSystemInDarkTheme()
        }
        // Fill the AWT window background with the active theme colour;
        // re-runs whenever [dark] changes.
        DisposableEffect(dark) {
            // Only black or white are used, matching the resolved dark flag.
            window.background =
                if (dark) java.awt.Color.BLACK else java.awt.Color.WHITE
            // There is nothing to undo; the next run sets the background again.
            onDispose {}
        }

        // ── Keep the window within the usable screen area ─────────────────
        //
        // Compares the AWT window's actual size with the usable bounds and
        // shrinks the window state if it exceeds them. Runs once on first
        // composition.
        val density = LocalDensity.current
        // Keyed on Unit, so the check runs once while this window is in the composition.
        LaunchedEffect(Unit) {
            // Wait one frame so Compose is fully measured.
            withContext(Dispatchers.Default) { yield() }
            // The bounds are read again here rather than reusing screenBounds, so the check uses
            // the usable area as it is after the first frame.
            val usableBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
            val compW = window.width
            val compH = window.height
            // A positive value is how many pixels the window is wider than the usable area.
            val overW = compW - usableBounds.width
            // Only the top inset is added, so the title bar counts against the height. Width uses
            // the raw window width.
            val overH = (compH + window.insets.top) - usableBounds.height
            if (overW > 0 || overH > 0) {
                // Pixels divided by pixels-per-dp gives the width in dp; e.g. 2000 px at 1.25 px
                // per dp becomes 1600 dp. An axis that does not overflow keeps its current size.
                val adjW = if (overW > 0) (compW - overW).dp / with(density) { 1.dp.toPx() } else windowState.size.width
                // compH - overH is the usable height minus the title bar; e.g. 1040 px usable with
                // a 30 px inset gives 1010 px, or 808 dp at 1.25 px per dp.
                val adjH = if (overH > 0) (compH - overH).dp / with(density) { 1.dp.toPx() } else windowState.size.height
                windowState.size = androidx.compose.ui.unit.DpSize(adjW, adjH)
            }
        }

        // ── OS file drag-and-drop ─────────────────────────────────────────
        //
        // Install a DropTarget on the window's content panel (on the Swing
        // thread) so files dropped from the OS reach [state].
        placeWindowUntilScreenshot(windowState, this)

        DisposableEffect(window) {
            // The DropTarget is created on the Swing event thread, after the window is set up.
            // onDispose does not remove it.
            SwingUtilities.invokeLater {
                // AWT hands a drop to the deepest DropTarget, so this one replaces Compose's own on its panel.
                java.awt.dnd.DropTarget(window.contentPane.getComponent(0), FileDropListener(state))
            }
            // Nothing is cleaned up; the DropTarget stays on the panel.
            onDispose {}
        }

        // This restarts whenever state.session changes, and the previous run is cancelled.
        LaunchedEffect(state.session) {
            savedSessionEffect(state)
        }

        // Opens the native file picker for this window.
        val onAttach = { pickFiles(window, state) }

        // Window-wide keyboard handling before the content sees the event.
        val rootModifier = Modifier.onPreviewKeyEvent { event ->
            KeyShortcutHandler(state, this, this@application)(event)
        }

        // The same exitApplication as the close button, so quitting from the content ends the
        // whole application.
        DesktopRoot(state, onAttach, ::exitApplication, rootModifier)
    }
}
