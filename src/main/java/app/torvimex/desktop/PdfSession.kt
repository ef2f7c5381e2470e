package app.torvimex.desktop

import java.awt.image.BufferedImage
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer

/** Загруженный PDF-документ с общим рендерером для всех страниц. */
class PdfSession(file: File) : AutoCloseable {
    private val document: PDDocument = PDDocument.load(file)
    private val renderer = PDFRenderer(document)

    /**
     * Read once at load, so the clamp in render uses a fixed page count.
     */
    val pageCount: Int = document.numberOfPages

    /**
     * Растеризует страницу [index], прижатую к диапазону документа,
     * с [dpi], ограниченным промежутком 72..220.
     */
    fun render(index: Int, dpi: Float): BufferedImage =
        renderer.renderImageWithDPI(index.coerceIn(0, pageCount - 1), dpi.coerceIn(72f, 220f))

    /**
     * Callers must close the session, as PdfProbe does with use, to release the document.
     */
    override fun close() = document.close()
}
