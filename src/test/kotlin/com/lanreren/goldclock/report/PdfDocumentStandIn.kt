package com.lanreren.goldclock.report

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas

/**
 * Test stand-in for the platform's native PDF renderer, which Robolectric lacks: each page is a
 * recording canvas, and writeTo writes a plain PDF whose content streams hold the drawn text, one
 * `(text) Tj` line per drawText call, at the position it was drawn.
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<Canvas>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        val ctor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        ctor.isAccessible = true
        return ctor.newInstance(canvas, info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) { pages += page.canvas }

    @Implementation
    fun writeTo(out: OutputStream) {
        val sb = StringBuilder("%PDF-1.4\n")
        pages.forEachIndexed { n, c ->
            val shadow = Shadow.extract<ShadowCanvas>(c)
            val body = (0 until shadow.textHistoryCount).joinToString("\n") { i ->
                val e = shadow.getDrawnTextEvent(i)
                "BT ${e.x} ${e.y} Td (${e.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET"
            }
            sb.append("${n + 1} 0 obj\n<< /Length ${body.length} >>\nstream\n$body\nendstream\nendobj\n")
        }
        out.write(sb.append("%%EOF\n").toString().toByteArray())
    }

    @Implementation
    fun close() {}
}
