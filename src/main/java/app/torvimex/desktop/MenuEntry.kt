/*
 * File-private record pairing a label and click callback with an enabled flag that defaults to
 * true.
 */
package app.torvimex.desktop

private data class MenuEntry(
    val label: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
