package app.torvimex.android.core.net

import app.torvimex.android.core.appJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/** A failed API call: the HTTP status, the server's error code when it gave one, and the body. */
class ApiException(val status: Int, val code: String?, val body: String) : Exception("HTTP $status")

/**
 * This adds nothing until set. It runs after the Authorization header, so a stamp that sets the
 * same header replaces it.
 */
private var deviceStamp: (Request.Builder) -> Unit = {}

/** Sets the headers that every request carries. */
fun setDeviceStamp(stamp: (Request.Builder) -> Unit) {
    deviceStamp = stamp
}

/** Calls to the Torvimex API at `TORVIMEX_API`; absolute URLs are used as given. */
object Http {
    /**
     * One client serves every call. The 120-second read timeout bounds each wait for bytes,
     * including pauses in the discuss stream.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * This is read on every request. A system property wins over the environment, then the local
     * default. The trailing slash is dropped so paths starting with "/" join cleanly.
     */
    private val base: String
        get() = (System.getProperty("TORVIMEX_API") ?: System.getenv("TORVIMEX_API") ?: "http://localhost:8787")
            .trimEnd('/')

    fun request(pathOrUrl: String, token: String?): Request.Builder {
        // Only http and https prefixes count as absolute; any other string is appended to the
        // base.
        val url = if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) pathOrUrl else base + pathOrUrl
        val rb = Request.Builder().url(url)
        if (token != null) rb.header("Authorization", "Bearer $token")
        deviceStamp(rb)
        return rb
    }

    fun jsonBody(json: JsonElement): RequestBody =
        json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

    /** Runs the request off the UI thread; a status of 400 or more becomes [ApiException]. */
    suspend fun call(request: Request.Builder, expectText: Boolean = true): String = withContext(Dispatchers.IO) {
        client.newCall(request.build()).execute().use { resp ->
            val body = resp.body ?: error("no body")
            // Text bodies honour the declared charset; anything else is read as UTF-8 bytes.
            val text = if (expectText) body.string() else body.bytes().decodeToString()
            // The body is read before the status check so the error text can go into the
            // exception.
            if (resp.code >= 400) {
                // A body that is not an object with a primitive "code" leaves code null instead of
                // failing.
                val code = runCatching { (appJson.parseToJsonElement(text) as JsonObject)["code"] as JsonPrimitive }
                    .getOrNull()?.content
                throw ApiException(resp.code, code, text)
            }
            text
        }
    }

    suspend fun get(path: String, token: String?): String = call(request(path, token).get())

    suspend fun post(path: String, token: String?, body: JsonElement): String = call(request(path, token).post(jsonBody(body)))

    suspend fun put(path: String, token: String?, body: JsonElement): String = call(request(path, token).put(jsonBody(body)))

    suspend fun delete(path: String, token: String?): String = call(request(path, token).delete())
}
