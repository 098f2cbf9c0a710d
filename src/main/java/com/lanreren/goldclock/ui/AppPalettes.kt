/*
 * Defines nineteen fixed color palettes as AppPalette values, each holding a lookup key, two name
 * strings, a group, a light flag, color slots built by hex() from six-digit strings, and a
 * three-color mesh. The list all gathers every palette, and both palette() and group() read only
 * that list: palette() matches on key, and group() filters by family while keeping the list's
 * order. Object properties initialize top to bottom, so all must stay below the vals it names. A
 * new palette needs its own val and a place in all, or neither lookup will find it.
 */
package com.lanreren.goldclock.ui

// Four color families: dark themes, light themes, colorful (saturated) and
// happy ones. Each entry lists its family so the picker can group them.
object AppPalettes {

    // ── Dark ────────────────────────────────────────────────────────────────
    val mono = AppPalette(
        key = "mono", he = "מונו", en = "Mono",
        group = PaletteGroup.DARK,
        isLight = false,
        bg = hex("080808"), surface = hex("141414"), surfaceAlt = hex("1C1C1C"),
        line = hex("888888"), text = hex("EEF2F5"), textDim = hex("9AA0A6"),
        accent = hex("E8E8E8"), accentSoft = hex("F5F5F5"), onAccent = hex("080808"),
        red = hex("B25B4B"),
        mesh = listOf(hex("4A4A4A"), hex("2A2A2A"), hex("5E5E5E")),
    )

    /**
     * The stored key is "goldGreen", not "gold", so saved selections and palette() lookups must
     * use that string. For example, palette("gold") matches no entry and returns mono.
     */
    val gold = AppPalette(
        key = "goldGreen", he = "זהב", en = "Gold",
        group = PaletteGroup.DARK,
        isLight = false,
        bg = hex("0B0E0C"), surface = hex("12241A"), surfaceAlt = hex("1C3327"),
        line = hex("8A6B3E"), text = hex("EEF2F5"), textDim = hex("A3AFA5"),
        accent = hex("C9A24B"), accentSoft = hex("E4C878"), onAccent = hex("14100A"),
        red = hex("B25B4B"),
        mesh = listOf(hex("C9A24B"), hex("2E5A3C"), hex("1C3327")),
    )

    /**
     * Uses the same red as mono and gold. Its key matches its property name, so palette("silver")
     * returns it directly.
     */
    val silver = AppPalette(
        key = "silver", he = "כסף", en = "Silver",
        group = PaletteGroup.DARK,
        isLight = false,
        bg = hex("0A0C10"), surface = hex("101828"), surfaceAlt = hex("192336"),
        line = hex("5B7A90"), text = hex("EEF2F5"), textDim = hex("9BA8B5"),
        accent = hex("8AADCA"), accentSoft = hex("B8D0E0"), onAccent = hex("08121C"),
        red = hex("B25B4B"),
        mesh = listOf(hex("3A6A96"), hex("1B2B45"), hex("5B7A90")),
    )

    /**
     * Rose and matrix share one red value, which differs from the red used by the first three dark
     * entries.
     */
    val rose = AppPalette(
        key = "rose", he = "ורד", en = "Rose",
        group = PaletteGroup.DARK,
        isLight = false,
        bg = hex("0F0810"), surface = hex("1A0F1A"), surfaceAlt = hex("28172A"),
        line = hex("9B5575"), text = hex("F6EEF4"), textDim = hex("BCA6B7"),
        accent = hex("E991B2"), accentSoft = hex("F5C4D6"), onAccent = hex("24101A"),
        red = hex("C0453A"),
        mesh = listOf(hex("8E3A63"), hex("2A1230"), hex("E991B2")),
    )

    /**
     * Matrix is the last DARK entry in all, so group(PaletteGroup.DARK) returns onyx, mono, gold,
     * silver, rose, matrix in that order. Its bg value is the same as onyx's.
     */
    val matrix = AppPalette(
        key = "matrix", he = "מטריקס", en = "Matrix",
        group = PaletteGroup.DARK,
        isLight = false,
        bg = hex("000000"), surface = hex("021002"), surfaceAlt = hex("041204"),
        line = hex("007820"), text = hex("D8FFE2"), textDim = hex("6FBF83"),
        accent = hex("00FF40"), accentSoft = hex("80FF99"), onAccent = hex("001A06"),
        red = hex("C0453A"),
        mesh = listOf(hex("007820"), hex("001A06"), hex("00FF40")),
    )

    // ── Light ───────────────────────────────────────────────────────────────
    val dawn = AppPalette(
        key = "dawn", he = "בוקר", en = "Dawn",
        group = PaletteGroup.LIGHT,
        isLight = true,
        bg = hex("FBF8F3"), surface = hex("FFFFFF"), surfaceAlt = hex("F4EFE6"),
        line = hex("C9BCA4"), text = hex("1F1B16"), textDim = hex("857B6D"),
        accent = hex("B8842B"), accentSoft = hex("E0B25C"), onAccent = hex("FFFFFF"),
        red = hex("B4453A"),
        mesh = listOf(hex("E0B25C"), hex("FFBA96"), hex("C9E3F5")),
    )

    /**
     * The stored key is "ocean", not "crystal", so saved selections and palette() lookups must use
     * "ocean". Although it sits under the Light heading, its group is VIVID, so
     * group(PaletteGroup.LIGHT) leaves it out and the picker shows it with the colorful ones. It
     * is the only entry here that sets clearGlass.
     */
    val crystal = AppPalette(
        key = "ocean", he = "קריסטל", en = "Crystal",
        group = PaletteGroup.VIVID,
        isLight = true,
        clearGlass = true,
        bg = hex("C4D3E0"), surface = hex("FFFFFF"), surfaceAlt = hex("E3EBF3"),
        line = hex("9DB0C2"), text = hex("0F1620"), textDim = hex("344049"),
        accent = hex("2A6C8E"), accentSoft = hex("7FBEDB"), onAccent = hex("FFFFFF"),
        red = hex("BF4436"),
        mesh = listOf(hex("6FA8CE"), hex("F7FBFF"), hex("5F92BC")),
    )

    /**
     * Sage is one of three LIGHT entries. Because crystal is VIVID, group(PaletteGroup.LIGHT)
     * returns just pearl, dawn and sage, following their order in all.
     */
    val sage = AppPalette(
        key = "sage", he = "מרווה", en = "Sage",
        group = PaletteGroup.LIGHT,
        isLight = true,
        bg = hex("F4F7F3"), surface = hex("FFFFFF"), surfaceAlt = hex("EAF1E8"),
        line = hex("BCCDB8"), text = hex("16241B"), textDim = hex("6E8072"),
        accent = hex("2F9E68"), accentSoft = hex("86D4AC"), onAccent = hex("FFFFFF"),
        red = hex("B4453A"),
        mesh = listOf(hex("86D4AC"), hex("CFEBD8"), hex("BFE3F0")),
    )

    // ── Colorful ────────────────────────────────────────────────────────────
    val lagoon = AppPalette(
        key = "lagoon", he = "לגונה", en = "Lagoon",
        group = PaletteGroup.VIVID,
        isLight = true,
        bg = hex("E3EDFF"), surface = hex("FFFFFF"), surfaceAlt = hex("E4EEFE"),
        line = hex("AFC9E8"), text = hex("0A1E3C"), textDim = hex("5E7793"),
        accent = hex("0A6CE0"), accentSoft = hex("6FB0FF"), onAccent = hex("FFFFFF"),
        red = hex("C0392B"),
        mesh = listOf(hex("3E9BFF"), hex("7FD1FF"), hex("B9A8FF")),
    )

    /**
     * Sunset shares its red with lagoon, orchid and mint. Like every palette here, its mesh has
     * exactly three colors.
     */
    val sunset = AppPalette(
        key = "sunset", he = "שקיעה", en = "Sunset",
        group = PaletteGroup.VIVID,
        isLight = true,
        bg = hex("FFF6F1"), surface = hex("FFFFFF"), surfaceAlt = hex("FFEDE3"),
        line = hex("EFC9B2"), text = hex("2B1A12"), textDim = hex("8A6B58"),
        accent = hex("E2603C"), accentSoft = hex("FFA07A"), onAccent = hex("FFFFFF"),
        red = hex("C0392B"),
        mesh = listOf(hex("FF9A6B"), hex("FFC46B"), hex("FF7AA2")),
    )

    /**
     * Orchid follows sunset in all, so it keeps that position within group(PaletteGroup.VIVID).
     */
    val orchid = AppPalette(
        key = "orchid", he = "סחלב", en = "Orchid",
        group = PaletteGroup.VIVID,
        isLight = true,
        bg = hex("F8F5FF"), surface = hex("FFFFFF"), surfaceAlt = hex("F0EAFF"),
        line = hex("D3C4F0"), text = hex("221733"), textDim = hex("77698F"),
        accent = hex("7C3AED"), accentSoft = hex("C4B5FD"), onAccent = hex("FFFFFF"),
        red = hex("C0392B"),
        mesh = listOf(hex("A78BFA"), hex("F0ABFC"), hex("93C5FD")),
    )

    /**
     * Mint is the fifth VIVID entry. group(PaletteGroup.VIVID) yields crystal, lagoon, sunset,
     * orchid, mint, midnight, so the family mixes light entries with one dark one.
     */
    val mint = AppPalette(
        key = "mint", he = "מנטה", en = "Mint",
        group = PaletteGroup.VIVID,
        isLight = true,
        bg = hex("F1FBF8"), surface = hex("FFFFFF"), surfaceAlt = hex("E4F6F1"),
        line = hex("AEDCD1"), text = hex("0E2B26"), textDim = hex("5C8079"),
        accent = hex("0E9F8A"), accentSoft = hex("5EEAD4"), onAccent = hex("FFFFFF"),
        red = hex("C0392B"),
        mesh = listOf(hex("5EEAD4"), hex("A7F3D0"), hex("93C5FD")),
    )

    // The only dark palette in the colorful family.
    val midnight = AppPalette(
        key = "midnight", he = "חצות", en = "Midnight",
        group = PaletteGroup.VIVID,
        isLight = false,
        bg = hex("0B1020"), surface = hex("151C33"), surfaceAlt = hex("1D2542"),
        line = hex("3A456B"), text = hex("EAF0FF"), textDim = hex("94A0C4"),
        accent = hex("7EA8FF"), accentSoft = hex("B9CEFF"), onAccent = hex("0B1020"),
        red = hex("E06A5C"),
        mesh = listOf(hex("1E3A8A"), hex("4C1D95"), hex("0EA5E9")),
    )

    // ── Happy ───────────────────────────────────────────────────────────────
    val grape = AppPalette(
        key = "grape", he = "ענבים", en = "Grape",
        group = PaletteGroup.HAPPY,
        isLight = true,
        bg = hex("F3EEFF"), surface = hex("FFFFFF"), surfaceAlt = hex("ECE4FF"),
        line = hex("CDBDF6"), text = hex("1E1433"), textDim = hex("6B5F8C"),
        accent = hex("6A3DE8"), accentSoft = hex("B7A0FF"), onAccent = hex("FFFFFF"),
        red = hex("D9364C"),
        mesh = listOf(hex("A78BFA"), hex("FFD43B"), hex("63E6BE")),
    )

    /**
     * Bubblegum is the second of four HAPPY entries. All four set isLight = true, so
     * group(PaletteGroup.HAPPY) contains no dark palette.
     */
    val bubblegum = AppPalette(
        key = "bubblegum", he = "מסטיק", en = "Bubblegum",
        group = PaletteGroup.HAPPY,
        isLight = true,
        bg = hex("FFF0F5"), surface = hex("FFFFFF"), surfaceAlt = hex("FFE3EE"),
        line = hex("F5BCD2"), text = hex("2E1422"), textDim = hex("8C5A72"),
        accent = hex("D6336C"), accentSoft = hex("FF8FB5"), onAccent = hex("FFFFFF"),
        red = hex("C92A2A"),
        mesh = listOf(hex("FF8FB5"), hex("FFD43B"), hex("B197FC")),
    )

    /**
     * Pool and lemonade share one red value, which differs from the reds of grape and bubblegum.
     */
    val pool = AppPalette(
        key = "pool", he = "בריכה", en = "Pool",
        group = PaletteGroup.HAPPY,
        isLight = true,
        bg = hex("EAF8FF"), surface = hex("FFFFFF"), surfaceAlt = hex("DDF2FC"),
        line = hex("A9DCF2"), text = hex("0B2536"), textDim = hex("4F7488"),
        accent = hex("0A74B5"), accentSoft = hex("74C0FC"), onAccent = hex("FFFFFF"),
        red = hex("D6364A"),
        mesh = listOf(hex("74C0FC"), hex("63E6BE"), hex("FFE066")),
    )

    /**
     * Lemonade is last in all, so it comes last both in the full list and in
     * group(PaletteGroup.HAPPY).
     */
    val lemonade = AppPalette(
        key = "lemonade", he = "לימונדה", en = "Lemonade",
        group = PaletteGroup.HAPPY,
        isLight = true,
        bg = hex("FFFAE6"), surface = hex("FFFFFF"), surfaceAlt = hex("FFF2C2"),
        line = hex("F0D98A"), text = hex("2A2208"), textDim = hex("7D6B35"),
        accent = hex("E8590C"), accentSoft = hex("FFA94D"), onAccent = hex("FFFFFF"),
        red = hex("D6364A"),
        mesh = listOf(hex("FFD43B"), hex("FF8FB5"), hex("74C0FC")),
    )

    // ── Neutral greys ───────────────────────────────────────────────────────
    val onyx = AppPalette(
        key = "onyx", he = "אוניקס", en = "Onyx",
        group = PaletteGroup.DARK,
        isLight = false,
        bg = hex("000000"), surface = hex("0C0C0E"), surfaceAlt = hex("161618"),
        line = hex("3A3A3C"), text = hex("F5F5F7"), textDim = hex("8E8E93"),
        accent = hex("F5F5F7"), accentSoft = hex("D1D1D6"), onAccent = hex("000000"),
        red = hex("FF453A"),
        mesh = listOf(hex("3A3A3C"), hex("0A0A0A"), hex("2C2C2E")),
        glows = false,
    )

    /**
     * Pearl and onyx are the only palettes here that pass glows = false. Pearl is the light
     * counterpart of onyx: its accent is near-black on white, just as onyx's is near-white on
     * black.
     */
    val pearl = AppPalette(
        key = "pearl", he = "פנינה", en = "Pearl",
        group = PaletteGroup.LIGHT,
        isLight = true,
        bg = hex("FFFFFF"), surface = hex("F5F5F7"), surfaceAlt = hex("EBEBF0"),
        line = hex("D2D2D7"), text = hex("1D1D1F"), textDim = hex("6E6E73"),
        accent = hex("1D1D1F"), accentSoft = hex("515154"), onAccent = hex("FFFFFF"),
        red = hex("D70015"),
        mesh = listOf(hex("E8E8ED"), hex("FFFFFF"), hex("D2D2D7")),
        glows = false,
    )

    // Display order; the default (onyx) comes first.
    val all: List<AppPalette> = listOf(
        onyx, mono, gold, silver, rose, matrix,
        pearl, dawn, sage, crystal, lagoon,
        sunset, orchid, mint, midnight, grape,
        bubblegum, pool, lemonade,
    )

    /**
     * palette(defaultKey) returns onyx, which sits at index 0 of all. palette() does not read this
     * constant: a key that matches nothing returns mono instead. Callers that want onyx for a
     * missing selection must pass defaultKey themselves.
     */
    const val defaultKey = "onyx"

    // Unknown keys fall back to mono.
    fun palette(key: String): AppPalette = all.firstOrNull { it.key == key } ?: mono

    /**
     * Builds a new list on each call by filtering all, so the result keeps display order. Each
     * palette has a single group value, so it appears under exactly one family. The four families
     * hold 6, 3, 6 and 4 entries, which add up to all nineteen. A PaletteGroup value that no
     * palette uses returns an empty list.
     */
    fun group(g: PaletteGroup): List<AppPalette> = all.filter { it.group == g }
}
