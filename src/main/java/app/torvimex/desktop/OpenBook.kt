package app.torvimex.desktop

import app.torvimex.android.core.library.BookContent
import java.io.File

/** An opened book with its content and, if available, its original file. */
data class OpenBook(
    val id: String,
    val title: String,
    val format: String,
    val content: BookContent,
    val original: File?,
)
