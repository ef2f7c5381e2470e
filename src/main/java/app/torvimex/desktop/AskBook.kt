/*
 * Streams an answer about an open book from the discussion service and answers the service's
 * search requests from the book's own text. askBook sends one request, passes tokens to onToken on
 * the main dispatcher and throws on an error event. chapterText builds the optional chapter
 * context for that request.
 */
package app.torvimex.desktop

import app.torvimex.android.core.L10n
import app.torvimex.android.core.discuss.DiscussAnchor
import app.torvimex.android.core.discuss.DiscussClient
import app.torvimex.android.core.discuss.DiscussEvent
import app.torvimex.android.core.discuss.DiscussHistoryTurn
import app.torvimex.android.core.discuss.DiscussRequest
import app.torvimex.android.core.discuss.DiscussToolQueryResult
import app.torvimex.android.core.discuss.LocalBookSearch
import app.torvimex.android.core.library.BookContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun askBook(
    token: String?,
    book: OpenBook,
    question: String,
    anchor: DiscussAnchor,
    chapterText: String?,
    history: List<DiscussHistoryTurn>,
    onToken: (String) -> Unit,
) {
    val client = DiscussClient { token }
    val request = DiscussRequest(
        bookId = book.id,
        anchor = anchor,
        message = question,
        language = L10n.apiLanguage(),
        history = history.takeLast(8),
        chapterText = chapterText,
        useBookTools = true,
        useWeb = true,
        bookTitle = book.title,
    )
    // coroutineScope keeps askBook suspended until every launched search has finished, and a
    // failing search cancels the whole stream.
    coroutineScope {
        client.stream(request).collect { event ->
            when (event) {
                is DiscussEvent.Token -> withContext(Dispatchers.Main) { onToken(event.text) }
                is DiscussEvent.Error -> withContext(Dispatchers.Main) { error(event.message) }
                // Answer the server's search request with hits from the local book text.
                is DiscussEvent.Tool -> launch(Dispatchers.Default) {
                    // A list of queries is used before the single query; with neither, no searches
                    // run and an empty text is sent.
                    val results = (event.request.queries ?: listOfNotNull(event.request.query)).map { q ->
                        val hits = LocalBookSearch.retrieveUnitHits(book.content.units, q, null, 8)
                        // Each hit becomes one line, "[uid] snippet"; a query with no hits sends a
                        // placeholder, so its text is never blank.
                        val text = hits.joinToString("\n") { "[${it.uid}] ${it.snippet}" }.ifBlank { "(no hits)" }
                        DiscussToolQueryResult(q, text, hits.size)
                    }
                    client.sendToolResult(event.request.callId, results.joinToString("\n\n") { it.result }, results, false)
                }
                is DiscussEvent.Meta, is DiscussEvent.Progress -> Unit
            }
        }
    }
}

fun chapterText(content: BookContent, chapterId: String?): String? {
    val units = if (chapterId == null) content.units else content.units.filter { it.chapterId == chapterId }
    // Text is cut to 12,000 characters, and null is returned when the chosen units give only blank
    // text, so an unknown chapter id yields null.
    return units.joinToString("\n") { it.text }.take(12_000).ifBlank { null }
}
