/*
 * Derives a column's glyph sequence, speed, offset and length from its index alone, so the same
 * index always gives the same column.
 */
package com.lanreren.goldclock.ui

internal class MatrixColumn(val index: Int) {
    /**
     * Stepping by 7 through 25 base glyphs gives 24 distinct picks because 7 and 25 share no
     * factor; index 0 starts at base[0], then base[7].
     */
    val glyphs: List<String> = listOf(
        "ｱ",
        "ｲ",
        "ｳ",
        "ｴ",
        "ｵ",
        "ｶ",
        "ｷ",
        "ｸ",
        "ｹ",
        "ｺ",
        "0",
        "1",
        "2",
        "3",
        "4",
        "5",
        "6",
        "7",
        "8",
        "9",
        "ﾊ",
        "ﾋ",
        "ﾌ",
        "ﾍ",
        "ﾎ"
    ).let { base ->
        List(24) { k -> base[(k * 7 + index) % base.size] }
    }
    /**
     * (index*37)%17 lies in 0..16, so speed ranges from 0.08 to about 0.231; for index 1, 37%17=3
     * gives about 0.108.
     */
    val speed: Float = 0.08f + (index * 37 % 17) / 17f * 0.16f
    /**
     * Gives values from 0.00 to 0.99; index 1 gives 0.53.
     */
    val offset: Float = (index * 53 % 100) / 100f
    /**
     * Length ranges from 8 to 21; index 1 gives 8+31%14 = 11.
     */
    val length: Int = 8 + index * 31 % 14
}
