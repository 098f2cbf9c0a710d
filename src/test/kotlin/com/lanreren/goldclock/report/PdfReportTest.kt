/*
 * Writes a two-shift PDF report with PdfReport under the PdfDocumentStandIn shadow, whose output
 * holds each drawn text as a `(text) Tj` line. It then reads those texts back to check the file
 * name, that there is one row per shift, and the cells of the second row.
 */
package com.lanreren.goldclock.report

import androidx.test.core.app.ApplicationProvider
import com.lanreren.goldclock.pay.OvertimeTiers
import com.lanreren.goldclock.pay.PersonalPay
import com.lanreren.goldclock.pay.ShiftRecord
import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfDocumentStandIn::class])
class PdfReportTest {
    @Test
    fun writesOneRowPerShiftWithItsOvertime() {
        val start = Instant.parse("2026-03-01T08:00:00Z")
        // Shift b is 10 hours at 40: 8 × 40 + 2 × 40 × 1.25 = 420, which is the earnings recorded
        // with it.
        val shifts = listOf(
            ShiftRecord("a", start, start.plusSeconds(8 * 3600), 8 * 3600.0, 320.0, "ILS", hourlyWage = 40.0),
            ShiftRecord("b", start.plusSeconds(86400), start.plusSeconds(86400 + 10 * 3600), 10 * 3600.0, 420.0, "ILS", hourlyWage = 40.0),
        )
        val tiers = OvertimeTiers(enabled = true)
        // The breakdowns are index-aligned with the shifts, one per shift, at the same tiers.
        val breakdowns = shifts.map { PersonalPay.breakdown(it.duration, it.effectiveHourlyWage, tiers) }
        val file = PdfReport.write(ApplicationProvider.getApplicationContext(), shifts, breakdowns, "Dana", null,
            LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31), isHebrew = false)

        assertEquals("ShiftReport_2026-03-01_2026-03-31.pdf", file.name)
        // Text is taken from between the first '(' and the last ')'; lines with no '(' become
        // empty.
        val text = file.readText().lines().map { it.substringAfter("(", "").substringBeforeLast(")") }
        val rows = text.filter { Regex("""\d\d/03/26""").matches(it) }
        assertEquals(2, rows.size)
        // the second row: 8:00 regular, 2:00 overtime, paid as recorded
        val second = text.dropWhile { it != rows[1] }.take(4)
        assertEquals(listOf(rows[1], "8:00", "2:00", "₪ 420.00"), second)
        // A single dash, matching the one shift with no overtime hours.
        assertEquals(1, text.count { it == "—" })
    }
}
