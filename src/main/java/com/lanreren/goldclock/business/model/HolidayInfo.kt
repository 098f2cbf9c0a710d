/*
 * Holds one day's holiday label in Hebrew and English plus a category, and derives full or
 * abbreviated display text. short() matches every abbreviation against the Hebrew name, even when
 * English output is wanted, so the he field must use the exact spellings listed below for an
 * abbreviation to apply.
 */
package com.lanreren.goldclock.business.model

/** Holiday metadata for one day.
 *  Output is bilingual (Hebrew + English); callers pick one by language. */
data class HolidayInfo(
    val kind: Kind,
    val he: String,
    val en: String
) {
    enum class Kind { YOM_TOV, CHOL_HAMOED, OTHER }

    /** Full label in the requested language. */
    fun name(isEnglish: Boolean): String = if (isEnglish) en else he

    /** Short label for tight spaces; falls back to the full name when no abbreviation matches. */
    fun short(isEnglish: Boolean): String {
        // Strip the "ערב " (eve) prefix for the short form
        val core = he.removePrefix("ערב ")
        // The first matching prefix wins, so a longer name sits above any name it starts with:
        // "ראש השנה (יום ב׳)" above "ראש השנה", and "שביעי של פסח" above "פסח". Because the eve
        // prefix was stripped, "ערב פסח" yields "Pesach" just like the day itself; an unmatched
        // name falls back to en in English, or to the stripped Hebrew otherwise.
        return when {
            core.startsWith("ראש השנה (יום ב׳)") -> if (isEnglish) "RH 2" else "ר״ה ב׳"
            core.startsWith("ראש השנה") -> if (isEnglish) "RH" else "ר״ה"
            core.startsWith("יום כיפור") -> if (isEnglish) "YK" else "כיפור"
            core.startsWith("סוכות") -> if (isEnglish) "Sukkot" else "סוכות"
            core.startsWith("שמיני עצרת") -> if (isEnglish) "Simchat" else "שמח״ת"
            core.startsWith("שביעי של פסח") -> if (isEnglish) "Pesach 7" else "שביעי פסח"
            core.startsWith("פסח") -> if (isEnglish) "Pesach" else "פסח"
            core.startsWith("שבועות") -> if (isEnglish) "Shavuot" else "שבועות"
            core.startsWith("חול המועד") -> if (isEnglish) "Chol HaMoed" else "חוה״מ"
            core.startsWith("הושענא רבה") -> if (isEnglish) "Hoshana R." else "הו״ר"
            core.startsWith("חנוכה") -> if (isEnglish) "Hanukkah" else "חנוכה"
            core.startsWith("ט״ו בשבט") -> if (isEnglish) "Tu BiShvat" else "ט״ו שבט"
            // This and the צום גדליה branch both give "Fast" in English, so the short label does
            // not say which fast it is.
            core.startsWith("תענית אסתר") -> if (isEnglish) "Fast" else "תענית"
            core.startsWith("שושן פורים") -> if (isEnglish) "Shushan" else "שושן"
            core.startsWith("פורים") -> if (isEnglish) "Purim" else "פורים"
            core.startsWith("יום השואה") -> if (isEnglish) "Shoah" else "שואה"
            core.startsWith("יום הזיכרון") -> if (isEnglish) "Memorial" else "זיכרון"
            core.startsWith("יום העצמאות") -> if (isEnglish) "Independence" else "עצמאות"
            core.startsWith("ל״ג בעומר") -> if (isEnglish) "Lag BaOmer" else "ל״ג"
            core.startsWith("יום ירושלים") -> if (isEnglish) "Jerusalem" else "ירושלים"
            core.startsWith("י״ז בתמוז") -> if (isEnglish) "17 Tammuz" else "י״ז תמוז"
            core.startsWith("תשעה באב") -> if (isEnglish) "Tisha B'Av" else "ט׳ באב"
            core.startsWith("ט״ו באב") -> if (isEnglish) "Tu B'Av" else "ט״ו באב"
            core.startsWith("צום גדליה") -> if (isEnglish) "Fast" else "צום"
            else -> if (isEnglish) en else core
        }
    }
}
