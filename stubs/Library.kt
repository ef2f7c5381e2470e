// A stand-in for the Torvimex API server (not the real one): the library under /api/sync/v1/,
// part uploads and signed downloads. Files are kept under the stub's data folder.
package app.torvimex.stub

import app.torvimex.android.core.appJson
import app.torvimex.android.core.library.BookContent
import app.torvimex.android.core.sync.SyncFile
import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.*
import java.io.File
import java.io.RandomAccessFile
import kotlin.concurrent.thread

internal class StoredFile(val file: File, val sync: SyncFile) { val sigs = HashSet<String>() }
internal class Upload(val account: Account, val name: String, val byteSize: Long, val sha256: String, val sigs: List<String>, val dir: File) {
    val etags = HashMap<Int, String>()
}
internal class Book(val id: String, val name: String, val format: String, val original: StoredFile) {
    var title = baseName(name)
    var author = ""
    var state = "processing" // then "ready" or "failed"
    var bundle: StoredFile? = null
    var pct = 0.0
    var progressUid: String? = null
    val discussion = mutableListOf<Turn>()
}

internal fun baseName(name: String) = name.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.')
private fun sync(f: StoredFile?) = f?.let { appJson.encodeToJsonElement(SyncFile.serializer(), it.sync) }
private const val OCTETS = "application/octet-stream"

internal fun ApiStub.syncRoute(x: HttpExchange, m: String, seg: List<String>, a: Account): Reply {
    fun book() = a.books[seg[1]] ?: throw HttpError(404, "no such book")
    val call = "$m ${seg.getOrNull(0)} ${seg.getOrNull(2)}".takeIf { seg.size == 3 } ?: "$m ${seg.joinToString("/")}"
    return when (call) {
        "GET books" -> json(js(a.books.values.filter { it.state != "failed" }.map { b ->
            obj("id" to b.id, "title" to b.title, "author" to b.author, "format" to b.format, "digestReady" to (b.state == "ready"),
                "progress" to b.pct, "progressUid" to b.progressUid, "original" to sync(b.original), "bundle" to sync(b.bundle))
        }))
        "POST uploads" -> {
            val b = body(x)
            val name = b.str("name")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "name missing")
            val size = b.str("byteSize")?.toLongOrNull()?.takeIf { it >= 0 } ?: throw HttpError(400, "byteSize missing")
            val sha = b.str("sha256")?.lowercase()?.takeIf { it.matches(Regex("[0-9a-f]{64}")) } ?: throw HttpError(400, "sha256 missing")
            val partSize = b.str("partSize")?.toLongOrNull()?.takeIf { it > 0 } ?: (8L shl 20)
            val id = newId("up")
            val up = Upload(a, name, size, sha, List(maxOf(1L, (size + partSize - 1) / partSize).toInt()) { newId("") }, File(uploadDir, id))
            uploads[id] = up
            json(obj("uploadId" to id, "parts" to up.sigs.mapIndexed { i, sig -> "$url/parts/$id/${i + 1}?sig=$sig" }))
        }
        "POST uploads complete" -> complete(seg[1], a, body(x))
        "GET books manifest" -> book().let { b ->
            json(JsonObject(obj("bookId" to b.id, "formatVersion" to (if (b.state == "ready") 1 else null),
                "failed" to (if (b.state == "failed") true else null)).filterValues { it !is JsonNull }))
        }
        "PUT books progress" -> {
            val b = book()
            val p = body(x)
            b.pct = p.str("pct")?.toDoubleOrNull() ?: throw HttpError(400, "pct missing")
            b.progressUid = p.str("uid")
            ok()
        }
        "GET books discussion" -> json(js(book().discussion.map { obj("role" to it.role, "text" to it.text, "at" to it.at) }))
        "GET files download", "GET files content" -> {
            val f = a.books.values.flatMap { listOfNotNull(it.original, it.bundle) }.firstOrNull { it.sync.id == seg[1] }
                ?: throw HttpError(404, "no such file")
            if (seg[2] == "content") return content(f, x.requestHeaders.getFirst("Range"))
            val sig = newId("")
            f.sigs += sig
            files[f.sync.id] = f
            json(obj("url" to "$url/signed/${f.sync.id}?sig=$sig"))
        }
        else -> throw HttpError(404, "no such call: $m /api/sync/v1/${seg.joinToString("/")}")
    }
}

/** 206 with exactly the bytes of `Range: bytes=a-b`, or 200 with the whole file. */
private fun content(f: StoredFile, range: String?): Reply {
    if (range == null) return Reply(200, f.file.readBytes(), OCTETS)
    val size = f.file.length()
    val (a, b) = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range.trim())?.destructured ?: throw HttpError(416, "bad range")
    val start = if (a.isEmpty()) maxOf(0, size - (b.toLongOrNull() ?: 0)) else a.toLong()
    val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1)
    if (start > end) throw HttpError(416, "range not satisfiable")
    val bytes = ByteArray((end - start + 1).toInt())
    RandomAccessFile(f.file, "r").use { it.seek(start); it.readFully(bytes) }
    return Reply(206, bytes, OCTETS, mapOf("Content-Range" to "bytes $start-$end/$size"))
}

internal fun ApiStub.putPart(x: HttpExchange, uploadId: String, n: String): Reply {
    val up = uploads[uploadId] ?: throw HttpError(404, "no such upload")
    val i = n.toIntOrNull()?.takeIf { it in 1..up.sigs.size } ?: throw HttpError(404, "no such part")
    if (query(x)["sig"] != up.sigs[i - 1]) throw HttpError(403, "bad signature")
    val bytes = x.requestBody.readBytes()
    up.dir.mkdirs()
    File(up.dir, "$i").writeBytes(bytes)
    up.etags[i] = "\"${sha256(bytes)}\""
    return Reply(200, ByteArray(0), headers = mapOf("ETag" to up.etags[i]!!))
}

private fun ApiStub.complete(uploadId: String, a: Account, b: JsonObject): Reply {
    val up = uploads[uploadId]?.takeIf { it.account === a } ?: throw HttpError(404, "no such upload")
    val etags = (b["etags"] as? JsonArray)?.map { it.jsonPrimitive.content.trim('"') } ?: throw HttpError(400, "etags missing")
    if (etags.size != up.sigs.size) throw HttpError(400, "expected ${up.sigs.size} etags, got ${etags.size}")
    for (i in 1..up.sigs.size) {
        val have = up.etags[i] ?: throw HttpError(400, "part $i has not arrived")
        if (have.trim('"') != etags[i - 1]) throw HttpError(400, "etag of part $i does not match")
    }
    val fileId = newId("f")
    val out = File(fileDir, fileId)
    out.outputStream().use { o -> for (i in 1..up.sigs.size) File(up.dir, "$i").inputStream().use { it.copyTo(o) } }
    val sha = sha256(out.readBytes())
    if (out.length() != up.byteSize || sha != up.sha256) {
        out.delete()
        throw HttpError(400, "the joined parts do not match byteSize and sha256")
    }
    uploads.remove(uploadId)
    up.dir.deleteRecursively()
    val book = Book(newId("b"), up.name, up.name.substringAfterLast('.', "").lowercase(), StoredFile(out, SyncFile(fileId, out.length(), sha)))
    a.books[book.id] = book
    thread(isDaemon = true) { makeBundle(book) }
    return json(obj("bookId" to book.id))
}

/** Runs off the request thread: the book becomes its bundle, or is marked failed. */
private fun ApiStub.makeBundle(book: Book) {
    val content: BookContent? = runCatching { Bundles.build(book.id, book.name, book.format, book.original.file) }.getOrNull()
    val stored = content?.let {
        val f = File(fileDir, newId("f"))
        f.writeText(appJson.encodeToString(BookContent.serializer(), it))
        StoredFile(f, SyncFile(f.name, f.length(), sha256(f.readBytes())))
    }
    synchronized(lock) {
        if (content == null || stored == null) { book.state = "failed"; return }
        book.title = content.book.title
        book.author = content.book.author
        book.bundle = stored
        book.state = "ready"
    }
}
