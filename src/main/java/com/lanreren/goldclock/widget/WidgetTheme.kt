package com.lanreren.goldclock.widget

import androidx.compose.ui.graphics.Color

/**
 * Per-theme colors for the monthly widget, built from raw hex strings: the accent, the two
 * tones of the card background, and optional secondary/lifted tones that fall back to the
 * accent when not given.
 */
class WidgetTheme private constructor(
    primary: String,
    surface: String,
    border: String,
    mandatory: String? = null,
    blob1: String? = null
) {
    /** The theme's accent color. */
    val accent: Color = hex(primary)
    /** Card background base tone. */
    val vault: Color = hex(surface)
    /** Card background second tone. */
    val vaultLight: Color = hex(border)

    /** Secondary tone; defaults to the accent at 55% alpha. */
    val secondary: Color = hexOr(mandatory, default = hex(primary).copy(alpha = 0.55f))

    /** Lifted tone; defaults to the accent. */
    val lifted: Color = hexOr(blob1, default = hex(primary))

    /**
     * Themes built without mandatory or blob1 (rose, matrix, silver, midnight, goldGreen and the
     * default) get a secondary of the accent at 0.55 alpha and a lifted tone equal to the accent.
     */
    companion object {
        /** Fixed status colors, independent of the theme. */
        val ok = hex("6FBF8E")
        // Status colors live in the companion, so every theme shares them and they are created
        // once.
        val warn = hex("E8A65C")

        /** Parse one "#RRGGBB" (or "RRGGBB") hex color. */
        private fun hex(value: String): Color {
            // Only leading '#' characters are stripped; any text outside base 16, or a number
            // outside Long range, makes toLong throw NumberFormatException.
            val v = value.trimStart('#').toLong(16)
            // Bits above the low 24 are dropped, so an eight-digit value loses its first two
            // digits; alpha is always fully opaque. Example: "E2603C" gives red 0xE2 = 226, green
            // 0x60 = 96, blue 0x3C = 60.
            return Color(((v shr 16) and 0xFF).toInt(), ((v shr 8) and 0xFF).toInt(), (v and 0xFF).toInt())
        }

        /** [hex]-or-fallback for [WidgetTheme]'s optional secondary/lifted params: a null
         *  [value] means "not overridden for this theme," so use [default] without parsing
         *  anything. */
        private fun hexOr(value: String?, default: Color): Color =
            if (value != null) hex(value) else default

        /** Colors for a theme key; unknown keys (including "mono") get the gray-on-black default. */
        fun from(key: String): WidgetTheme = when (key) {
            "dawn" -> WidgetTheme(primary = "B8842B", surface = "FBF8F3", border = "FFFFFF", mandatory = "857B6D", blob1 = "E0B25C")
            "mint" -> WidgetTheme(primary = "0E9F8A", surface = "F1FBF8", border = "FFFFFF", mandatory = "5C8079", blob1 = "5EEAD4")
            "ocean" -> WidgetTheme(primary = "2A6C8E", surface = "C4D3E0", border = "FFFFFF", mandatory = "344049", blob1 = "7FBEDB")
            "pearl" -> WidgetTheme(primary = "1D1D1F", surface = "FFFFFF", border = "F5F5F7", mandatory = "6E6E73", blob1 = "515154")
            "rose" -> WidgetTheme(primary = "E991B2", surface = "0F0810", border = "28172A")
            "sunset" -> WidgetTheme(primary = "E2603C", surface = "FFF6F1", border = "FFFFFF", mandatory = "8A6B58", blob1 = "FFA07A")
            "bubblegum" -> WidgetTheme(primary = "D6336C", surface = "FFF0F5", border = "FFFFFF", mandatory = "8C5A72", blob1 = "FF8FB5")
            "grape" -> WidgetTheme(primary = "6A3DE8", surface = "F3EEFF", border = "FFFFFF", mandatory = "6B5F8C", blob1 = "B7A0FF")
            "lemonade" -> WidgetTheme(primary = "E8590C", surface = "FFFAE6", border = "FFFFFF", mandatory = "7D6B35", blob1 = "FFA94D")
            "pool" -> WidgetTheme(primary = "0A74B5", surface = "EAF8FF", border = "FFFFFF", mandatory = "4F7488", blob1 = "74C0FC")
            "sage" -> WidgetTheme(primary = "2F9E68", surface = "F4F7F3", border = "FFFFFF", mandatory = "6E8072", blob1 = "86D4AC")
            "matrix" -> WidgetTheme(primary = "00FF40", surface = "000000", border = "041204")
            "onyx" -> WidgetTheme(primary = "F5F5F7", surface = "000000", border = "161618", mandatory = "8E8E93", blob1 = "D1D1D6")
            "silver" -> WidgetTheme(primary = "8AADCA", surface = "0A0C10", border = "192336")
            "midnight" -> WidgetTheme(primary = "7EA8FF", surface = "0B1020", border = "1D2542")
            "lagoon" -> WidgetTheme(primary = "0A6CE0", surface = "E3EDFF", border = "FFFFFF", mandatory = "5E7793", blob1 = "6FB0FF")
            "orchid" -> WidgetTheme(primary = "7C3AED", surface = "F8F5FF", border = "FFFFFF", mandatory = "77698F", blob1 = "C4B5FD")
            "goldGreen" -> WidgetTheme(primary = "C9A24B", surface = "0B0E0C", border = "1C3327")
            else -> WidgetTheme(primary = "E8E8E8", surface = "080808", border = "1C1C1C")
        }
    }
}
