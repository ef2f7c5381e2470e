/*
 * Renders page one of a PDF at 72 dpi to a PNG, then prints page count, image size and path.
 */
package app.torvimex.desktop

import java.io.File
import javax.imageio.ImageIO

/**
 * Диагностика рендера PDF без UI: аргументы `book.pdf [out.png]`.
 */
fun main(args: Array<String>) {
    val source = args.getOrNull(0)?.let(::File)
        ?: error("need pdf path")
    val out = File(args.getOrNull(1) ?: "pdf-probe.png")
    if (!source.isFile) error("missing ${source.absolutePath}")
    PdfSession(source).use { session ->
        val image = session.render(index = 0, dpi = 72f)
        // A bare name like the default has no parent, so no directory is made.
        out.parentFile?.mkdirs()
        ImageIO.write(image, "png", out)
        println("pdf-probe pages=${session.pageCount} ${image.width}x${image.height} ${out.absolutePath}")
    }
}
