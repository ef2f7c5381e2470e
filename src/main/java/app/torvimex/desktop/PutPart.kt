/*
 * Each retry recomputes the part's byte slice from its 1-based number and LibraryCloud.partSize,
 * reads the slice from the source file again, and sends it to the presigned URL. A missing ETag
 * counts as a failure.
 */
package app.torvimex.desktop

import app.torvimex.android.core.net.Http
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException

/** Uploads one multipart chunk: re-read the slice, PUT it to the given URL,
 *  return the ETag. Tries up to 3 times with backoff; cancellation
 *  propagates. */
internal class PutPart(
    private val number: Int,
    private val cloud: LibraryCloud,
    private val size: Long,
    private val source: File,
    private val url: String,
) {
    suspend operator fun invoke(): String {
        var last: Throwable = IllegalStateException("part failed")
        repeat(3) { attempt ->
            try {
                // For example, number 3 with a partSize of 5 MiB starts at 10 MiB. With a 12 MiB
                // source, len is then 2 MiB.
                val offset = (number - 1).toLong() * cloud.partSize
                val len = minOf(cloud.partSize, size - offset).toInt()
                val buf = ByteArray(len)
                RandomAccessFile(source, "r").use { raf -> raf.seek(offset); raf.readFully(buf) }
                val req = Request.Builder().url(url)
                    .put(buf.toRequestBody("application/octet-stream".toMediaType())).build()
                Http.client.newCall(req).execute().use { resp ->
                    val etag = resp.header("ETag")
                    if (!resp.isSuccessful || etag == null) error("part ${resp.code}")
                    // This return leaves invoke itself, because repeat is inline.
                    return etag
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than counted as a failed attempt.
                throw e
            } catch (e: Exception) {
                last = e
                // The waits are 1 s after the first failure and 2 s after the second, with none
                // after the third.
                if (attempt < 2) delay(1_000L shl attempt)
            }
        }
        throw last
    }
}
