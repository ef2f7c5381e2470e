package app.torvimex.desktop

import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.io.File

// Imports files dropped onto the window; a failed drop shows its message in the banner.
class FileDropListener(private val state: DeskState) : DropTargetAdapter() {
    /**
     * Accepts as a copy so the dropped files stay where they are.
     */
    override fun drop(event: DropTargetDropEvent) {
        try {
            event.acceptDrop(DnDConstants.ACTION_COPY)
            @Suppress("UNCHECKED_CAST")
            val files = event.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
            state.importFiles(files)
            event.dropComplete(true)
        } catch (e: Exception) { event.dropComplete(false); state.banner = e.message }
    }
}
