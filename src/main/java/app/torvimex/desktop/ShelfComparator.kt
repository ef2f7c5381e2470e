package app.torvimex.desktop

import java.util.Locale

/** Orders shelf books by title, ignoring case. */
internal class ShelfComparator : Comparator<ShelfBook> {
    /**
     * Locale.ROOT keeps case folding the same whatever the default locale.
     */
    override fun compare(a: ShelfBook, b: ShelfBook): Int =
        compareValues(a.title.lowercase(Locale.ROOT), b.title.lowercase(Locale.ROOT))
}
