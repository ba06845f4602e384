/*
 * Stands in for the device's PDF renderer, which Robolectric does not have (its PdfRenderer fails
 * in native file-descriptor code). Registered as Robolectric shadows in robolectric.properties: the
 * document is read for its pages and their MediaBox sizes, and a page renders as a blank sheet of
 * its size, so the preview's paging and scaling run.
 */
package jp.pelveno.caramel.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class StubPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    /** Each page's width and height in points. */
    var pages = emptyList<Pair<Int, Int>>()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("not a PDF")
        val box = Regex("""/MediaBox\s*\[\s*([\d.]+)\s+([\d.]+)\s+([\d.]+)\s+([\d.]+)""").find(text)?.groupValues
            ?.drop(1)?.map { it.toDouble() } ?: throw IOException("no MediaBox")
        pages = List(Regex("""/Type\s*/Page(?![A-Za-z])""").findAll(text).count()) { (box[2] - box[0]).toInt() to (box[3] - box[1]).toInt() }
    }

    @Implementation fun getPageCount() = pages.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in pages.indices)
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    }

    @Implementation fun close() = Unit

    @Implementation protected fun finalize() = Unit
}

@Implements(PdfRenderer.Page::class)
class StubPdfPage {
    private var size = 0 to 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        size = Shadow.extract<StubPdfRenderer>(renderer).pages[index]
    }

    @Implementation fun getWidth() = size.first
    @Implementation fun getHeight() = size.second

    @Implementation
    fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = Unit

    @Implementation fun close() = Unit

    @Implementation protected fun finalize() = Unit
}
