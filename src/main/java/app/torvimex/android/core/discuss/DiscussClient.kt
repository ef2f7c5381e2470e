/*
 * Streams a discussion of a book from the server and posts the answers to the server's book-search
 * tool calls. stream encodes the request and POSTs it with the current token. It then turns each
 * non-blank NDJSON line of the reply into an event through decodeEvent, working on the IO
 * dispatcher. sendToolResult answers a Tool event, matched to it by its callId.
 */
package app.torvimex.android.core.discuss

import app.torvimex.android.core.appJson
import app.torvimex.android.core.net.ApiException
import app.torvimex.android.core.net.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The book discussion: POST /api/discuss answers NDJSON, one [DiscussEvent] a line. */
class DiscussClient(private val tokenProvider: () -> String?) {

    /**
     * The flow is cold: nothing is sent until it is collected, and each collection makes a new
     * POST.
     */
    fun stream(request: DiscussRequest): Flow<DiscussEvent> = flow {
        val body = Http.jsonBody(appJson.encodeToJsonElement(DiscussRequest.serializer(), request))
        Http.client.newCall(Http.request("/api/discuss", tokenProvider()).post(body).build()).execute().use { resp ->
            if (resp.code >= 400) throw ApiException(resp.code, null, resp.body?.string().orEmpty())
            // Reading line by line as the body arrives lets tokens be emitted while the server is
            // still writing the answer.
            val reader = resp.body!!.charStream().buffered()
            while (true) {
                // A null from readLine is the end of the body, and it ends the flow normally.
                val line = reader.readLine() ?: break
                // Blank lines are skipped, and lines of an unknown type decode to null and are
                // dropped. A line that is not JSON throws and ends the flow with that error.
                if (line.isNotBlank()) decodeEvent(line)?.let { emit(it) }
            }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Both the joined result text and the per-query results are sent, so one reply covers a tool
     * request with a single query or with several.
     */
    suspend fun sendToolResult(callId: String, result: String, results: List<DiscussToolQueryResult>, isError: Boolean) {
        Http.post("/api/discuss/tool-result", tokenProvider(), buildJsonObject {
            put("callId", callId)
            put("result", result)
            put("results", appJson.encodeToJsonElement(ListSerializer(DiscussToolQueryResult.serializer()), results))
            put("isError", isError)
        })
    }

    companion object {
        /** One NDJSON line as an event; a line of an unknown type gives null. */
        fun decodeEvent(line: String): DiscussEvent? {
            // jsonObject throws when the line is valid JSON but not an object, so such a line
            // fails the stream rather than being skipped.
            val obj = appJson.parseToJsonElement(line).jsonObject
            // A missing, null or non-primitive field reads as empty text. A line without a type
            // therefore falls to the else branch and gives null.
            fun text(key: String) = (obj[key] as? JsonPrimitive)?.content.orEmpty()
            return when (text("type")) {
                "token" -> DiscussEvent.Token(text("text"))
                "error" -> DiscussEvent.Error(text("message"))
                "tool" -> DiscussEvent.Tool(appJson.decodeFromJsonElement(DiscussToolRequest.serializer(), JsonObject(obj)))
                "meta" -> DiscussEvent.Meta
                "progress" -> DiscussEvent.Progress
                else -> null
            }
        }
    }
}
