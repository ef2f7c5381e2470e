package app.torvimex.desktop

import java.io.File

/**
 * Intake loop: import each dropped/chosen file in turn. A file whose extension is not allowed is
 * named in the banner and skipped before parsing; an import failure puts a friendly reason in the banner.
 */
internal suspend fun importFilesLoop(files: List<File>, allowed: Set<String>, state: DeskState) {
    for (file in files) {
        // The extension is lowercased, so entries in allowed must be lowercase to match.
        if (file.extension.lowercase() !in allowed) {
            state.banner = file.name
            continue
        }
        state.busy = file.name
        // Catching here keeps one failed import from stopping the remaining files.
        runCatching { state.library.importFile(file, onStage = { st -> state.busy = "${file.name} · ${stageLabel(st)}" }) }
            .onFailure { state.banner = friendly(it) }
        // Refresh the shelf after each file, whether or not its import succeeded.
        state.books = state.library.shelf()
    }
    state.busy = null
}
