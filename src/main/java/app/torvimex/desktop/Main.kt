package app.torvimex.desktop

import javax.swing.JFileChooser

// Opens a multi-select file chooser and imports the chosen files.
internal fun pickFiles(window: java.awt.Window?, state: DeskState) {
    // Multi-select is needed because importFiles takes a list.
    val chooser = JFileChooser().apply { isMultiSelectionEnabled = true }
    // Cancel or close leaves the state untouched.
    if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
        // All chosen files go to the state in one call.
        state.importFiles(chooser.selectedFiles.toList())
    }
}

/**
 * The stamp and localisation are installed before torvimexDesktop builds the window.
 */
fun main() {
    // Runs before the window opens, so everything after it has these in place.
    Device.installStamp()
    installL10n()
    torvimexDesktop()
}
