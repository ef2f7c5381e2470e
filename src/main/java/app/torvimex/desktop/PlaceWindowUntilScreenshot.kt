package app.torvimex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.GraphicsEnvironment
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay

// On Windows, re-applies the full work-area bounds to the window every 400 ms:
// eight times on a normal launch, and for as long as the screenshot tour is
// armed and not yet finished. [FrameWindowScope] supplies the AWT frame.
@Composable
internal fun placeWindowUntilScreenshot(windowState: WindowState, frameScope: FrameWindowScope) {
    val density = LocalDensity.current
    LaunchedEffect(Unit) {
        if (!isWindows()) return@LaunchedEffect  // placement workaround is Windows-only
        var ticks = 0
        while (true) {
            val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
            windowState.placement = WindowPlacement.Floating
            windowState.position = WindowPosition(0.dp, 0.dp)
            // Converts AWT pixel bounds to dp with the current density, so a 1920-pixel work area
            // at density 1.5 becomes 1280 dp.
            windowState.size = DpSize(with(density) { bounds.width.toDp() }, with(density) { bounds.height.toDp() })
            // AWT frame state must be changed on the event dispatch thread; this forces the frame
            // itself out of maximized state and onto the work area.
            SwingUtilities.invokeLater {
                val win = frameScope.window
                win.extendedState = java.awt.Frame.NORMAL
                win.bounds = bounds
            }
            ticks++
            if ((!ShotTour.armed || ShotTour.finished) && ticks >= 8) return@LaunchedEffect
            delay(400L)
        }
    }
}
