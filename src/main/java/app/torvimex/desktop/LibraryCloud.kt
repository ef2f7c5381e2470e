/*
 * Talks to the sync API under /api/sync/v1/ for one account, asking tokenProvider for the token on
 * every request rather than keeping it. shelf, open and progressUid each fetch the whole books
 * list again through entries() and read fields from its JSON objects; open then downloads files
 * into the book's folder. Progress saves queue on one mutex. importFile runs hashing, upload
 * creation, part uploads, completion and a manifest poll, in that order.
 */
package app.torvimex.desktop

import app.torvimex.android.core.appJson
import app.torvimex.android.core.library.BookContent
import app.torvimex.android.core.net.Http
import app.torvimex.android.core.sync.SyncFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.security.MessageDigest

/** The account's cloud library: the shelf, opening books, progress, discussions and imports. */
class LibraryCloud(val partSize: Long = 8L shl 20, private val tokenProvider: () -> String?) {

    /**
     * Called on every request and never cached; a null result goes straight to Http as the token.
     */
    fun token(): String? = tokenProvider()

    /** GET under /api/sync/v1/. */
    suspend fun api(path: String): String = Http.get("/api/sync/v1/$path", token())

    suspend fun refresh(): List<ShelfBook> = shelf()

    /**
     * A missing text field becomes an empty string, a missing digestReady false and a missing
     * progress 0.0; the final order is whatever ShelfComparator defines.
     */
    suspend fun shelf(): List<ShelfBook> = entries().map { o ->
        ShelfBook(
            id = o["id"]?.asStr().orEmpty(),
            title = o["title"]?.asStr().orEmpty(),
            author = o["author"]?.asStr().orEmpty(),
            format = o["format"]?.asStr().orEmpty(),
            digestReady = o["digestReady"]?.asBool() ?: false,
            progress = o["progress"]?.asDouble() ?: 0.0,
        )
    }.sortedWith(ShelfComparator())

    /** Fetches the book's bundle, and for a PDF its original file, into the book's folder. */
    suspend fun open(book: ShelfBook): OpenBook {
        // Looks the book up in a freshly fetched list, so a book removed since the shelf was
        // loaded fails here with IllegalStateException.
        val entry = entries().firstOrNull { it["id"]?.asStr() == book.id } ?: error("book not found")
        // An entry without a bundle object counts as not ready and throws.
        val bundle = (entry["bundle"] as? JsonObject)?.let(::syncFile) ?: error("book not ready yet")
        val dir = Paths.bookDir(book.id)
        val bundleFile = File(dir, "bundle.json")
        withContext(Dispatchers.IO) { DownloadFile(bundleFile, bundle, this@LibraryCloud)() }
        // Decodes the file that was just written, so it depends on the download above having
        // completed.
        val content = appJson.decodeFromString(BookContent.serializer(), bundleFile.readText())
        // Either signal is enough: format "pdf" or content marked isPdf. The entry then has to
        // carry an original object, or open throws.
        val original = if (book.format == "pdf" || content.book.isPdf) {
            val file = File(dir, "original.pdf")
            val source = syncFile(entry["original"]?.asObj() ?: error("original missing"))
            withContext(Dispatchers.IO) { DownloadFile(file, source, this@LibraryCloud)() }
            file
        } else null
        return OpenBook(book.id, book.title, book.format, content, original)
    }

    suspend fun progressUid(id: String): String? = entries().firstOrNull { it["id"]?.asStr() == id }?.get("progressUid")?.asStr()

    /** One save at a time, in the order the pages were turned, so a quick turn never lands first. */
    private val saving = Mutex()

    /**
     * kotlinx Mutex is fair, so saves queued by quick page turns reach the server in call order.
     * The token is read only once the lock is held. A null uid is sent as JSON null.
     */
    suspend fun saveProgress(id: String, uid: String?, pct: Double) = saving.withLock {
        Http.put("/api/sync/v1/books/$id/progress", token(), buildJsonObject { put("uid", uid); put("pct", pct) })
    }

    /** The book's discussion as (role, text), oldest first. */
    suspend fun discussion(id: String): List<Pair<String, String>> =
        appJson.parseToJsonElement(api("books/$id/discussion")).jsonArray
            .map { it.asObj() }
            .map { Triple(it["at"]?.asStr().orEmpty(), it["role"]?.asStr().orEmpty(), it["text"]?.asStr().orEmpty()) }
            .sortedWith(DiscussionComparator())
            .map { it.second to it.third }

    /**
     * Uploads the file in [partSize] parts, completes the upload and waits until the server has
     * turned it into a book; a failed conversion is an error.
     */
    suspend fun importFile(file: File, onStage: (String) -> Unit) {
        onStage("hashing")
        // Reads the whole file on the IO dispatcher before anything is sent.
        val sha = withContext(Dispatchers.IO) { sha256(file) }
        val size = file.length()
        val upload = appJson.parseToJsonElement(Http.post("/api/sync/v1/uploads", token(), buildJsonObject {
            put("name", file.name); put("byteSize", size); put("sha256", sha); put("partSize", partSize)
        })).asObj()
        val uploadId = upload["uploadId"]?.asStr() ?: error("upload refused")
        // A response without parts gives an empty list; nothing is uploaded and complete is sent
        // with no etags.
        val urls = upload["parts"]?.jsonArray?.mapNotNull { it.asStr() }.orEmpty()
        onStage("uploading")
        val etags = withContext(Dispatchers.IO) {
            // Parts are uploaded one after another in the server's order and numbered from 1, so
            // the first URL is part 1. The etags keep that order for complete.
            urls.mapIndexed { i, url -> PutPart(i + 1, this@LibraryCloud, size, file, url)() }
        }
        val done = appJson.parseToJsonElement(Http.post("/api/sync/v1/uploads/$uploadId/complete", token(), buildJsonObject {
            putJsonArray("etags") { etags.forEach { add(JsonPrimitive(it)) } }
        })).asObj()
        val bookId = done["bookId"]?.asStr() ?: error("upload not completed")
        onStage("processing")
        // Polls every 500 ms. failed is checked before formatVersion, so a manifest with both set
        // still ends in an error; any other manifest keeps the loop going.
        while (true) {
            val manifest = appJson.decodeFromString(BundleManifest.serializer(), api("books/$bookId/manifest"))
            if (manifest.failed == true) error("${file.name} could not be read")
            if (manifest.formatVersion != null) return
            delay(500)
        }
    }

    private suspend fun entries(): List<JsonObject> = appJson.parseToJsonElement(api("books")).jsonArray.map { it.asObj() }

    /**
     * byteSize is read as a number and truncated to Long, so 1024.0 gives 1024. A missing id or
     * sha256 becomes an empty string, and a missing size becomes 0.
     */
    private fun syncFile(o: JsonObject) =
        SyncFile(o["id"]?.asStr().orEmpty(), o["byteSize"]?.asDouble()?.toLong() ?: 0, o["sha256"]?.asStr().orEmpty())

    companion object {
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                // Reads 64 KiB at a time until read returns -1 and feeds only the n bytes read, so
                // a short last chunk adds no stale bytes.
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            // Two lowercase hex digits per byte, negative bytes included (-1 gives ff), which
            // makes 64 characters for SHA-256.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
