/*
 * The class verifies the result against SyncFile's size and sha256 with LibraryCloud.sha256, and
 * takes its API call, token and part size from LibraryCloud. Bytes always go to a sibling
 * ".partial" file first, so an interrupted or bad download never overwrites the target.
 */
package app.torvimex.desktop

import app.torvimex.android.core.appJson
import app.torvimex.android.core.net.ApiException
import app.torvimex.android.core.net.Http
import app.torvimex.android.core.sync.SyncFile
import okhttp3.Request
import java.io.File
import kotlin.math.min

/** Downloads one file to disk: skip if what is there already matches, try
 *  the direct GET (one request, full file), fall back to ranged pulls
 *  through the auth'd download path, then verify and promote by rename. */
internal class DownloadFile(private val target: File, private val file: SyncFile, private val cloud: LibraryCloud) {
    suspend operator fun invoke() {
        // The hash is computed only when the size already matches, so a mismatched file is never
        // hashed here.
        if (target.isFile && target.length() == file.byteSize && LibraryCloud.sha256(target) == file.sha256) return
        target.parentFile?.mkdirs()
        val part = File(target.parentFile, target.name + ".partial")
        part.delete()
        val direct = runCatching {
            appJson.decodeFromString(UrlResponse.serializer(), cloud.api("files/${file.id}/download"))
        }.getOrNull()
        // Any failure (no URL, a non-http URL, a non-2xx status or an IO error) gives false and
        // falls through to ranged pulls.
        val got = direct != null && direct.url.startsWith("http") && runCatching {
            Http.client.newCall(Request.Builder().url(direct.url).build()).execute().use { resp ->
                if (!resp.isSuccessful) error("direct ${resp.code}")
                resp.body!!.byteStream().use { input -> part.outputStream().use { out -> input.copyTo(out) } }
            }
            true
        }.getOrDefault(false)
        if (!got) {
            // This drops whatever the failed direct copy wrote.
            part.delete()
            var offset = 0L
            part.outputStream().use { out ->
                while (offset < file.byteSize) {
                    // Ranges are inclusive: byteSize 10 with partSize 4 requests 0-3, 4-7, then
                    // 8-9.
                    val end = min(offset + cloud.partSize - 1, file.byteSize - 1)
                    Http.client.newCall(
                        Http.request("/api/sync/v1/files/${file.id}/content", cloud.token())
                            .header("Range", "bytes=$offset-$end").build()
                    ).execute().use { resp ->
                        if (resp.code != 206 && resp.code != 200) throw ApiException(resp.code, null, "")
                        val bytes = resp.body!!.bytes()
                        out.write(bytes)
                        // The offset advances by the bytes actually received, so a short 206 body
                        // makes the next request resume there.
                        offset += bytes.size
                        // A 200 carries the whole body; stop after it.
                        if (resp.code == 200) offset = file.byteSize
                    }
                }
            }
        }
        // Both paths are checked the same way, and the partial file is removed on mismatch.
        if (part.length() != file.byteSize || LibraryCloud.sha256(part) != file.sha256) {
            part.delete()
            error("hash mismatch")
        }
        // The old target is removed so the rename can take its place.
        target.delete()
        if (!part.renameTo(target)) error("rename failed")
    }
}
