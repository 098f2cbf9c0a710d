package com.lanreren.goldclock.business.model

object ChatLimits {
    const val maxLength = 2000

    /** A message made only of whitespace, space characters or invisible/formatting code points (fillers, BOM, zero-width and bidi controls) counts as blank. */
    fun isBlank(text: String): Boolean {
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Advances by the code point's char count, so a surrogate pair (one code point, two
            // chars) is read once and never split into halves.
            i += Character.charCount(cp)
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp) || cp in invisible) continue
            // Zero-width marks, bidi embeddings/overrides and the word-joiner block also count as
            // blank, so none of these alone can make a message non-empty.
            if (cp in 0x200B..0x200F || cp in 0x202A..0x202E || cp in 0x2060..0x206F) continue
            return false
        }
        // An empty string counts as blank.
        return true
    }

    /** The whitespace-trimmed body; inner characters are kept. */
    fun clean(text: String): String = text.trim()
    const val pageSize = 50
    const val retentionDays = 180
    const val reasonMaxLength = 500

    private val invisible = setOf(0x00AD, 0x034F, 0x115F, 0x1160, 0x17B4, 0x17B5, 0x180E, 0x3164, 0xFEFF, 0xFFA0)
}
