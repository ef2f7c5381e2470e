/*
 * Holds one book's shelf data; progress defaults to 0.0 and coverPath to null when not given.
 */
package app.torvimex.desktop

data class ShelfBook(
    val id: String,
    val title: String,
    val author: String,
    val format: String,
    val digestReady: Boolean,
    val progress: Double = 0.0,
    val coverPath: String? = null,
)
