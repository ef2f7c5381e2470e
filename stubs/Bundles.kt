// A stand-in for the Torvimex API server (not the real one): turns an uploaded txt, md, epub, docx
// or pdf into its bundle, a BookContent with chapters "c1".. and units "u1"..
package app.torvimex.stub

import app.torvimex.android.core.library.BookContent
import app.torvimex.android.core.library.BookInfo
import app.torvimex.android.core.library.Chapter
import app.torvimex.android.core.library.Unit as TextUnit
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import java.io.File
import java.net.URI
import java.nio.file.Paths
import java.util.zip.ZipFile

private class Collector(var fallbackTitle: String) {
    val chapters = mutableListOf<Chapter>()
    val units = mutableListOf<TextUnit>()
    fun chapter(title: String) { chapters += Chapter("c${chapters.size + 1}", title) }
    fun unit(text: String, keepEmpty: Boolean = false) {
        if (text.isBlank() && !keepEmpty) return
        if (chapters.isEmpty()) chapter(fallbackTitle)
        units += TextUnit("u${units.size + 1}", chapters.last().id, text.trim())
    }
}

internal object Bundles {
    /** The book's content, or null when the file gives no units. Throws when it cannot be read. */
    fun build(bookId: String, name: String, format: String, file: File): BookContent? {
        val c = Collector(baseName(name))
        val meta: Pair<String?, String?> = when (format) {
            "txt", "md" -> { paragraphs(file.readText().removePrefix("\uFEFF"), c, headings = format == "md"); null to null }
            "epub" -> epub(file, c)
            "docx" -> docx(file, c)
            "pdf" -> pdf(file, c)
            else -> return null
        }
        if (c.units.isEmpty()) return null
        val title = meta.first?.trim()?.ifEmpty { null } ?: baseName(name)
        return BookContent(BookInfo(bookId, title, meta.second?.trim() ?: "", format, format == "pdf"), c.chapters, c.units)
    }

    /** Paragraphs split on blank lines; with [headings] a `#` line starts a chapter and is a unit too. */
    private fun paragraphs(text: String, c: Collector, headings: Boolean) {
        val para = StringBuilder()
        fun flush() { c.unit(para.toString()); para.clear() }
        for (line in text.lines()) when {
            line.isBlank() -> flush()
            headings && line.trimStart().startsWith("#") -> {
                flush()
                val title = line.trim().trimStart('#').trim()
                c.chapter(title.ifEmpty { "Chapter ${c.chapters.size + 1}" })
                c.unit(title)
            }
            else -> para.append(if (para.isEmpty()) "" else " ").append(line.trim())
        }
        flush()
    }

    private fun ZipFile.text(path: String) = getEntry(path)?.let { e -> getInputStream(e).use { it.readBytes().decodeToString() } }

    private fun epub(file: File, c: Collector) = ZipFile(file).use { zip ->
        fun need(path: String) = zip.text(path) ?: throw IllegalStateException("$path missing")
        val opfPath = tags("rootfile", need("META-INF/container.xml")).firstNotNullOf { attr(it, "full-path") }
        val opf = need(opfPath)
        val items = tags("item", opf).associate { attr(it, "id") to (attr(it, "href") to attr(it, "media-type").orEmpty()) }
        for (ref in tags("itemref", opf)) {
            val (href, type) = items[attr(ref, "idref")] ?: continue
            if (href == null || "html" !in type) continue
            val rel = runCatching { URI(href).path }.getOrNull() ?: href.substringBefore('#')
            val html = need(Paths.get(opfPath.substringBeforeLast('/', ""), rel).normalize().toString().replace('\\', '/'))
            val body = html.substring(Regex("<body", RegexOption.IGNORE_CASE).find(html)?.range?.first ?: 0)
            val blocks = blockRe.findAll(body).map { plain(it.groupValues[2]) }.filter { it.isNotEmpty() }.toList()
            if (blocks.isEmpty()) continue
            c.chapter(headRe.find(body)?.let { plain(it.groupValues[2]) }?.ifEmpty { null }
                ?: titleRe.find(html)?.let { plain(it.groupValues[1]) }?.ifEmpty { null } ?: "Chapter ${c.chapters.size + 1}")
            blocks.forEach { c.unit(it) }
        }
        dc("title", opf) to dc("creator", opf)
    }

    private fun docx(file: File, c: Collector) = ZipFile(file).use { zip ->
        val doc = zip.text("word/document.xml") ?: throw IllegalStateException("word/document.xml missing")
        val core = zip.text("docProps/core.xml") ?: ""
        dc("title", core)?.trim()?.ifEmpty { null }?.let { c.fallbackTitle = it }
        for (p in wpRe.findAll(doc)) {
            val t = decode(wtRe.findAll(p.groupValues[1]).joinToString("") { it.groupValues[1] }).trim()
            val style = styleRe.find(p.groupValues[1])?.groupValues?.get(1) ?: ""
            if (t.isNotEmpty() && (style.startsWith("Heading") || style == "Title")) c.chapter(t)
            c.unit(t)
        }
        dc("title", core) to dc("creator", core)
    }

    /** One chapter ("Page N") and one unit a page, so units line up with the pages. */
    private fun pdf(file: File, c: Collector) = PDDocument.load(file).use { doc ->
        val stripper = PDFTextStripper()
        for (page in 1..doc.numberOfPages) {
            stripper.startPage = page; stripper.endPage = page
            c.chapter("Page $page")
            c.unit(stripper.getText(doc).replace("\r\n", "\n"), keepEmpty = true)
        }
        doc.documentInformation?.title to doc.documentInformation?.author
    }

    private val opts = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    private val blockRe = Regex("<(p|h[1-6]|li|blockquote)(?:\\s[^>]*)?>(.*?)</\\1\\s*>", opts)
    private val headRe = Regex("<(h[1-3])(?:\\s[^>]*)?>(.*?)</\\1\\s*>", opts)
    private val titleRe = Regex("<title[^>]*>(.*?)</title>", opts)
    private val wpRe = Regex("<w:p(?:\\s[^>]*)?(?<!/)>(.*?)</w:p>", RegexOption.DOT_MATCHES_ALL)
    private val wtRe = Regex("<w:t(?:\\s[^>]*)?(?<!/)>(.*?)</w:t>", RegexOption.DOT_MATCHES_ALL)
    private val styleRe = Regex("<w:pStyle\\s[^>]*w:val=\"([^\"]*)\"")
    private fun tags(name: String, xml: String) = Regex("<(?:\\w+:)?$name\\s[^>]*").findAll(xml).map { it.value }.toList()
    private fun attr(tag: String, name: String) = Regex("\\s$name\\s*=\\s*[\"']([^\"']*)").find(tag)?.groupValues?.get(1)
    private fun dc(tag: String, xml: String) = Regex("<dc:$tag[^>]*>(.*?)</dc:$tag>", opts).find(xml)?.groupValues?.get(1)?.let(::plain)

    private val named = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ", "mdash" to "\u2014")
    fun decode(s: String): String = Regex("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").replace(s) { m ->
        val e = m.groupValues[1]
        val code = if (e.startsWith("#x", true)) e.drop(2).toIntOrNull(16) else if (e.startsWith("#")) e.drop(1).toIntOrNull() else null
        code?.let { runCatching { String(Character.toChars(it)) }.getOrNull() } ?: named[e] ?: m.value
    }

    /** Tags stripped (a line break counts as a space), entities decoded, white space collapsed. */
    fun plain(html: String): String = decode(html.replace(Regex("<br[^>]*>", RegexOption.IGNORE_CASE), " ").replace(Regex("<[^>]*>"), ""))
        .replace(Regex("\\s+"), " ").trim()
}
