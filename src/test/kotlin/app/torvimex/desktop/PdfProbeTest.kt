/*
 * Runs the PDF probe's main on a one-page PDF made with PDFBox and captures standard output. It
 * checks the printed line and that a PNG of page one was written. With no arguments, main must
 * fail with "need pdf path".
 */
package app.torvimex.desktop

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class PdfProbeTest {

    @Test
    fun probeRendersPageOneAndPrintsItsLine() {
        val pdf = TestCloud.pdf("probe.pdf", 1)
        val png = File(TestCloud.dir, "probe/page1.png")
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try { main(arrayOf(pdf.path, png.path)) } finally { System.setOut(console) }
        assertTrue(png.length() > 0)
        // PDPage() defaults to US Letter, 612 by 792 points, which is the size the probe is
        // expected to report.
        assertEquals("pdf-probe pages=1 612x792 ${png.absolutePath}", out.toString().trim())
        assertEquals("need pdf path", runCatching { main(emptyArray()) }.exceptionOrNull()?.message)
    }
}
