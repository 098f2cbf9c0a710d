package com.lanreren.goldclock.report

import com.lanreren.goldclock.pay.PersonalPay
import com.lanreren.goldclock.pay.ShiftRecord
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.absoluteValue

/**
 * Shift report helpers: picks the finished shifts of a date range, names the report file and
 * builds a plain-text preview with per-shift and total lines.
 */
object ShiftReport {

    val zone: ZoneId get() = PersonalPay.zone
    /**
     * Locale.US keeps the digits ASCII in both languages.
     */
    fun formatter(pattern: String): DateTimeFormatter = DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(zone)

    /** Shifts that started in [from]..[to] (inclusive), optionally filtered by [job], oldest first. */
    fun select(all: List<ShiftRecord>, from: LocalDate, to: LocalDate, job: String?): List<ShiftRecord> {
        val start = from.atStartOfDay(zone).toInstant()
        // The end is the exclusive start of the day after [to], so the whole last day is included,
        // even when that day is not 24 hours long.
        val end = to.plusDays(1).atStartOfDay(zone).toInstant()
        return all
            .filter { !it.startDate.isBefore(start) && it.startDate.isBefore(end) }
            .filter { job == null || it.profileName == job }
            .sortedBy { it.startDate }
    }

    /** Round-half-up cents for a shift's exact fractional earnings. NaN, Infinity and huge values
     *  give 0. */
    fun cents(amount: Double): Int {
        if (!amount.isFinite() || amount.absoluteValue >= 1e13) return 0
        // BigDecimal is built from the shortest decimal string of the double, so 2.675 rounds to
        // 268 cents and not to the binary value just below it. The guard is needed because
        // BigDecimal would throw on "NaN" or "Infinity".
        return java.math.BigDecimal(amount.toString())
            .multiply(java.math.BigDecimal(100))
            .setScale(0, java.math.RoundingMode.HALF_UP)
            .toInt()
    }

    /** Whole minutes for a shift's duration; non-finite or non-positive durations give 0. */
    fun minutes(seconds: Double): Int =
        if (!seconds.isFinite() || seconds <= 0) 0 else (seconds / 60).toInt()

    /** Earnings totals in integer cents per currency, in first-seen order, each shift rounded
     *  through [cents]. */
    fun currencyTotals(shifts: List<ShiftRecord>): List<Pair<String, Int>> {
        val order = mutableListOf<String>()
        val sums = linkedMapOf<String, Int>()
        shifts.forEach { s ->
            if (s.currencyCode !in sums) order.add(s.currencyCode)
            // Each shift is rounded to cents before adding, so the total always equals the sum of
            // the per-shift amounts shown above it.
            sums[s.currencyCode] = (sums[s.currencyCode] ?: 0) + cents(s.earnings)
        }
        return order.map { it to (sums[it] ?: 0) }
    }

    /**
     * Any code other than "USD" shows the shekel sign.
     */
    fun symbol(code: String): String = if (code == "USD") "$" else "₪"

    /** "ShiftReport_<from>_<to>[_<job>].pdf" — job name sanitized for a filename and capped at
     *  60 characters and 150 UTF-8 bytes. */
    @Throws(IOException::class)
    fun fileName(from: LocalDate, to: LocalDate, job: String?): String {
        var name = "ShiftReport_${from}_${to}"
        if (job != null) {
            var safe = job.filterNot {
                it == '/' || it == '\\' || it == ':' || it == '?' || it == '%' || it == '*' ||
                    it == '|' || it == '"' || it == '<' || it == '>' || it.code < 32
            }.trim().take(60)
            // Trimming goes by characters until the UTF-8 size fits, because multi-byte letters
            // can pass the 60-character cap but still exceed 150 bytes.
            while (safe.toByteArray(Charsets.UTF_8).size > 150) safe = safe.dropLast(1)
            // If every character was filtered out, no suffix is added, which avoids a trailing
            // "_".
            if (safe.isNotEmpty()) name += "_$safe"
        }
        return "$name.pdf"
    }

    fun noShiftsLine(isEnglish: Boolean) =
        if (isEnglish) "No shifts in this range." else "אין משמרות בטווח זה."

    fun jobLine(job: String, isEnglish: Boolean) =
        (if (isEnglish) "Job: " else "עבודה: ") + job

    /**
     * Plain-text preview: title, date range, optional job, one line per shift (date · time range ·
     * duration · earnings with symbol), and a total line (combined duration · per-currency earnings
     * joined by "·"). Everything in the [isEnglish] language.
     */
    fun previewText(shifts: List<ShiftRecord>, from: LocalDate, to: LocalDate,
                    job: String?, isEnglish: Boolean): String {
        // LocalDate needs no zone, while the shift formatters need one to format Instants.
        val date = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US)
        val day = formatter("dd/MM/yyyy")
        val hhmm = formatter("HH:mm")
        val title = if (isEnglish) "Shift Report – Money Clock" else "דוח משמרות – שעון הכסף"
        val range = (if (isEnglish) "From: " else "מ: ") + date.format(from) +
            (if (isEnglish) "  To: " else "  עד: ") + date.format(to)
        val lines = mutableListOf(title, range)
        if (!job.isNullOrEmpty()) lines.add(jobLine(job, isEnglish))
        lines.add("─".repeat(40))
        if (shifts.isEmpty()) {
            lines.add(noShiftsLine(isEnglish))
            // Returns early, so an empty range has no total line.
            return lines.joinToString("\n")
        }
        shifts.forEach { s ->
            val dur = duration(minutes(s.duration), isEnglish)
            lines.add("${day.format(s.startDate)}  ${hhmm.format(s.startDate)}-${hhmm.format(s.endDate)}" +
                "  $dur  ${amount(cents(s.earnings))} ${symbol(s.currencyCode)}")
        }
        // This sums the already-floored per-shift minutes, so the total matches the listed lines
        // and may be less than the floor of the summed seconds.
        val combined = shifts.sumOf { minutes(it.duration) }
        val totals = currencyTotals(shifts).joinToString("  ·  ") { (code, c) ->
            "${amount(c)} ${symbol(code)}"
        }
        lines.add("─".repeat(40))
        lines.add((if (isEnglish) "Total: " else "סה\"כ: ") + duration(combined, isEnglish) + "   " + totals)
        return lines.joinToString("\n")
    }

    /**
     * For example, 123456 gives "1,234.56".
     */
    fun amount(cents: Int): String =
        java.text.DecimalFormat("#,##0.00", java.text.DecimalFormatSymbols(Locale.US))
            .format(cents / 100.0)

    private fun duration(minutes: Int, english: Boolean): String {
        // For example, 135 gives "2h 15m" and 45 gives "45m".
        val h = minutes / 60
        val m = minutes % 60
        return if (english) "${if (h > 0) "$h" + "h " else ""}${m}m" else "${if (h > 0) "$h שע' " else ""}$m דק'"
    }
}
