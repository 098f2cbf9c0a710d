/*
 * Draws one week of a business's shifts either as a landscape PDF that can run to several pages or
 * as a single dark PNG, and saves the result in a reports folder under the cache directory. Both
 * renderers pick the week start the same way and group non-cancelled shifts by day key, sorted by
 * start time. Columns are mirrored whenever the text is not English. All text goes through text(),
 * which wraps it in a StaticLayout at a given origin and width. shareFile and shareText hand a
 * saved file or plain text to the system share chooser.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import com.lanreren.goldclock.business.model.BidiText
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftStatus
import java.io.File
import java.io.FileOutputStream
import java.time.Instant

object SchedulePDF {

    // A4 landscape, one week
    fun makeWeekPDF(
        ctx: Context,
        business: Business,
        schedule: Schedule?,
        shifts: List<Shift>,
        nameOf: (String) -> String,
        isEnglish: Boolean,
        fileName: String,
    ): File {
        val cal = business.calendar
        // The week start comes from the schedule. Without one, it comes from the first shift in
        // the list as given, which is not sorted here. With no shifts at all, it comes from now.
        val ws = schedule?.weekStart ?: cal.weekStart(shifts.firstOrNull()?.startTime ?: Instant.now())
        val days = cal.days(ws)
        val pageW = 842; val pageH = 595
        val margin = 28f
        // Seven columns share the width after margins and six 6 pt gaps: (842 - 56 - 36) / 7 = 750
        // / 7 ≈ 107.1 pt each.
        val colW = (pageW - margin * 2 - 6 * 6f) / 7f
        val rtl = !isEnglish

        val doc = PdfDocument()
        var pageNum = 0
        // These are mutable lists because the page loop removes each shift once it is placed. A
        // bucket that is not empty after a page carries its shifts over to the next page.
        val outByDay = days.map { d ->
            shifts.filter { it.dayKey == cal.dayKey(d) && it.status != ShiftStatus.CANCELLED }
                .sortedBy { it.startTime }.toMutableList()
        }

        // as many pages as needed to fit all the shifts (no more than 21)
        do {
            // Page numbers start at 1, so the title gains a " (2)" suffix only from the second
            // page on.
            pageNum += 1
            val page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create())
            val cv = page.canvas
            // title
            text(cv, business.name + if (pageNum > 1) " ($pageNum)" else "", margin, margin,
                pageW - margin * 2, 20f, true, Color.BLACK, rtl)
            val statusEn = if (schedule != null && schedule.isPublished) " · published" else " · draft"
            val statusHe = if (schedule != null && schedule.isPublished) " · פורסם" else " · טיוטה"
            text(cv, (if (isEnglish) "Weekly schedule · " else "לוח משמרות שבועי · ") + cal.weekLabel(ws) + (if (isEnglish) statusEn else statusHe),
                margin, margin + 26, pageW - margin * 2, 11f, false, 0xFF555555.toInt(), rtl)

            // The header band is 30 pt tall, running from y = 84 to y = 114.
            val headerRect = RectF(margin, margin + 56, pageW - margin, margin + 86)
            val paintHdr = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFEDEDED.toInt() }
            val paintStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFCCCCCC.toInt() }

            // header row
            for ((i, d) in days.withIndex()) {
                val x = colX(margin, rtl, colW, 6f, i)
                val r = RectF(x, headerRect.top, x + colW, headerRect.bottom)
                cv.drawRoundRect(r, 4f, 4f, paintHdr)
                text(cv, cal.weekdayName(d, isEnglish) + "\n" + cal.shortDate(d),
                    r.left + 2, r.top + 2, colW - 4, 9f, true, Color.BLACK, rtl, center = true)
            }

            // footer (brand)
            val footer = if (isEnglish) "Money Clock" else "שעון הכסף"
            text(cv, footer, margin, pageH - margin + 6, pageW - margin * 2, 8f, false, Color.GRAY, rtl, center = true)

            // shift cells
            for (colIdx in 0 until 7) {
                // Every column restarts just below the header on each page. Columns are filled
                // independently, so one day can overflow onto later pages while other days stay
                // empty there.
                var top = headerRect.bottom + 4
                val bucket = outByDay[colIdx]
                while (bucket.isNotEmpty()) {
                    val s = bucket.first()
                    val x = colX(margin, rtl, colW, 6f, colIdx)
                    val padTop = 4f
                    val lines = 1 + s.requirements.size + (if (s.note.isEmpty()) 0 else 1)
                    // The box height is 12 pt per line plus 10. For example, two requirements and
                    // a note give 4 lines and a 58 pt box.
                    val h = lines * 12f + 10
                    // The loop moves to the next page when the box would pass y = 559. That
                    // happens only if this column already holds a box on this page. An oversized
                    // first shift is still drawn, so every page places at least one shift.
                    if (top + h > pageH - margin - 8f && top > headerRect.bottom + 4) break
                    // place this shift
                    bucket.removeAt(0)
                    val r = RectF(x, top, x + colW, top + h)
                    // Draft shifts get a light grey background; every other non-cancelled status
                    // gets cream.
                    val pBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (s.status == ShiftStatus.DRAFT) 0xFFF7F7F7.toInt() else 0xFFFAF2DB.toInt() }
                    cv.drawRoundRect(r, 4f, 4f, pBg)
                    cv.drawRoundRect(r, 4f, 4f, paintStroke)
                    var ty = r.top + padTop
                    // title line
                    text(cv, s.title(cal, isEnglish) + " " + BidiText.strip(cal.timeRangeString(s.startTime, s.endTime)) + if (s.status == ShiftStatus.DRAFT) (if (isEnglish) "  (draft)" else "  (טיוטה)") else "", r.left + padTop, ty, colW - 8f,
                        8.5f, true, Color.BLACK, rtl)
                    ty += 12f
                    // requirements
                    for (q in s.requirements) {
                        // Names that nameOf returns as empty are left out. The shown count, such
                        // as "(1/2)", therefore counts only resolved names.
                        val assigned = s.assignments.filter { a -> a.role == q.role }.map { a -> nameOf(a.userID) }.filter { n -> n.isNotEmpty() }
                        val str = q.role + " (" + assigned.size + "/" + q.count + "): " + (if (assigned.isEmpty()) "—" else assigned.joinToString(", "))
                        text(cv, str, r.left + padTop, ty, colW - 8f, 7.5f, false, Color.BLACK, rtl)
                        ty += 12f
                    }
                    if (s.note.isNotEmpty()) {
                        text(cv, s.note, r.left + padTop, ty, colW - 8f, 7f, false, 0xFF555555.toInt(), rtl)
                    }
                    // A 4 pt gap separates stacked boxes.
                    top += h + 4f
                }
            }
            // The loop repeats while any bucket still holds shifts and pageNum ≤ 20, so at most 21
            // pages are drawn. Shifts left after that are not drawn.
            doc.finishPage(page)
        } while (outByDay.any { it.isNotEmpty() } && pageNum <= 20)

        val f = File(dir(ctx), fileName)
        FileOutputStream(f).use { doc.writeTo(it) }
        doc.close()
        return f
    }

    // one image for the whole week
    fun makeWeekImage(
        ctx: Context,
        business: Business,
        schedule: Schedule?,
        shifts: List<Shift>,
        nameOf: (String) -> String,
        isEnglish: Boolean,
        fileName: String,
    ): File {
        val cal = business.calendar
        val ws = schedule?.weekStart ?: cal.weekStart(shifts.firstOrNull()?.startTime ?: Instant.now())
        val days = cal.days(ws)
        val rtl = !isEnglish
        val width = 1400
        // Seven columns share the width after 28 px side margins and six 10 px gaps: (1400 - 56 -
        // 60) / 7 ≈ 183.4 px.
        val colW = (width - 56f - 6 * 10f) / 7f
        val lanes = days.map { d ->
            shifts.filter { it.dayKey == cal.dayKey(d) && it.status != ShiftStatus.CANCELLED }.sortedBy { it.startTime }
        }
        // The bitmap height follows the tallest day column, using the same 60 + 22 per requirement
        // + 22 for a note as the boxes below, plus the 8 px gap after each. A day with no shifts
        // adds 0.
        val contentH = lanes.maxOf { dayShifts ->
            var h = 0
            for (s in dayShifts) h += 60 + s.requirements.size * 22 + (if (s.note.isEmpty()) 0 else 22) + 8; h
        }
        // The extra 260 px covers the title, the day headers that end at y = 180, the box start at
        // 192, and the footer at height - 40.
        val height = contentH + 260
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(0xFF0B0B0C.toInt())

        // header
        text(cv, business.name, 28f, 28f, width - 56f, 34f, true, 0xFFD4AF37.toInt(), rtl)
        text(cv, BidiText.strip(cal.weekLabel(ws)), 28f, 80f, width - 56f, 20f, false, 0xFFF2EDE3.toInt(), rtl)

        // day headers
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        for ((i, d) in days.withIndex()) {
            // This mirrors the columns the same way colX does, but with a 10 px gap.
            val rawX = 28f + (if (rtl) (6 - i) else i) * (colW + 10)
            paint.color = 0xFFD4AF37.toInt()
            cv.drawRoundRect(RectF(rawX, 130f, rawX + colW, 180f), 12f, 12f, paint)
            text(cv, cal.weekdayName(d, isEnglish) + "  " + cal.shortDate(d), rawX, 142f, colW, 16f, true, 0xFF0B0B0C.toInt(), rtl, true)
            // shift boxes
            var y = 192f
            for (s in lanes[i]) {
                // This must match the per-shift formula in contentH, or boxes would run past the
                // bottom of the bitmap.
                val h = 60f + s.requirements.size * 22 + (if (s.note.isEmpty()) 0 else 22)
                val r = RectF(rawX, y, rawX + colW, y + h)
                paint.color = 0xFF1E1E21.toInt()
                cv.drawRoundRect(r, 12f, 12f, paint)
                text(cv, s.title(cal, isEnglish), r.left + 8, y + 8, colW - 16, 13f, true, 0xAAF2EDE3.toInt(), rtl)
                text(cv, BidiText.strip(cal.timeRangeString(s.startTime, s.endTime)), r.left + 8, y + 28, colW - 16, 17f, true, 0xFFD4AF37.toInt(), rtl)
                // Requirement lines start 54 px below the box top, after the title and time lines.
                var ty = y + 54
                for (q in s.requirements) {
                    val names = s.assignments.filter { a -> a.role == q.role }.map { a -> nameOf(a.userID) }.filter { n -> n.isNotEmpty() }
                    text(cv, q.role + ": " + (if (names.isEmpty()) "—" else names.joinToString(", ")), r.left + 8, ty, colW - 16, 13f, false, 0xFFF2EDE3.toInt(), rtl)
                    ty += 22f
                }
                if (s.note.isNotEmpty()) {
                    text(cv, s.note, r.left + 8, ty, colW - 16, 12f, false, 0x99F2EDE3.toInt(), rtl)
                }
                y += h + 8
            }
        }
        // footer
        text(cv, if (isEnglish) "Made with Money Clock" else "נוצר עם שעון הכסף", 28f, height - 40f, width - 56f, 13f, false, 0x66F2EDE3.toInt(), rtl)

        val f = File(dir(ctx), fileName)
        // PNG is lossless, so the quality argument of 100 has no effect.
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    /**
     * In RTL mode, index 0 goes to the rightmost slot. For example, i = 0 gives margin + 6 * (colW
     * + gap).
     */
    private fun colX(margin: Float, rtl: Boolean, colW: Float, gap: Float, i: Int): Float =
        margin + (if (rtl) (6 - i) else i) * (colW + gap)

    private fun dir(ctx: Context): File {
        // mkdirs() also succeeds silently when the folder already exists; its result is not
        // checked.
        val d = File(ctx.cacheDir, "reports")
        d.mkdirs()
        return d
    }

    private fun text(cv: Canvas, s: String, x: Float, y: Float, width: Float, size: Float, bold: Boolean, color: Int, rtl: Boolean, center: Boolean = false): Float {
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        // center takes precedence over rtl.
        val align = if (center) Layout.Alignment.ALIGN_CENTER else if (rtl) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL
        // StaticLayout needs a positive width, so a width below 1 is clamped to 1. Text wraps
        // within the given width.
        val layout = StaticLayout.Builder.obtain(s, 0, s.length, p, width.toInt().coerceAtLeast(1)).setAlignment(align).build()
        // The save, translate and restore sequence draws the layout at (x, y) without shifting
        // anything drawn afterwards.
        cv.save()
        cv.translate(x, y)
        layout.draw(cv)
        cv.restore()
        // Callers here ignore the returned height and move down by fixed steps instead.
        return layout.height.toFloat()
    }

}

fun shareFile(ctx: Context, file: File, mime: String, title: String) {
    // getUriForFile throws IllegalArgumentException if the file is not under a path configured for
    // this authority.
    val uri = FileProvider.getUriForFile(ctx, "com.lanreren.goldclock.files", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // This grants the receiving app read access to the content URI it gets.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity.
    val chooser = Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    ctx.startActivity(chooser)
}

fun shareText(ctx: Context, text: String, title: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    val chooser = Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    ctx.startActivity(chooser)
}
