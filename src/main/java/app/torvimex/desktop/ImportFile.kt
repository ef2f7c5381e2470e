package app.torvimex.desktop

import java.io.File

/** Per-file callback that does nothing. */
private class ImportFile {
    /**
     * Accepts any file and returns at once with no effect.
     */
    suspend operator fun invoke(f: File) {
    }
}
