package com.lanreren.goldclock.pay

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/** Renders [value] with thousands separators and [decimals] fixed decimals, half-up rounded. */
fun formatMoney(value: Double, symbol: String, decimals: Int): String {
    // Going through the double's shortest string keeps 2.675 at 2.675, so it rounds half-up to
    // 2.68; the exact binary value would give 2.67.
    val bd = BigDecimal(value.toString()).setScale(decimals, RoundingMode.HALF_UP)
    // US symbols fix the separators to "," and "." whatever the device locale.
    val otherSymbols = DecimalFormatSymbols(Locale.US)
    val pattern = buildString {
        append("#,##0")
        if (decimals > 0) append(".").append("0".repeat(decimals))
    }
    val f = DecimalFormat(pattern, otherSymbols)
    return symbol + f.format(bd)
}

/**
 * Wraps content in U+2066 LEFT-TO-RIGHT ISOLATE / U+2069 POP DIRECTIONAL
 * ISOLATE so digits/currency never reorder under the surrounding RTL (Hebrew)
 * context.
 */
fun ltr(text: String): String = "\u2066" + text + "\u2069"

/** Hours and minutes, in English ("2h 5m") or Hebrew abbreviations. */
fun formatDurationHM(seconds: Double, english: Boolean): String {
    // Fractional seconds are truncated, and minutes are always shown, so 59.9 seconds prints "0m".
    val total = seconds.toLong()
    val h = total / 3600
    val m = (total % 3600) / 60
    return if (english) {
        (if (h > 0) "${h}h " else "") + "${m}m"
    } else {
        (if (h > 0) "$h שע' " else "") + "$m דק'"
    }
}

fun formatDurationHMS(seconds: Double): String {
    val total = seconds.toLong()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // The hour field appears only from one hour on: 3725 seconds gives "1:02:05", 125 gives
    // "02:05".
    return if (h > 0) {
        String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    } else {
        String.format(Locale.US, "%02d:%02d", m, s)
    }
}

/** Plain integer string when [value] is whole, otherwise the raw double string. */
fun plainNumber(value: Double): String =
    if (value == floor(value) && abs(value) < 1e15) value.toLong().toString() else value.toString()
