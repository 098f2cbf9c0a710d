/*
 * Renders a list of shifts into a multi-page A4 PDF table, writes it to a reports folder under the
 * app cache directory and returns that file. write drives the flow. It opens a page, draws the
 * title header and column header, then draws one row per shift. When the next row would run into
 * the space kept for footer and totals, it closes the page and starts a new one. Each draw helper
 * takes the running y position and returns the next one. In Hebrew mode, put and cell right-align
 * the text and mirror the column positions from the right edge.
 */
package com.lanreren.goldclock.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.lanreren.goldclock.pay.ShiftBreakdown
import com.lanreren.goldclock.pay.ShiftRecord
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.io.use

/** Native PDF table report drawn into a PdfDocument. */
object PdfReport {
    // A4 in PostScript points (1/72 in)
    private const val PAGE_W = 595.2f
    private const val PAGE_H = 841.8f
    private const val MARGIN = 44f
    private const val ROW_H = 22f
    private const val COL_HDR_H = 28f
    private const val TOTAL_LINE_H = 14f

    // Column layout: x offset from MARGIN (measured left-to-right regardless of
    // mirror), and explicit width. Hebrew mirrors them from the right edge.
    private val cols = listOf(
        0f to 85f,
        85f to 135f,
        220f to 135f,
        355f to PAGE_W - 2 * MARGIN - 355f,
    )
    /**
     * Width between margins is 595.2 - 88 = 507.2, so the last column gets 507.2 - 355 = 152.2
     * points.
     */
    private const val CONTENT_W = PAGE_W - 2 * MARGIN

    /**
     * Fill colour of the circular clock icon in the header.
     */
    private val gold = Color.rgb(212, 175, 55)

    /**
     * breakdowns is read by the same index as shifts, so it must hold at least shifts.size entries
     * or breakdowns[i] throws.
     */
    fun write(
        ctx: Context,
        shifts: List<ShiftRecord>,
        breakdowns: List<ShiftBreakdown>,
        workerName: String,
        jobName: String?,
        from: LocalDate,
        to: LocalDate,
        isHebrew: Boolean,
    ): File {
        val doc = PdfDocument()
        val totals = ShiftReport.currencyTotals(shifts)
        // Reserves 40pt plus one extra total line for each currency beyond the first. Three
        // currencies give 14*2 + 40 = 68; empty totals still reserve 40.
        val footerH = TOTAL_LINE_H * (totals.size - 1).coerceAtLeast(0) + 40f
        var page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W.toInt(), PAGE_H.toInt(), 1).create())
        var c = page.canvas
        var y = drawHeader(c, workerName, jobName, from, to, isHebrew)
        y = drawColHeader(c, y, isHebrew)
        var pageNum = 1

        if (shifts.isEmpty()) {
            put(c, ShiftReport.noShiftsLine(!isHebrew), y + 12, 11f, Color.rgb(0x5A,0x5A,0x5A), false, isHebrew)
        } else {
            val df = ShiftReport.formatter("dd/MM/yy")
            var i = 0
            val pd = paint(9.5f, Color.BLACK, false)
            for (s in shifts) {
                // With footerH = 40, rows may extend only to 841.8 - 44 - 40 = 757.8, so a row
                // starting below 735.8 moves to a new page.
                if (y + ROW_H > PAGE_H - MARGIN - footerH) {
                    // The footer must be drawn before finishPage, because the page canvas cannot
                    // be used after that call.
                    drawFooter(c, isHebrew); doc.finishPage(page)
                    pageNum++
                    page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W.toInt(), PAGE_H.toInt(), pageNum).create())
                    c = page.canvas
                    // Continuation pages repeat only the column header, starting at the top margin
                    // with no title block.
                    y = drawColHeader(c, MARGIN, isHebrew)
                }
                // Light grey stripe on every second row.
                if (i % 2 == 1) c.drawRect(MARGIN, y, MARGIN + CONTENT_W, y + ROW_H, Paint().apply { color = Color.rgb(0xF5,0xF5,0xF5) })
                val b = breakdowns[i]
                // A vacation mark takes precedence when both flags are set.
                val tag = if (s.isVacationDay) " ☀" else if (s.isEarlyRelease) " (E)" else ""
                cell(c, df.format(s.startDate)+tag, 0, y+6, pd, isHebrew)
                cell(c, fmtMin(ShiftReport.minutes(b.regSec)), 1, y+6, pd, isHebrew)
                // Overtime shows both tiers summed, or an em dash when the breakdown reports none.
                cell(c, if (b.hasOvertime) fmtMin(ShiftReport.minutes(b.ot1Sec + b.ot2Sec)) else "—", 2, y+6, pd, isHebrew)
                cell(c, money(ShiftReport.cents(s.earnings), ShiftReport.symbol(s.currencyCode)), 3, y+6, pd, isHebrew)
                y += ROW_H; hline(c, y, 0.3f, Color.rgb(0xDE,0xDE,0xDE)); i++
            }
            drawTotals(c, breakdowns, totals, y, isHebrew)
        }
        drawFooter(c, isHebrew)
        doc.finishPage(page)
        // mkdirs creates the reports folder on first use; a report with the same file name
        // replaces the earlier file.
        val out = File(File(ctx.cacheDir, "reports").apply { mkdirs() }, ShiftReport.fileName(from, to, jobName))
        // use closes the stream after the document is written; the document itself is closed only
        // after writing.
        FileOutputStream(out).use { doc.writeTo(it) }
        doc.close()
        return out
    }

    private fun paint(size: Float, color: Int, bold: Boolean) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; this.color = color; typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    private fun drawHeader(c: Canvas, name: String, job: String?, from: LocalDate, to: LocalDate, isHebrew: Boolean): Float {
        val right = isHebrew
        // The icon sits on the side opposite the text alignment: left for Hebrew, right for
        // English.
        val cx = if (right) MARGIN else PAGE_W - MARGIN - 36f
        val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = gold; style = Paint.Style.FILL }
        c.drawOval(RectF(cx, MARGIN, cx + 36f, MARGIN + 36f), circle)

        // Clock icon: gold dial with white hands
        val hand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            strokeWidth = 2.6f
            strokeCap = Paint.Cap.ROUND
        }
        // Centre of the 36pt circle, where both hands start.
        val dialCenterX = cx + 18f
        val dialCenterY = MARGIN + 18f
        c.drawLine(dialCenterX, dialCenterY, dialCenterX, dialCenterY - 9f, hand) // vertical hand
        c.drawLine(dialCenterX, dialCenterY, dialCenterX + 8, dialCenterY + 4f, hand) // horizontal hand

        var y = MARGIN
        put(c, if (right) "שעון הכסף" else "Money Clock", y, 9f, Color.rgb(140,140,140), false, right); y += 14
        put(c, if (right) "דוח משמרות" else "Shift Report", y, 20f, Color.BLACK, true, right); y += 27
        put(c, (if (right) "עובד: " else "Worker: ")+name, y, 11f, Color.BLACK, false, right); y += 16
        // The job line, and its 16pt of height, is added only for a non-empty job name.
        if (!job.isNullOrEmpty()) { put(c, ShiftReport.jobLine(job, !right), y, 11f, Color.BLACK, false, right); y += 16 }
        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US)
        put(c, (if (right) "תקופה: " else "Period: ")+fmt.format(from)+" – "+fmt.format(to), y, 10f, Color.rgb(0x66,0x66,0x66), false, right)
        y += 16 + 5
        hline(c, y, 0.5f, Color.rgb(0xA6,0xA6,0xA6))
        // Rows start 9pt below the divider line.
        return y + 9
    }

    private fun drawColHeader(c: Canvas, y: Float, isHebrew: Boolean): Float {
        val bg = Paint().apply { color = Color.rgb(0x1A,0x1A,0x1A) }
        c.drawRoundRect(RectF(MARGIN, y, MARGIN + CONTENT_W, y + COL_HDR_H), 3f, 3f, bg)
        val p = paint(9f, Color.WHITE, true)
        val labels = if (isHebrew) listOf("תאריך","שעות רגילות","ש. נוספות","ברוטו") else listOf("Date","Reg. Hours","OT Hours","Gross")
        labels.forEachIndexed { i, l -> cell(c, l, i, y + 8.5f, p, isHebrew) }
        // Leaves a 1pt gap between the dark header bar and the first row.
        return y + COL_HDR_H + 1
    }

    private fun drawTotals(c: Canvas, breakdowns: List<ShiftBreakdown>, totals: List<Pair<String, Int>>, y: Float, isHebrew: Boolean) {
        var yy = y + 3
        val tReg = breakdowns.sumOf { ShiftReport.minutes(it.regSec) }
        // Uses the same overtime rule as the rows, so the total equals the sum of the row values.
        val tOT  = breakdowns.sumOf { if (it.hasOvertime) ShiftReport.minutes(it.ot1Sec + it.ot2Sec) else 0 }
        hline(c, yy, 1f, Color.rgb(0x1A,0x1A,0x1A)); yy += 7
        val p = paint(10f, Color.BLACK, true)
        cell(c, if (isHebrew) "סה\"כ" else "Total", 0, yy, p, isHebrew)
        cell(c, fmtMin(tReg), 1, yy, p, isHebrew)
        cell(c, if (tOT > 0) fmtMin(tOT) else "—", 2, yy, p, isHebrew)
        // One gross line per currency, stacked 14pt apart in the last column; this matches the
        // space reserved by footerH in write.
        totals.forEachIndexed { i,(sc,v) -> cell(c, money(v, ShiftReport.symbol(sc)), 3, yy + i*TOTAL_LINE_H, p, isHebrew) }
    }

    private fun drawFooter(c: Canvas, isHebrew: Boolean) {
        val text = (if (isHebrew) "הופק: " else "Generated: ") + ShiftReport.formatter("dd/MM/yyyy HH:mm").format(Instant.now())
        hline(c, PAGE_H - MARGIN - 14, 0.3f, Color.rgb(0xBF,0xBF,0xBF))
        // The footer sits inside the bottom margin band, just below its divider line.
        put(c, text, PAGE_H - MARGIN - 12, 7.5f, Color.rgb(0x8C,0x8C,0x8C), false, isHebrew)
    }

    private fun put(c: Canvas, txt: String, y: Float, sz: Float, col: Int, bold: Boolean, right: Boolean) {
        val p = paint(sz, col, bold)
        p.textAlign = if (right) Paint.Align.RIGHT else Paint.Align.LEFT
        // Drawing at y + sz puts the baseline one text size below y, so callers pass the top of
        // the text.
        c.drawText(txt, if (right) MARGIN + CONTENT_W else MARGIN, y + sz, p)
    }

    private fun cell(c: Canvas, txt: String, col: Int, y: Float, bp: Paint, right: Boolean) {
        val (x0, w) = cols[col]
        // Example for column 1 (offset 85, width 135): in Hebrew, x = 44 + 507.2 - 85 - 135 =
        // 331.2 and the text is right-aligned at 462.2; in English, x = 129 and the text starts at
        // 133.
        val x = if (right) MARGIN + CONTENT_W - x0 - w else MARGIN + x0
        // Alignment is set on a copy, so the shared row paint passed in is not changed.
        val p = Paint(bp).apply { textAlign = if (right) Paint.Align.RIGHT else Paint.Align.LEFT }
        c.drawText(txt, if (right) x + w - 4 else x + 4, y + bp.textSize, p)
    }

    private fun hline(c: Canvas, y: Float, w: Float, col: Int) =
        c.drawLine(MARGIN, y, MARGIN + CONTENT_W, y, Paint().apply { color = col; strokeWidth = w })

    /**
     * 135 minutes gives "2:15"; Locale.US keeps the digits ASCII.
     */
    private fun fmtMin(m: Int) = "%d:%02d".format(Locale.US, m / 60, m % 60)
    /**
     * 12345 cents with symbol "$" gives "$ 123.45".
     */
    private fun money(cents: Int, sym: String) = "%s %.2f".format(Locale.US, sym, cents / 100.0)
}
