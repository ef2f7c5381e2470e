package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

/** Where in the book a question is asked: passage uids for text, pages for a PDF. */
@Serializable
data class DiscussAnchor(
    val passageUid: List<String> = emptyList(),
    val page: Int? = null,
    val pageIndices: List<Int> = emptyList(),
)

@Serializable
data class DiscussHistoryTurn(val role: String, val text: String)

/**
 * The body of POST /api/discuss. With encodeDefaults, every field is written, defaults included.
 */
@Serializable
data class DiscussRequest(
    val bookId: String,
    val anchor: DiscussAnchor,
    val message: String,
    val language: String,
    val history: List<DiscussHistoryTurn> = emptyList(),
    val chapterText: String? = null,
    val useBookTools: Boolean = true,
    val useWeb: Boolean = false,
    val bookTitle: String? = null,
)

/** The server's request to search the book: one query, or several. */
@Serializable
data class DiscussToolRequest(val callId: String, val query: String? = null, val queries: List<String>? = null)

/** The answer to one query of a tool request: the hits as text, and how many there were. */
@Serializable
data class DiscussToolQueryResult(val query: String, val result: String, val hits: Int)

/** One line of the discuss stream. */
sealed class DiscussEvent {
    data class Token(val text: String) : DiscussEvent()
    data class Error(val message: String) : DiscussEvent()
    data class Tool(val request: DiscussToolRequest) : DiscussEvent()
    /**
     * Meta and Progress keep none of their line's fields; the desktop ignores both.
     */
    object Meta : DiscussEvent()
    object Progress : DiscussEvent()
}
