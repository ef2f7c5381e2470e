package app.torvimex.desktop

import app.torvimex.android.core.net.Http
import app.torvimex.stub.ApiStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger

/** One API stand-in for the whole test run, with the app pointed at it. */
object TestCloud {
    const val CODE = "123456"
    /**
     * The counter plus nanoTime keeps each email unique within a run and across runs.
     */
    private val accounts = AtomicInteger()
    val dir: File = Files.createTempDirectory("torvimex-test").toFile()

    /**
     * The first access starts the stub and sets both URLs. Tests touch it before any request.
     */
    val stub: ApiStub by lazy {
        ApiStub(File(dir, "stub"), fixedCode = CODE).start().also {
            System.setProperty("TORVIMEX_API", it.url)
            System.setProperty("TORVIMEX_UPDATES", it.url + "/updates/latest.json")
        }
    }

    fun newEmail(): String = "reader${accounts.incrementAndGet()}-${System.nanoTime()}@example.test"

    /** A state on the Swing main dispatcher, as the window has it, signed in to a new account. */
    fun signedIn(email: String = newEmail()): DeskState {
        // Touched only so the stub has started.
        stub
        val state = DeskState(CoroutineScope(SupervisorJob() + Dispatchers.Swing))
        runBlocking {
            state.sessionStore.requestCode(email, "signup")
            // The agreements are accepted at sign-up, so the new account has nothing left to
            // consent to.
            state.sessionStore.verify(email, CODE, acceptAgreements = true, existingOnly = false)
        }
        state.afterLogin()
        return state
    }

    /** Signs [count] other devices in to the account, so this one meets the device limit. */
    fun fillDevices(email: String, count: Int) = runBlocking {
        stub
        repeat(count) { i ->
            Http.post("/api/auth/email/request", null, buildJsonObject { put("email", email); put("purpose", "login") })
            Http.post("/api/auth/email/verify", null, buildJsonObject {
                put("email", email); put("code", CODE); put("deviceId", "other-$i"); put("deviceName", "Laptop $i")
                put("platform", "windows"); put("appVersion", DesktopVersion.name)
            })
        }
    }

    /** A Markdown book of [chapters] chapters of [paragraphs] long paragraphs each. */
    fun markdown(name: String, chapters: Int = 2, paragraphs: Int = 12): File = File(dir, name).apply {
        writeText((1..chapters).joinToString("\n\n") { c ->
            "# Chapter $c\n\n" + (1..paragraphs).joinToString("\n\n") { p ->
                "Paragraph $c.$p tells of the lighthouse keeper " + "and the long grey sea ".repeat(14)
            }
        })
    }

    fun pdf(name: String, pages: Int): File = File(dir, name).apply {
        PDDocument().use { doc ->
            repeat(pages) { i ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    // Measured from the bottom-left, 72 and 700 put the line near the top-left of
                    // the page.
                    it.beginText(); it.setFont(PDType1Font.HELVETICA, 14f); it.newLineAtOffset(72f, 700f)
                    it.showText("Page ${i + 1} of the harbour log"); it.endText()
                }
            }
            doc.save(this)
        }
    }
}

/** Imports [file] through the state, as the import button does, and gives the new shelf entry. */
fun DeskState.importAndWait(file: File): ShelfBook {
    val before = books.map { it.id }.toSet()
    importFiles(listOf(file))
    // Only an id missing from before counts, so books already on the shelf cannot satisfy the
    // wait.
    waitUntil { busy == null && books.any { it.id !in before } }
    return books.first { it.id !in before }
}

fun DeskState.openAndWait(book: ShelfBook) {
    openBook(book)
    waitUntil { opened?.id == book.id && busy == null }
}

fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Rechecks every 50 ms and throws IllegalStateException "timed out" once the time is up.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}
