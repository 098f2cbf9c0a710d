package com.lanreren.goldclock.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// ── Surfaces ─── backed by Compose state ────────────────────────────────
// The current design lives in Compose state, so every read through a getter
// subscribes the reader and recomposes it when the design changes.
//
// `generation` is one version number that caches can key on, so anything
// holding derived colours can rebuild when the design changes.
object Palette {

    /**
     * The starting design keeps glass and dim at zero and has no wallpaper, so isGlass is false
     * and wallpaperShade is 0 until apply commits something else.
     */
    var design by mutableStateOf(ResolvedDesign(AppPalettes.onyx, AppStyle.BENTO, 0.0, 0.0, false))
        private set

    /** Bumped whenever [apply] commits a different design. */
    var generation by mutableStateOf(0)
        private set

    /** Commit a design in one write. No version bump happens when nothing
     *  changed. */
    fun apply(d: ResolvedDesign) {
        // ResolvedDesign is a data class, so this compares by value. Re-applying an equal design
        // writes no state, leaves generation unchanged and triggers no recomposition.
        if (d != design) {
            design = d
            // The bump comes after the design write, so a cache keyed on generation is rebuilt
            // from the design just committed.
            generation += 1
        }
    }

    val palette: AppPalette get() = design.palette
    val style: AppStyle get() = design.style

    /** True for light palettes — light backgrounds, dark text. */
    val isLight: Boolean get() = palette.isLight

    /** True when the glass level is above zero. */
    val isGlass: Boolean get() = design.glassLevel > 0.0
    val glassLevel: Double get() = design.glassLevel
    val hasWallpaper: Boolean get() = design.hasWallpaper
    val cardRadius: Int get() = style.cardRadius

    /** How strongly the scrim darkens the wallpaper: 0 when the dim is off,
     *  otherwise dim^1.7 scaled to at most [maxShade]. */
    val wallpaperShade: Double get() =
        design.wallpaperDim.let { if (it <= 0.0) 0.0 else Math.pow(it, 1.7) * maxShade }

    // Custom getters on purpose — these names are distinct from AppPalette's
    // field names so reads inside this object always go through `palette`.
    val ink: Color get() = palette.bg
    val vault: Color get() = palette.surface
    val card: Color get() = if (palette.isLight) palette.surface else palette.surfaceAlt
    /**
     * The dark raised card is the card colour mixed 6% toward white. mix returns an opaque colour,
     * so the card's alpha is not carried over.
     */
    val cardRaised: Color get() = if (palette.isLight) palette.surfaceAlt else mix(card, Color.White, 0.06f)

    // ── Text scale ──────────────────────────────────────────────────────────
    val line: Color get() = palette.line.copy(alpha = 0.22f)
    val ivory: Color get() = palette.text
    val soft: Color get() = palette.textDim
    val dim: Color get() = palette.textDim

    // ── Accents ────────────────────────────────────────────────────────────
    val gold: Color get() = palette.accent
    /** Lighter accent for outlines/peaks — on a light theme it falls back to the
     *  plain accent. */
    val goldSoft: Color get() = if (palette.isLight) palette.accent else palette.accentSoft

    /** The hairline LINE colour — for card borders and thin rules. */
    val bronze: Color get() = palette.line
    val red: Color get() = palette.red
    val danger: Color get() = palette.red
    /** Colour that reads on top of a SOLID accent fill. */
    val onAccent: Color get() = palette.onAccent

    // ── Ambient wash (time-card sphere mesh) ───────────────────────────────
    val mesh: List<Color> get() = palette.mesh

    // ── Status colours (rule verdicts, badges) ─────────────────────────────
    // A softer tone on dark themes and a deeper tone of the same hue on light ones.
    val ok: Color get() = hex(if (palette.isLight) "1E8552" else "6FBF8E")
    val warn: Color get() = hex(if (palette.isLight) "B5711C" else "E8A65C")
    val info: Color get() = hex(if (palette.isLight) "2B6CB0" else "7FB3E0")

    // ── Slot helpers ── derived from the theme, not authored per-palette ──

    /** A soft TEXT/icon tint. Dark: `text` at the given alpha. Light: the alpha
     *  has a floor (0.70 on clear-glass palettes, 0.58 otherwise) so it stays
     *  readable. */
    fun soft(opacity: Float): Color = if (!palette.isLight) palette.text.copy(alpha = opacity) else {
        // On a light palette, soft(0.3f) gives alpha 0.58, or 0.70 with clearGlass. Values above
        // the floor pass through unchanged.
        val a = if (palette.clearGlass) maxOf(opacity, 0.70f) else maxOf(opacity, 0.58f)
        palette.text.copy(alpha = a)
    }

    /** A surface FILL for depth layers (cards, key tops, capsules). Dark: white
     *  at `opacity`. Light: text colour at a reduced alpha. With a wallpaper the
     *  tone is a solid mix into the card colour instead of a translucent one. */
    fun fill(opacity: Float = 0.08f): Color {
        val t = if (palette.isLight) palette.text else Color.White
        // On a light palette the default 0.08 becomes an alpha of 0.052.
        val a = if (palette.isLight) opacity * 0.65f else opacity
        // With a wallpaper the result is opaque, because mix drops alpha. A translucent fill would
        // let the wallpaper show through the card.
        return if (!hasWallpaper) t.copy(alpha = a) else mix(card, t, a)
    }

    /** A soft GOLD ambient glow, or transparent for palettes without glows. */
    fun glow(opacity: Float): Color = if (palette.glows) gold.copy(alpha = opacity) else Color.Transparent

    /** A black depth shade, much lighter on light themes. */
    fun depth(opacity: Float = 0.4f): Color =
        Color.Black.copy(alpha = if (palette.isLight) opacity * 0.22f else opacity)

    /** A subtle DROP SHADOW tint: soft on light themes, none on dark. */
    fun shadow(opacity: Float = 0.06f): Color = if (palette.isLight) Color.Black.copy(alpha = opacity) else Color.Transparent

    // ── Premium 3D layer ─────────────────────────────────────────────────
    /** The depth LIP under raised surfaces: the line colour on light themes,
     *  translucent black on dark. */
    val popLip: Color get() = if (palette.isLight) palette.line.copy(alpha = 0.75f) else Color.Black.copy(alpha = 0.45f)

    /** A faint accent halo under raised cards in light mode; clear in dark mode. */
    val popGlow: Color get() = if (palette.isLight) palette.accent.copy(alpha = 0.10f) else Color.Transparent

    /** The keypad chips' fill. Dark: a white catch-light. Light: the
     *  surfaceAlt shade. */
    val popChip: Color get() = if (palette.isLight) palette.surfaceAlt else Color.White.copy(alpha = 0.10f)

    /** The chips' rim lip, theme-correct like [popLip] — a deeper edge on dark
     *  and a soft hairline on light. */
    val popChipLip: Color get() = if (palette.isLight) palette.line.copy(alpha = 0.45f) else Color.Black.copy(alpha = 0.35f)

    // ── Shared rendering helpers ───────────────────────────────────────────

    fun mix(base: Color, other: Color, amount: Float): Color {
        // Out-of-range amounts are clamped, so a negative amount returns base and an amount over 1
        // returns other.
        val t = amount.coerceIn(0f, 1f)
        return Color(
            base.red * (1 - t) + other.red * t,
            base.green * (1 - t) + other.green * t,
            base.blue * (1 - t) + other.blue * t,
        )
    }

    /** How much wallpaper shade the ink needs to stay readable over the sampled
     *  wallpaper lumas in [grid], given the luma of the [veil] it is shaded toward. */
    fun shadeNeeded(grid: List<Double>, inkIsDark: Boolean, veil: Double): Double {
        // With no wallpaper samples no shade is required.
        if (grid.isEmpty()) return 0.0
        // Dark ink is checked against the 15th percentile of the wallpaper,
        // light ink against the 85th.
        val sorted = grid.sorted()
        // With 11 samples the dark-ink index is (10 × 0.15).toInt() = 1 and the light-ink index is
        // 8. The index is truncated, never rounded.
        val darkStep = sorted[((sorted.size - 1) * (if (inkIsDark) 0.15 else 0.85)).toInt()]
        // Dark ink needs the background lifted to at least 0.6, light ink needs
        // it brought down to at most 0.4.
        val lumBound = if (inkIsDark) 0.6 else 0.4
        // The fraction of the way toward the veil needed to reach the bound.
        val docked = if (inkIsDark) {
            // A veil no brighter than the sample cannot lift it, so the result is 0 and the
            // division by zero is avoided.
            if (darkStep < lumBound && veil > darkStep) (lumBound - darkStep) / (veil - darkStep) else 0.0
        } else {
            // This mirrors the dark-ink case: a veil no darker than the sample cannot bring it
            // down.
            if (darkStep > lumBound && veil < darkStep) (darkStep - lumBound) / (darkStep - veil) else 0.0
        }
        // For example, darkStep 0.2 with veil 1.0 gives (0.6 − 0.2) / (1.0 − 0.2) = 0.5. The cap
        // of 0.55 matches the largest shade wallpaperShade can produce.
        val m = Math.min(maxShade, docked)
        // A result of 0 here means the wallpaper already meets the bound.
        if (m <= 0.0) return 0.0
        // Inverse of the 1.7 curve in [wallpaperShade].
        return Math.min(1.0, Math.pow(m / maxShade, 0.5882352941176471))
    }

    /**
     * The glass level moves in steps of one eighth.
     */
    const val glassStep: Double = 0.125
    const val maxShade: Double = 0.55

    /** Relative luminance with the Rec. 709 weights. */
    fun luminance(c: Color): Double =
        c.red * 0.2126 + c.green * 0.7152 + c.blue * 0.0722
}
