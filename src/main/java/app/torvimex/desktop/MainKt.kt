package app.torvimex.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import javax.swing.JFileChooser

// Opens a multi-select file chooser and imports the chosen files.
internal fun pickFiles(window: java.awt.Window?, state: DeskState) {
    // Multi-select is needed because importFiles takes a list.
    val chooser = JFileChooser().apply { isMultiSelectionEnabled = true }
    // Cancel or close leaves the state untouched.
    if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
        state.importFiles(chooser.selectedFiles.toList())
    }
}

fun main() {
    // Runs before the window opens, so everything after it has these in place.
    Device.installStamp()
    installL10n()
    application {
        val title = "${getString(Res.string.torvimex)} — ${getString(Res.string.window_title_library)}"
        val windowState = rememberWindowState(width = 1500.dp, height = 940.dp)
        val flash = rememberFlashState()
        // Remembered so recomposition does not build a fresh state and scope each time.
        val state = remember {
            DeskState(
                windowState = windowState,
                applyIcon = ::applyLinuxWindowIcon,
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
                flash = flash,
            )
        }
        // Called on every composition of this block, not just once.
        state.bootstrap()
        Window(
            onCloseRequest = state::shutdown,
            state = windowState,
            title = title,
        ) {
            // Releases the state when the window leaves composition, separate from the close
            // request.
            DisposableEffect(state) { onDispose(state::dispose) }
            applyLinuxWindowIcon()

            WindowDropTarget(state::importFiles)
            BookMenuListener(state)

            val palette = rememberModePalette(state.theme)
            val winDark = Color.fromRGB(248, 247, 242, palette)
            val winBorder = Color.fromRGB(224, 220, 205, palette)

            DeskWindowChrome(
                state = state,
                dark = winDark,
                borderTint = winBorder,
                menuAnchor = BookMenuAnchor(
                    specs = { activeBook(state)?.let { bookActions(it, state) } ?: emptyList() },
                    showMenu = state.tab != DeskTab.Cloud && activeBook(state) != null,
                ),
                content = {
                    Box(Modifier.fillMaxSize()) {
                        DeskContent(state)
                        // The Reader tab never gets the scrim or the overlay host.
                        if (state.overlay != null && state.tab != DeskTab.Reader) {
                            TopScrim(dark = winDark)
                            // Tapping outside the overlay closes it.
                            Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { state.closeOverlay() } })
                            DeskOverlayHost(state, winDark, winBorder)
                        }
                        // Composed last so the error report sits above the content and overlay.
                        reportExportError(state)
                    }
                },
            )
        }
    }
}
