/*
 * Covers importing and opening books, saved reading progress, files that cannot be read,
 * pagination, and the download, part-upload and update checks. Most tests use the shared API
 * server set up by TestCloud. withServer instead starts a small loopback server for one block with
 * replies fixed by path. It points TORVIMEX_API at that server and afterwards restores the
 * previous value, even if the block throws.
 */
package app.torvimex.desktop

import app.torvimex.android.core.library.Unit as BookUnit
import app.torvimex.android.core.sync.SyncFile
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class LibraryTest {

    @Test
    fun importedBookOpensWithItsTextAndOtherFilesAreNamed() {
        val state = TestCloud.signedIn()
        // A PNG is not a book format. The banner is expected to name it, while the Markdown import
        // that follows still succeeds.
        val png = File(TestCloud.dir, "cover.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        state.importFiles(listOf(png))
        val book = state.importAndWait(TestCloud.markdown("Harbour.md"))
        assertEquals("cover.png", state.banner)
        assertEquals("md", book.format)
        state.openAndWait(book)
        val content = state.opened!!.content
        assertTrue(content.units.any { it.text.contains("lighthouse keeper") })
        assertEquals(listOf("Chapter 1", "Chapter 2"), content.chapters.map { it.title })
    }

    @Test
    fun progressIsSavedAndRestoredOnReopen() {
        val state = TestCloud.signedIn()
        val book = state.importAndWait(TestCloud.markdown("Tides.md"))
        state.openAndWait(book)
        assertTrue(state.pages.size > 3)
        // Two turns forward land on page index 2. The saved progress is checked by polling until
        // the library holds the current anchor uid, so closing does not race the save.
        state.turn(1); state.turn(1)
        val uid = state.anchorUid
        waitUntil { runBlocking { state.library.progressUid(book.id) } == uid }
        assertTrue(state.books.first { it.id == book.id }.progress > 0.0)
        state.closeBook()
        state.openAndWait(book)
        // Reopening starts from the saved uid, which must map back to the same page.
        assertEquals(2, state.pageIndex)
    }

    @Test
    fun bookTheServerCannotReadShowsInTheBanner() {
        val state = TestCloud.signedIn()
        // The file is plain text under an .epub name. Importing it must put the file name in the
        // banner and add no shelf entry.
        state.importFiles(listOf(File(TestCloud.dir, "broken.epub").apply { writeText("not a zip") }))
        waitUntil { state.busy == null && state.banner != null }
        assertTrue(state.banner!!.contains("broken.epub"))
        assertTrue(state.books.isEmpty())
    }

    @Test
    fun pagesHoldWholeUnitsWithinTheBudget() {
        // Units of 300, 300, 300, 900 and 100 characters with a budget of 700. 300 + 300 = 600
        // fits, but a third would make 900, so the first page is 0..1. 300 + 900 is over, so the
        // next is 2..2. The 900-character unit gets a page alone even though it exceeds the
        // budget, and 100 more would reach 1000, so the last page is 4..4.
        val units = listOf(300, 300, 300, 900, 100).mapIndexed { i, n -> BookUnit("u$i", "c1", "x".repeat(n)) }
        val pages = paginate(units, 700)
        assertEquals(listOf(0..1, 2..2, 3..3, 4..4), pages)
        assertTrue(paginate(emptyList(), 700).isEmpty())
        // A larger font scale must give a smaller budget, which is how zooming in produces more
        // pages.
        assertTrue(pageBudget(1.45f) < pageBudget(1f))
        val book = OpenBook("b", "B", "md", app.torvimex.android.core.library.BookContent(
            app.torvimex.android.core.library.BookInfo("b"), units = units), null)
        // A uid is mapped to the page whose range holds its unit: u3 is on page 2. An unknown or
        // null uid falls back to page 0.
        assertEquals(2, pageOf(book, pages, "u3"))
        assertEquals(0, pageOf(book, pages, "missing"))
        assertEquals(0, pageOf(book, pages, null))
    }

    /**
     * A local server for the download, upload and update rules: a broken direct URL, [content] by
     * range or whole, and PUT bodies recorded.
     */
    private fun withServer(content: ByteArray, block: (String, MutableList<ByteArray>) -> kotlin.Unit) {
        val puts = mutableListOf<ByteArray>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { x ->
            val path = x.requestURI.path
            // /download answers with a direct URL on this server, and /direct always fails with
            // 500, which forces a fallback. /content serves the requested range with 206, and
            // other GETs get the whole content. Anything else counts as a part upload: its body is
            // recorded and the reply carries an ETag numbered by the count of uploads so far.
            val (status, body) = when {
                path.endsWith("/download") -> 200 to """{"url":"$base/direct"}""".toByteArray()
                path == "/direct" -> 500 to ByteArray(0)
                path.endsWith("/content") -> {
                    // The range end is inclusive, hence b + 1: "bytes=4-7" gives four bytes,
                    // indexes 4 to 7.
                    val (a, b) = x.requestHeaders.getFirst("Range").removePrefix("bytes=").split('-').map { it.toInt() }
                    206 to content.copyOfRange(a, b + 1)
                }
                x.requestMethod == "GET" -> 200 to content
                else -> { puts += x.requestBody.readBytes(); x.responseHeaders.add("ETag", "\"e${puts.size}\""); 200 to ByteArray(0) }
            }
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
            x.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) x.responseBody.use { it.write(body) }
            x.close()
        }
        server.start()
        // The earlier value is kept so that the shared server's address comes back after the
        // block.
        val api = System.getProperty("TORVIMEX_API")
        System.setProperty("TORVIMEX_API", base)
        try { block(base, puts) } finally {
            if (api == null) System.clearProperty("TORVIMEX_API") else System.setProperty("TORVIMEX_API", api)
            server.stop(0)
        }
    }

    @Test
    fun downloadFallsBackToRangesAndChecksTheHash() {
        val bytes = "ten bytes!".toByteArray()
        val good = File(TestCloud.dir, "ten.bin").apply { writeBytes(bytes) }
        withServer(bytes) { _, _ ->
            val cloud = LibraryCloud(4) { "token" }
            val target = File(TestCloud.dir, "got/ten.bin")
            runBlocking { DownloadFile(target, SyncFile("f1", 10, LibraryCloud.sha256(good)), cloud)() }
            assertEquals("ten bytes!", target.readText())
            val wrong = File(TestCloud.dir, "got/wrong.bin")
            // A hash that differs from the downloaded bytes must make the download throw "hash
            // mismatch" and leave no file behind.
            val failure = runCatching { runBlocking { DownloadFile(wrong, SyncFile("f2", 10, "0".repeat(64)), cloud)() } }
            assertEquals("hash mismatch", failure.exceptionOrNull()?.message)
            assertFalse(wrong.exists())
        }
    }

    @Test
    fun partsAreSlicedByPartSize() {
        val source = File(TestCloud.dir, "twelve.bin").apply { writeText("abcdefghijkl") }
        withServer(ByteArray(0)) { base, puts ->
            val cloud = LibraryCloud(5) { null }
            // The expected body "kl" is the last two of the twelve bytes. With parts of five
            // numbered from 1, part 3 starts at byte 10 and is cut short at the length of 12. The
            // ETag is the first one the server handed out.
            val etag = runBlocking { PutPart(3, cloud, 12, source, "$base/part/3")() }
            assertEquals("\"e1\"", etag)
            assertEquals("kl", puts.single().decodeToString())
        }
    }

    @Test
    fun updateAboveThisBuildIsFoundAndDownloaded() {
        val state = TestCloud.signedIn()
        // The shared server's manifest offers this build's version code plus one, so an update
        // must be found. It is then downloaded into Paths.updates and must not be empty.
        val update = runBlocking { state.account.checkUpdate() }
        assertNotNull(update)
        assertTrue(update!!.versionCode > DesktopVersion.code)
        val msi = runBlocking { state.account.downloadUpdate(update) }
        assertEquals(Paths.updates, msi.parentFile)
        assertTrue(msi.length() > 0)
        val same = """{"versionName":"${DesktopVersion.name}","versionCode":${DesktopVersion.code},"url":"x""""
        // Two manifests at this build's own version. A plain one must give no update. One whose
        // minVersionCode is above this build must give an update even though the version is the
        // same.
        for ((manifest, found) in listOf("$same}" to false, "$same,\"minVersionCode\":${DesktopVersion.code + 1}}" to true)) {
            withServer(manifest.toByteArray()) { base, _ ->
                System.setProperty("TORVIMEX_UPDATES", "$base/latest.json")
                assertEquals(found, runBlocking { state.account.checkUpdate() } != null)
            }
        }
        // Points the update check back at the shared server for the tests that follow.
        System.setProperty("TORVIMEX_UPDATES", TestCloud.stub.url + "/updates/latest.json")
    }
}
