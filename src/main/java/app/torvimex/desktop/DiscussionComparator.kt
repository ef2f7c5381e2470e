package app.torvimex.desktop

/** Orders discussion entries by their first component. */
internal class DiscussionComparator : Comparator<Triple<String, *, *>> {
    /**
     * compareValues orders nulls first; the other two components never affect the order.
     */
    override fun compare(a: Triple<String, *, *>, b: Triple<String, *, *>): Int =
        compareValues(a.first, b.first)
}
