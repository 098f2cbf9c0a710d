package com.lanreren.goldclock.ui.business

import java.util.Locale
import kotlin.math.round

/**
 * Parsing and formatting shared by wage input fields.
 */
internal object WageField {

    /** Upper bound for a stored wage. */
    const val maxWage = 100_000.0

    /**
     * The value to store and compute with: null unless the text parses to a
     * finite positive number, clamped to [maxWage]. A comma is read as a
     * decimal point.
     */
    fun value(text: String): Double? =
        text.replace(",", ".").trim().toDoubleOrNull()
            ?.takeIf { it.isFinite() && it > 0 }
            ?.coerceAtMost(maxWage)

    /**
     * What the field shows for [wage]: integers bare, otherwise two places
     * (`100` → "100", `34.567` → "34.57"). Locale.US keeps the decimal
     * separator a dot. A null or non-finite wage becomes an empty field.
     */
    fun text(wage: Double?): String = when {
        wage == null || !wage.isFinite() -> ""
        // Only whole values drop the decimals. "%.2f" rounds the rest, so 34.999 shows as "35.00".
        wage == round(wage) -> "%.0f".format(Locale.US, wage)
        else -> "%.2f".format(Locale.US, wage)
    }

    /**
     * Replaces a typed number above [maxWage] with [maxWage]'s own rendering;
     * any other text is returned unchanged.
     */
    fun clamped(text: String): String {
        val n = text.replace(",", ".").toDoubleOrNull()
        // Unparseable, non-finite, zero or negative text passes through unchanged. For example,
        // "150000" becomes "100000".
        if (n != null && n.isFinite() && n > maxWage) return this.text(maxWage)
        return text
    }
}
