package com.lanreren.goldclock.ui

// Four color families: dark themes, light themes, colorful (saturated) and
// happy ones. Each entry lists its family so the picker can group them.
object AppPalettes {

    // ── Dark ────────────────────────────────────────────────────────────────
    val mono = AppPalette(
        key = "mono", labelHe = "מונו", labelEn = "Mono",
        group = PaletteGroup.DARK,
        isLight = false,
        background = hex("080808"), surface = hex("141414"), surfaceRaised = hex("1C1C1C"),
        stroke = hex("888888"), onSurface = hex("EEF2F5"), onSurfaceMuted = hex("9AA0A6"),
        accent = hex("E8E8E8"), accentGlow = hex("F5F5F5"), onAccent = hex("080808"),
        danger = hex("B25B4B"),
        orbPalette = listOf(hex("4A4A4A"), hex("2A2A2A"), hex("5E5E5E")),
    )

    /**
     * The key is "goldGreen", not "gold". A persisted key has to match this string exactly, or
     * palette() falls through to mono.
     */
    val gold = AppPalette(
        key = "goldGreen", labelHe = "זהב", labelEn = "Gold",
        group = PaletteGroup.DARK,
        isLight = false,
        background = hex("0B0E0C"), surface = hex("12241A"), surfaceRaised = hex("1C3327"),
        stroke = hex("8A6B3E"), onSurface = hex("EEF2F5"), onSurfaceMuted = hex("A3AFA5"),
        accent = hex("C9A24B"), accentGlow = hex("E4C878"), onAccent = hex("14100A"),
        danger = hex("B25B4B"),
        orbPalette = listOf(hex("C9A24B"), hex("2E5A3C"), hex("1C3327")),
    )

    /**
     * Cool blue-grey dark theme. Its danger value matches mono and gold, while rose and matrix use
     * a brighter red.
     */
    val silver = AppPalette(
        key = "silver", labelHe = "כסף", labelEn = "Silver",
        group = PaletteGroup.DARK,
        isLight = false,
        background = hex("0A0C10"), surface = hex("101828"), surfaceRaised = hex("192336"),
        stroke = hex("5B7A90"), onSurface = hex("EEF2F5"), onSurfaceMuted = hex("9BA8B5"),
        accent = hex("8AADCA"), accentGlow = hex("B8D0E0"), onAccent = hex("08121C"),
        danger = hex("B25B4B"),
        orbPalette = listOf(hex("3A6A96"), hex("1B2B45"), hex("5B7A90")),
    )

    /**
     * The accent E991B2 is also the last orb color, so the orb set repeats the accent.
     */
    val rose = AppPalette(
        key = "rose", labelHe = "ורד", labelEn = "Rose",
        group = PaletteGroup.DARK,
        isLight = false,
        background = hex("0F0810"), surface = hex("1A0F1A"), surfaceRaised = hex("28172A"),
        stroke = hex("9B5575"), onSurface = hex("F6EEF4"), onSurfaceMuted = hex("BCA6B7"),
        accent = hex("E991B2"), accentGlow = hex("F5C4D6"), onAccent = hex("24101A"),
        danger = hex("C0453A"),
        orbPalette = listOf(hex("8E3A63"), hex("2A1230"), hex("E991B2")),
    )

    /**
     * The background is pure black, like onyx. The accent 00FF40 is reused as the third orb color,
     * so the orbs carry the same green as the accent.
     */
    val matrix = AppPalette(
        key = "matrix", labelHe = "מטריקס", labelEn = "Matrix",
        group = PaletteGroup.DARK,
        isLight = false,
        background = hex("000000"), surface = hex("021002"), surfaceRaised = hex("041204"),
        stroke = hex("007820"), onSurface = hex("D8FFE2"), onSurfaceMuted = hex("6FBF83"),
        accent = hex("00FF40"), accentGlow = hex("80FF99"), onAccent = hex("001A06"),
        danger = hex("C0453A"),
        orbPalette = listOf(hex("007820"), hex("001A06"), hex("00FF40")),
    )

    // ── Light ───────────────────────────────────────────────────────────────
    val dawn = AppPalette(
        key = "dawn", labelHe = "בוקר", labelEn = "Dawn",
        group = PaletteGroup.LIGHT,
        isLight = true,
        background = hex("FBF8F3"), surface = hex("FFFFFF"), surfaceRaised = hex("F4EFE6"),
        stroke = hex("C9BCA4"), onSurface = hex("1F1B16"), onSurfaceMuted = hex("857B6D"),
        accent = hex("B8842B"), accentGlow = hex("E0B25C"), onAccent = hex("FFFFFF"),
        danger = hex("B4453A"),
        orbPalette = listOf(hex("E0B25C"), hex("FFBA96"), hex("C9E3F5")),
    )

    /**
     * The stored key is "ocean", not "crystal", so saved selections and palette() lookups must use
     * "ocean". Although it sits under the Light heading, its group is VIVID, so
     * group(PaletteGroup.LIGHT) leaves it out and the picker shows it with the colorful ones. It
     * is the only entry here that sets gemAware.
     */
    val crystal = AppPalette(
        key = "ocean", labelHe = "קריסטל", labelEn = "Crystal",
        group = PaletteGroup.VIVID,
        isLight = true,
        gemAware = true,
        background = hex("C4D3E0"), surface = hex("FFFFFF"), surfaceRaised = hex("E3EBF3"),
        stroke = hex("9DB0C2"), onSurface = hex("0F1620"), onSurfaceMuted = hex("344049"),
        accent = hex("2A6C8E"), accentGlow = hex("7FBEDB"), onAccent = hex("FFFFFF"),
        danger = hex("BF4436"),
        orbPalette = listOf(hex("6FA8CE"), hex("F7FBFF"), hex("5F92BC")),
    )

    /**
     * Light theme with a green accent and white onAccent, so text on the accent is white, as in
     * the other light palettes.
     */
    val sage = AppPalette(
        key = "sage", labelHe = "מרווה", labelEn = "Sage",
        group = PaletteGroup.LIGHT,
        isLight = true,
        background = hex("F4F7F3"), surface = hex("FFFFFF"), surfaceRaised = hex("EAF1E8"),
        stroke = hex("BCCDB8"), onSurface = hex("16241B"), onSurfaceMuted = hex("6E8072"),
        accent = hex("2F9E68"), accentGlow = hex("86D4AC"), onAccent = hex("FFFFFF"),
        danger = hex("B4453A"),
        orbPalette = listOf(hex("86D4AC"), hex("CFEBD8"), hex("BFE3F0")),
    )

    // ── Colorful ────────────────────────────────────────────────────────────
    val lagoon = AppPalette(
        key = "lagoon", labelHe = "לגונה", labelEn = "Lagoon",
        group = PaletteGroup.VIVID,
        isLight = true,
        background = hex("E3EDFF"), surface = hex("FFFFFF"), surfaceRaised = hex("E4EEFE"),
        stroke = hex("AFC9E8"), onSurface = hex("0A1E3C"), onSurfaceMuted = hex("5E7793"),
        accent = hex("0A6CE0"), accentGlow = hex("6FB0FF"), onAccent = hex("FFFFFF"),
        danger = hex("C0392B"),
        orbPalette = listOf(hex("3E9BFF"), hex("7FD1FF"), hex("B9A8FF")),
    )

    /**
     * Warm colorful palette. isLight is true, so it counts as a light theme even though its group
     * is VIVID.
     */
    val sunset = AppPalette(
        key = "sunset", labelHe = "שקיעה", labelEn = "Sunset",
        group = PaletteGroup.VIVID,
        isLight = true,
        background = hex("FFF6F1"), surface = hex("FFFFFF"), surfaceRaised = hex("FFEDE3"),
        stroke = hex("EFC9B2"), onSurface = hex("2B1A12"), onSurfaceMuted = hex("8A6B58"),
        accent = hex("E2603C"), accentGlow = hex("FFA07A"), onAccent = hex("FFFFFF"),
        danger = hex("C0392B"),
        orbPalette = listOf(hex("FF9A6B"), hex("FFC46B"), hex("FF7AA2")),
    )

    /**
     * Its orbs mix violet, pink and blue rather than three tints of one hue.
     */
    val orchid = AppPalette(
        key = "orchid", labelHe = "סחלב", labelEn = "Orchid",
        group = PaletteGroup.VIVID,
        isLight = true,
        background = hex("F8F5FF"), surface = hex("FFFFFF"), surfaceRaised = hex("F0EAFF"),
        stroke = hex("D3C4F0"), onSurface = hex("221733"), onSurfaceMuted = hex("77698F"),
        accent = hex("7C3AED"), accentGlow = hex("C4B5FD"), onAccent = hex("FFFFFF"),
        danger = hex("C0392B"),
        orbPalette = listOf(hex("A78BFA"), hex("F0ABFC"), hex("93C5FD")),
    )

    /**
     * The accentGlow 5EEAD4 is also the first orb color.
     */
    val mint = AppPalette(
        key = "mint", labelHe = "מנטה", labelEn = "Mint",
        group = PaletteGroup.VIVID,
        isLight = true,
        background = hex("F1FBF8"), surface = hex("FFFFFF"), surfaceRaised = hex("E4F6F1"),
        stroke = hex("AEDCD1"), onSurface = hex("0E2B26"), onSurfaceMuted = hex("5C8079"),
        accent = hex("0E9F8A"), accentGlow = hex("5EEAD4"), onAccent = hex("FFFFFF"),
        danger = hex("C0392B"),
        orbPalette = listOf(hex("5EEAD4"), hex("A7F3D0"), hex("93C5FD")),
    )

    // The only dark palette in the colorful family.
    val midnight = AppPalette(
        key = "midnight", labelHe = "חצות", labelEn = "Midnight",
        group = PaletteGroup.VIVID,
        isLight = false,
        background = hex("0B1020"), surface = hex("151C33"), surfaceRaised = hex("1D2542"),
        stroke = hex("3A456B"), onSurface = hex("EAF0FF"), onSurfaceMuted = hex("94A0C4"),
        accent = hex("7EA8FF"), accentGlow = hex("B9CEFF"), onAccent = hex("0B1020"),
        danger = hex("E06A5C"),
        orbPalette = listOf(hex("1E3A8A"), hex("4C1D95"), hex("0EA5E9")),
    )

    // ── Happy ───────────────────────────────────────────────────────────────
    val grape = AppPalette(
        key = "grape", labelHe = "ענבים", labelEn = "Grape",
        group = PaletteGroup.HAPPY,
        isLight = true,
        background = hex("F3EEFF"), surface = hex("FFFFFF"), surfaceRaised = hex("ECE4FF"),
        stroke = hex("CDBDF6"), onSurface = hex("1E1433"), onSurfaceMuted = hex("6B5F8C"),
        accent = hex("6A3DE8"), accentGlow = hex("B7A0FF"), onAccent = hex("FFFFFF"),
        danger = hex("D9364C"),
        orbPalette = listOf(hex("A78BFA"), hex("FFD43B"), hex("63E6BE")),
    )

    /**
     * Happy-group palette. The second orb color FFD43B is the same yellow used by grape and
     * lemonade.
     */
    val bubblegum = AppPalette(
        key = "bubblegum", labelHe = "מסטיק", labelEn = "Bubblegum",
        group = PaletteGroup.HAPPY,
        isLight = true,
        background = hex("FFF0F5"), surface = hex("FFFFFF"), surfaceRaised = hex("FFE3EE"),
        stroke = hex("F5BCD2"), onSurface = hex("2E1422"), onSurfaceMuted = hex("8C5A72"),
        accent = hex("D6336C"), accentGlow = hex("FF8FB5"), onAccent = hex("FFFFFF"),
        danger = hex("C92A2A"),
        orbPalette = listOf(hex("FF8FB5"), hex("FFD43B"), hex("B197FC")),
    )

    /**
     * The danger color matches lemonade's, so these two Happy palettes share it.
     */
    val pool = AppPalette(
        key = "pool", labelHe = "בריכה", labelEn = "Pool",
        group = PaletteGroup.HAPPY,
        isLight = true,
        background = hex("EAF8FF"), surface = hex("FFFFFF"), surfaceRaised = hex("DDF2FC"),
        stroke = hex("A9DCF2"), onSurface = hex("0B2536"), onSurfaceMuted = hex("4F7488"),
        accent = hex("0A74B5"), accentGlow = hex("74C0FC"), onAccent = hex("FFFFFF"),
        danger = hex("D6364A"),
        orbPalette = listOf(hex("74C0FC"), hex("63E6BE"), hex("FFE066")),
    )

    /**
     * Unlike most other light palettes, the accent is orange rather than a hue taken from the
     * background. onAccent stays white.
     */
    val lemonade = AppPalette(
        key = "lemonade", labelHe = "לימונדה", labelEn = "Lemonade",
        group = PaletteGroup.HAPPY,
        isLight = true,
        background = hex("FFFAE6"), surface = hex("FFFFFF"), surfaceRaised = hex("FFF2C2"),
        stroke = hex("F0D98A"), onSurface = hex("2A2208"), onSurfaceMuted = hex("7D6B35"),
        accent = hex("E8590C"), accentGlow = hex("FFA94D"), onAccent = hex("FFFFFF"),
        danger = hex("D6364A"),
        orbPalette = listOf(hex("FFD43B"), hex("FF8FB5"), hex("74C0FC")),
    )

    // ── Neutral greys ───────────────────────────────────────────────────────
    val onyx = AppPalette(
        key = "onyx", labelHe = "אוניקס", labelEn = "Onyx",
        group = PaletteGroup.DARK,
        isLight = false,
        background = hex("000000"), surface = hex("0C0C0E"), surfaceRaised = hex("161618"),
        stroke = hex("3A3A3C"), onSurface = hex("F5F5F7"), onSurfaceMuted = hex("8E8E93"),
        accent = hex("F5F5F7"), accentGlow = hex("D1D1D6"), onAccent = hex("000000"),
        danger = hex("FF453A"),
        orbPalette = listOf(hex("3A3A3C"), hex("0A0A0A"), hex("2C2C2E")),
        vividClocks = false,
    )

    /**
     * Pearl and onyx are the only palettes here that pass vividClocks = false. Pearl is the light
     * counterpart of onyx: its accent is near-black on white, just as onyx's is near-white on
     * black.
     */
    val pearl = AppPalette(
        key = "pearl", labelHe = "פנינה", labelEn = "Pearl",
        group = PaletteGroup.LIGHT,
        isLight = true,
        background = hex("FFFFFF"), surface = hex("F5F5F7"), surfaceRaised = hex("EBEBF0"),
        stroke = hex("D2D2D7"), onSurface = hex("1D1D1F"), onSurfaceMuted = hex("6E6E73"),
        accent = hex("1D1D1F"), accentGlow = hex("515154"), onAccent = hex("FFFFFF"),
        danger = hex("D70015"),
        orbPalette = listOf(hex("E8E8ED"), hex("FFFFFF"), hex("D2D2D7")),
        vividClocks = false,
    )

    // Display order; the default (onyx) comes first.
    val all: List<AppPalette> = listOf(
        onyx, mono, gold, silver, rose, matrix,
        pearl, dawn, sage, crystal, lagoon,
        sunset, orchid, mint, midnight, grape,
        bubblegum, pool, lemonade,
    )

    /**
     * This is the key for a fresh selection. It is not the lookup fallback: palette() returns mono
     * for an unknown key, so an unrecognised stored key gives mono, not onyx. Renaming onyx's key
     * without changing this constant leaves the default pointing at a key no entry has, so it too
     * resolves to mono.
     */
    const val defaultKey = "onyx"

    // Unknown keys fall back to mono.
    fun palette(key: String): AppPalette = all.firstOrNull { it.key == key } ?: mono

    /**
     * Keeps the order of all, so each group lists its palettes in display order. A palette defined
     * above but left out of all never shows in any group, and a group with no members gives an
     * empty list. Keys must stay unique across all, since palette() returns only the first match.
     */
    fun group(g: PaletteGroup): List<AppPalette> = all.filter { it.group == g }
}
