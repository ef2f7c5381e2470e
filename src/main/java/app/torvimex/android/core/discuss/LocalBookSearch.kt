package app.torvimex.android.core.discuss

import app.torvimex.android.core.library.Unit

/** One unit that matched a query, with the part of its text around the first match. */
data class UnitHit(val uid: String?, val snippet: String, val score: Int)

/** Searches a book's own units, so the server's tool calls are answered from the local text. */
object LocalBookSearch {
    private val word = Regex("[\\p{L}\\p{N}]+")

    /**
     * The units that best match the query's words, best first, at most [limit]: first those that
     * hold more of the words, then those where they occur more often. With [chapterId] only that
     * chapter is searched.
     */
    fun retrieveUnitHits(units: List<Unit>, query: String, chapterId: String?, limit: Int): List<UnitHit> {
        // Words of one character are dropped, so a query made only of such words, or of
        // punctuation, finds nothing.
        val words = word.findAll(query.lowercase()).map { it.value }.filter { it.length > 1 }.toSet()
        if (words.isEmpty()) return emptyList()
        // sortedByDescending is stable, so units with equal scores keep their reading order.
        return units.asSequence()
            .filter { chapterId == null || it.chapterId == chapterId }
            .mapNotNull { unit ->
                val text = unit.text.lowercase()
                // Matches are counted as substrings, so "cat" also counts inside "catalog".
                val counts = words.map { w -> Regex(Regex.escape(w)).findAll(text).count() }
                val held = counts.count { it > 0 }
                // Breadth outranks frequency. A unit with two words once each scores 202, above
                // one with a single word 99 times (199).
                if (held == 0) null else unit to held * 100 + counts.sum()
            }
            .sortedByDescending { it.second }
            .take(limit)
            .map { (unit, score) -> UnitHit(unit.uid, snippet(unit.text, words), score) }
            .toList()
    }

    private fun snippet(text: String, words: Set<String>): String {
        // With no match the snippet starts at the text's beginning.
        val at = words.map { text.indexOf(it, ignoreCase = true) }.filter { it >= 0 }.minOrNull() ?: 0
        // The snippet is 240 characters from 80 before the earliest match: a match at 500 gives
        // 420 until 660.
        val start = (at - 80).coerceAtLeast(0)
        return text.substring(start, (start + 240).coerceAtMost(text.length)).replace('\n', ' ').trim()
    }
}
