// A stand-in for the Torvimex API server (not the real one): the discuss stream. It asks the app one
// book-search tool call, waits for the result and answers from the hits (or the chapter text).
package app.torvimex.stub

import app.torvimex.android.core.appJson
import app.torvimex.android.core.discuss.DiscussRequest
import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.*
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

internal fun ApiStub.discuss(x: HttpExchange) {
    val (account, req) = synchronized(lock) {
        auth(x).account to (runCatching { appJson.decodeFromString(DiscussRequest.serializer(), x.requestBody.readBytes().decodeToString()) }
            .getOrNull() ?: throw HttpError(400, "not a discuss request"))
    }
    val asked = now()
    x.responseHeaders.set("Content-Type", "application/x-ndjson")
    x.sendResponseHeaders(200, 0) // chunked
    fun event(type: String, vararg p: Pair<String, Any?>) {
        x.responseBody.write((obj("type" to type, *p).toString() + "\n").toByteArray())
        x.responseBody.flush()
    }
    val book = synchronized(lock) { account.books[req.bookId] } ?: return event("error", "message" to "unknown book ${req.bookId}")
    if (req.message.isBlank()) return event("error", "message" to "the question is empty")
    event("progress")

    val queries = Regex("\\p{L}{3,}").findAll(req.message).map { it.value }.distinctBy { it.lowercase() }.take(6).toList()
    var snippets = emptyList<String>()
    if (req.useBookTools && queries.isNotEmpty()) {
        val callId = newId("call")
        val result = CompletableFuture<JsonObject>()
        toolCalls[callId] = account to result
        event("tool", "callId" to callId, "queries" to queries)
        val got = try { runCatching { result.get(60, TimeUnit.SECONDS) }.getOrNull() } finally { toolCalls.remove(callId) }
            ?: return event("error", "message" to "the book search result did not arrive within 60 s")
        if (got.str("isError") != "true") snippets = hitSnippets(got)
    }
    val text = when {
        snippets.isNotEmpty() -> "From the book: " + snippets.joinToString(" … ")
        !req.chapterText.isNullOrBlank() -> "From this chapter: " + req.chapterText
        else -> "The book gave nothing to answer that with."
    }
    var words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.size > 60) words = words.take(59) + (words[59] + "…")
    words.forEach { event("token", "text" to "$it ") }
    synchronized(lock) {
        book.discussion += Turn("user", req.message, asked)
        book.discussion += Turn("assistant", words.joinToString(" "), now())
        account.asked++
    }
    event("meta")
}

/** The snippets of the first few distinct hits in lines like "[u12] snippet". */
private fun hitSnippets(result: JsonObject): List<String> {
    val texts = (result["results"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.str("result") }.orEmpty()
        .ifEmpty { listOfNotNull(result.str("result")) }
    val seen = LinkedHashMap<String, String>()
    for (line in texts.flatMap { it.lines() }) {
        val m = Regex("^\\s*\\[([^\\]]+)]\\s*(.+)$").find(line) ?: continue
        seen.putIfAbsent(m.groupValues[1], m.groupValues[2].trim())
    }
    return seen.values.take(3)
}
