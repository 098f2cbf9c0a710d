/*
 * Builds the app's design settings in Compose: a summary row that opens a full design screen where
 * the user picks a style, a colour palette, a glass level, a background contrast and a wallpaper.
 * The current look is read from the shared Palette and Wallpaper objects, and each choice is
 * written back through EarningsViewModel setters or through Wallpaper.set and Wallpaper.clear.
 * Premium choices first check PremiumStore; when the feature is locked, the PremiumFeature goes to
 * a paywall callback and nothing is applied. The screen records Palette.generation when it opens
 * and, on either back route, calls designDidChange only if that number has moved, while wallpaper
 * changes call designDidChange straight away. The remaining composables are miniature previews
 * (swatches, style frames, glow layers, backdrop tiles) that paint a palette's bg, surface, line,
 * mesh and accent colours at small sizes.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Brightness7
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Palette as PaletteIcon
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.premium.PremiumStore
import kotlinx.coroutines.delay
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.max

// ===========================================================================
// Design screen.
// ===========================================================================

@Composable
fun AppDesignRow(state: ClockState, onOpen: () -> Unit) {
    // isEnglish is the language flag that name(...) and s(...) use to choose between the English
    // and the Hebrew text.
    val l = state.isEnglish
    // Summary text on the row, for example "Classic · Gold" in English: the style name, a middle
    // dot, then the palette name.
    val current = "${Palette.style.name(l)} · ${Palette.palette.name(l)}"

    // The whole card is one tap target. It does not navigate by itself; the caller's onOpen
    // decides what opens.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .appCard(16)
            .clickable(onClick = { onOpen() }),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Palette,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Palette.gold,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                state.s("עיצוב האפליקציה", "App design"),
                color = Palette.ivory,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(current, color = Palette.dim, fontSize = 12.sp)
        }
        // Palette.isGlass is passed as the swatch's selected flag, so the small tile shows its
        // mesh glow whenever glass is on.
        PaletteSwatch(Palette.palette, Palette.isGlass, 34)
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Palette.soft(0.4f),
        )
    }
}

/** עיצוב האפליקציה בדף משלו: סגנון שלם + צבעי בסיס + שכבת הזכוכית + הרקע. */
@Composable
fun AppDesignScreen(
    vm: EarningsViewModel,
    state: ClockState,
    onBack: () -> Unit,
    onOpenDemo: (() -> Unit)?,
    onOpenPaywall: (PremiumFeature) -> Unit,
) {
    // Evaluated on each recomposition. It gates every premium style and palette pick further down
    // and decides whether the glass section shows a locked card or the slider.
    val designUnlocked = PremiumStore.allows(PremiumFeature.DESIGN)
    val en = state.isEnglish
    // Both chooser boxes start collapsed and keep their open state only while this screen stays
    // composed.
    var styleOpen by remember { mutableStateOf(false) }
    var paletteOpen by remember { mutableStateOf(false) }
    // The palette generation this screen was opened with.
    val generation = remember { Palette.generation }
    // Every exit goes through this helper so the generation check runs before onBack.
    fun leave() {
        leaveAppDesignScreen(generation, vm, onBack)
    }
    // Catches the system back gesture; the Screen's own back action further down also calls
    // leave(), so both routes behave the same.
    BackHandler { leave() }

    // Offer the tap demo once — the first time the design screen opens.
    var askAboutDemo by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once each time the screen enters composition and is not restarted
    // by recomposition.
    LaunchedEffect(Unit) {
        if (!state.settings.designDemoOffered && onOpenDemo != null) {
            // The offer is marked before the delay. If the user leaves during the 450 ms wait, the
            // coroutine is cancelled, but the flag is already stored and the offer is not
            // repeated.
            vm.markDesignDemoOffered()
            // A short pause before the prompt appears, so it does not show up in the same instant
            // the screen opens.
            delay(450)
            askAboutDemo = true
        }
    }
    if (askAboutDemo) {
        // askAboutDemo only turns true after the non-null check on onOpenDemo above, and the !!
        // relies on that. Closing the prompt either way hides it; only a positive answer opens the
        // demo.
        DesignDemoOffer(en) { open -> askAboutDemo = false; if (open) onOpenDemo!!() }
    }

    Screen(
        if (en) "App design" else "עיצוב האפליקציה", { leave() },
    ) {
        // The whole page scrolls, and spacedBy(26.dp) sets the gap between the sections (demo
        // card, style, colours, material, footer).
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(26.dp),
        ) {
            // Entry card to the live demo, only when the caller offers one.
            if (onOpenDemo != null) {
                // This highlighted card is an entry point to the same onOpenDemo callback the
                // one-time prompt uses.
                Row(
                    Modifier.fillMaxWidth()
                        .appCard(Palette.cardRadius, highlighted = true)
                        .clickable { onOpenDemo() },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(
                        Modifier.size(36.dp).background(Palette.gold, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.TouchApp, null, Modifier.size(18.dp), tint = Palette.onAccent) }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            if (en) "Live demo" else "הדגמה בזמן אמת",
                            color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            if (en) "Swipe through everything on the app's own screens" else "החלקה בין הכול, על המסכים של האפליקציה",
                            color = Palette.dim, fontSize = 12.sp,
                        )
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(14.dp), tint = Palette.soft(0.4f))
                }
            }

            // === STYLE ===
            ChooserBox(
                icon = Icons.Filled.GridView,
                title = if (en) "Style" else "סגנון",
                value = Palette.style.name(en),
                open = styleOpen, onToggle = { styleOpen = !styleOpen },
                { StyleQuickRow(designUnlocked, onOpenPaywall, vm, en) },
            ) {
                // When the box is open it shows the full style list with descriptions; when
                // collapsed it shows StyleQuickRow, and both pick through pickStyle.
                StyleGrid(designUnlocked, onOpenPaywall, vm, en)
            }

            // === PALETTE === — the order of the colour groups depends on the style and on glass.
            val paletteGroups = when {
                // Group order is chosen case by case. POP with glass gives VIVID, HAPPY, LIGHT,
                // DARK, and POP without glass moves HAPPY to the front. Any other style with glass
                // also leads with VIVID. Without glass, LIGHT comes first and VIVID last.
                Palette.style == AppStyle.POP -> if (Palette.isGlass) listOf(
                    PaletteGroup.VIVID, PaletteGroup.HAPPY, PaletteGroup.LIGHT, PaletteGroup.DARK,
                ) else listOf(
                    PaletteGroup.HAPPY, PaletteGroup.LIGHT, PaletteGroup.VIVID, PaletteGroup.DARK,
                )
                Palette.isGlass -> listOf(PaletteGroup.VIVID, PaletteGroup.HAPPY, PaletteGroup.LIGHT, PaletteGroup.DARK)
                else -> listOf(PaletteGroup.LIGHT, PaletteGroup.HAPPY, PaletteGroup.DARK, PaletteGroup.VIVID)
            }
            ChooserBox(
                icon = Icons.Filled.PaletteIcon,
                title = if (en) "Colours" else "ערכת צבעים",
                value = Palette.palette.name(en),
                open = paletteOpen, onToggle = { paletteOpen = !paletteOpen },
                { PaletteRowContent(en, designUnlocked, onOpenPaywall, vm) },
            ) {
                // The open box lists every palette group in the order picked above; the collapsed
                // header shows PaletteRowContent instead.
                PaletteGrid(paletteGroups, en, designUnlocked, onOpenPaywall, vm)
            }

            // === MATERIAL ===
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionTitle(if (en) "MATERIAL" else "חומר")
                // The card is highlighted only while glass is active, so its frame follows
                // Palette.isGlass.
                Row(
                    Modifier.fillMaxWidth().appCard(Palette.cardRadius, highlighted = Palette.isGlass),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The preview tile glows and lightens its bars when glass is on, matching the
                    // card's highlight.
                    GlassPreviewMini(Palette.palette, Palette.isGlass)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            if (en) "Glass" else "זכוכית",
                            color = Palette.ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            if (en) "Glass surfaces over a field of colour — on top of any style."
                            else "משטחי זכוכית מעל שדה צבע — מעל כל סגנון שתבחר/י.",
                            color = Palette.dim, fontSize = 12.sp,
                        )
                    }
                }
                // Without the design feature the glass level is a locked card that opens the paywall.
                if (!designUnlocked) {
                    // Tapping anywhere on this locked card opens the paywall for DESIGN; no glass
                    // value can be changed from here.
                    Row(
                        Modifier.fillMaxWidth().appCard(16)
                            .clickable { onOpenPaywall(PremiumFeature.DESIGN) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(Icons.Filled.FilterNone, null, Modifier.size(20.dp), tint = Palette.gold)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    if (en) "Liquid Glass" else "זכוכית נוזלית",
                                    color = Palette.ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                                )
                                PremiumBadge()
                            }
                            Text(
                                if (en) "The app's surfaces in real glass, as much of it as you like."
                                else "המשטחים של האפליקציה בזכוכית אמיתית, כמה שרוצים ממנה.",
                                color = Palette.dim, fontSize = 12.sp,
                            )
                        }
                        Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), tint = Palette.soft(0.5f))
                    }
                } else {
                    // The slider value is Palette.glassLevel. The label reads "Off" at 0 or below,
                    // otherwise a rounded percentage: 0.625 gives Math.round(62.5) = 63, shown as
                    // "63%". Changes go to vm.setGlassLevel.
                    MeasureSlider(
                        Icons.Filled.Layers, Icons.Filled.FilterNone,
                        if (en) "Liquid Glass" else "זכוכית נוזלית",
                        if (en)
                            "At one end the glass is off altogether and the cards are painted. From there on, the further you go the more of what is behind shows through — and at the far end there is no material left at all, 100% clear."
                        else
                            "בקצה אחד הזכוכית כבויה לגמרי והכרטיסים מצוירים. משם והלאה, ככל שמתקדמים רואים יותר ממה שמאחוריהם — ובקצה השני לא נשאר חומר בכלל, 100% שקוף.",
                        Palette.glassLevel,
                        { d -> if (d <= 0.0) (if (en) "Off" else "כבוי") else "${Math.round(d * 100)}%" },
                        { vm.setGlassLevel(it) },
                    )
                }
                // Unlike glass, the contrast slider is shown whether or not DESIGN is unlocked. It
                // reads Palette.design.wallpaperDim, shows "None" at 0, and writes through
                // vm.setWallpaperDim.
                MeasureSlider(
                    Icons.Filled.Brightness7, Icons.Filled.NightsStay,
                    if (en) "Contrast" else "ניגודיות",
                    if (en)
                        "Takes light out of the background — your picture, or the palette's own colours — so the glass in front of it stands out. At the low end the background is left exactly as it is."
                    else
                        "מוציא אור מהרקע — התמונה שלך, או הצבעים של הערכה — כדי שהזכוכית שמעליו תבלוט. בקצה הנמוך הרקע נשאר בדיוק כמו שהוא.",
                    Palette.design.wallpaperDim,
                    { d -> if (d <= 0.0) (if (en) "None" else "ללא") else "${Math.round(d * 100)}%" },
                    { vm.setWallpaperDim(it) },
                )
                // Receives the paywall callback, so a locked background or photo choice opens the
                // BACKGROUNDS paywall.
                WallpaperRow(vm, state, onOpenPaywall)
            }

            Text(
                if (en) "The design applies everywhere: the clock, the history, and the business screens."
                else "העיצוב חל על כל האפליקציה: השעון, ההיסטוריה ומסכי העסק.",
                Modifier.fillMaxWidth().padding(bottom = 30.dp),
                color = Palette.dim, fontSize = 12.sp, textAlign = TextAlign.Center,
            )
        }
    }
}

/** Applies a style, or reports the locked design feature when it is premium and not owned. */
fun pickStyle(owned: Boolean, onLocked: (PremiumFeature) -> Unit, model: EarningsViewModel, style: AppStyle) {
    // Free styles, and any style once DESIGN is owned, pass straight through. A locked premium
    // style returns early, so setStyle is never called for it.
    if (style.isPremium() && !owned) {
        onLocked(PremiumFeature.DESIGN)
        return
    }
    // The model is given the style's key, not the enum value itself.
    model.setStyle(style.key)
}

/** Applies a palette, or reports the locked design feature when it is premium and not owned. */
fun pickPalette(owned: Boolean, onLocked: (PremiumFeature) -> Unit, model: EarningsViewModel, palette: AppPalette) {
    // Same gate as pickStyle, using the palette's isPremium property instead of a function.
    if (palette.isPremium && !owned) {
        onLocked(PremiumFeature.DESIGN)
        return
    }
    // The palette is stored by key through setTheme.
    model.setTheme(palette.key)
}

/** Leaves the design screen, telling the model first if the palette generation moved. */
private fun leaveAppDesignScreen(brokerGeneration: Int, model: EarningsViewModel, onBack: () -> Unit) {
    // Notify the model only if the palette changed while this screen was open.
    if (Palette.generation != brokerGeneration) {
        // Tells the model about the change only when the generation differs from the value
        // remembered when the screen opened, so opening and closing the screen with no change
        // triggers no update.
        model.designDidChange()
    }
    // onBack runs after the model has been told, so whatever screen comes next already sees the
    // updated design.
    onBack()
}

/** A box with a tappable header row (icon, title, value, arrow) above either
 *  the collapsed header content or, when open, the controls. */
@Composable
private fun ChooserBox(
    icon: ImageVector,
    title: String,
    value: String,
    open: Boolean,
    onToggle: () -> Unit,
    header: @Composable () -> Unit,
    controls: @Composable () -> Unit,
) {
    // appChip draws the box's background, and the 14 dp padding keeps the header and content off
    // its edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appChip(radius = 18)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Only the header row toggles the box; taps inside the controls or the header content
        // below go to their own handlers.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onToggle() },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                icon, contentDescription = null, tint = Palette.gold,
                modifier = Modifier.size(18.dp),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    title, color = Palette.ivory,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                // maxLines = 1 keeps a long style or palette name from pushing the header taller.
                Text(
                    value, color = Palette.soft(0.50f), fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            // The down arrow is turned 180 degrees while the box is open, so it points up.
            Icon(
                Icons.Filled.KeyboardArrowDown, contentDescription = null,
                tint = Palette.soft(0.40f),
                modifier = Modifier
                    .size(18.dp)
                    .rotate(if (open) 180f else 0f),
            )
        }

        // The two slots are never shown together: the collapsed header content is replaced by the
        // controls while open.
        if (open) controls() else header()
    }
}

/** Reads the first design screen flag. */
private fun appDesignFlagA(state: MutableState<Boolean>): Boolean = state.value

/** Writes the first design screen flag. */
private fun setAppDesignFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Writes the second design screen flag. */
private fun setAppDesignFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Reads the second design screen flag. */
private fun appDesignFlagB(state: MutableState<Boolean>): Boolean = state.value

/** Reads the third design screen flag. */
private fun appDesignFlagC(state: MutableState<Boolean>): Boolean = state.value

/** Writes the third design screen flag. */
private fun setAppDesignFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Clears the pending flag, then runs the result callback if the outcome was positive. */
private fun appDesignResult(result: (() -> Unit)?, pending: MutableState<Boolean>, enabled: Boolean) {
    setAppDesignFlagC(pending, false)
    if (enabled) result?.invoke()
}

/** Returns the first [count] items, except that a selected item lying beyond them is moved to
 *  the front, followed by the first `count - 1` items. */
internal fun <T> chooserPreview(items: List<T>, selected: (T) -> Boolean, count: Int): List<T> {
    // Example: items [a, b, c, d, e] with count 3. If d (index 3) is selected, the result is [d,
    // a, b]. If b is selected, or nothing is, the result is [a, b, c].
    val changedAt = items.indexOfFirst { selected(it) }
    // No match, or a match already inside the first count items, returns a plain prefix. An empty
    // list gives an empty result.
    if (changedAt < 0 || changedAt < count) return items.take(count)
    // The selected item takes one slot, so only count - 1 leading items follow it. With a count of
    // zero and a match, take(-1) throws, so count is expected to be at least 1.
    return listOf(items[changedAt]) + items.take(count - 1)
}

/**
 * One palette tile with its name underneath. The current palette gets a gold ring and a brighter,
 * semibold label, and the whole column is the tap target.
 */
@Composable
internal fun PaletteButton(palette: AppPalette, compact: Boolean, detailed: Boolean, premium: Boolean = false, onClick: () -> Unit) {
    // The current palette is found by comparing keys, not by object identity.
    val isCurrent = Palette.palette.key == palette.key
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Premium palettes carry a small badge in the swatch's top-end corner.
        Box(modifier = (if (isCurrent) Modifier.border(2.5.dp, Palette.gold, RoundedCornerShape(if (compact) 17.dp else 20.dp)) else Modifier).padding(3.dp), contentAlignment = Alignment.TopStart) {
            // The ring's corner radius (17 or 20 dp) is set to fit the 52 or 64 dp swatch inside
            // the 3 dp padding. As on the summary row, glass being on is passed as the swatch's
            // selected flag.
            PaletteSwatch(palette, Palette.isGlass, if (compact) 52 else 64)
            if (premium) PremiumBadge(Modifier.align(Alignment.TopEnd).padding(2.dp))
        }
        // The detailed flag is passed on to palette.name; PaletteGrid passes the English flag
        // here.
        Text(palette.name(detailed), color = if (isCurrent) Palette.ivory else Palette.dim, fontSize = 12.sp, fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
    }
}

@Composable
private fun SectionTitle(title: String) {
    // Small, bold, spaced-out caption in the dim colour, used for the MATERIAL heading and the
    // palette group titles.
    Text(title, modifier = Modifier.fillMaxWidth(), color = Palette.dim, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
}

// Palette swatch: a rounded colour tile with optional mesh glow, rain
// and miniature accent marks.
@Composable
fun PaletteSwatch(palette: AppPalette, selected: Boolean, swatchSize: Int) {
    // The corner radius is 26% of the size: a 64 dp swatch gets about 16.6 dp, a 34 dp one about
    // 8.8 dp. The border is brighter on light palettes (alpha 0.6) than on dark ones (0.12).
    Box(
        modifier = Modifier
            .size(swatchSize.dp)
            .clip(RoundedCornerShape((swatchSize * 0.26f).dp))
            .background(palette.bg)
            .border(
                1.dp,
                Color.White.copy(alpha = if (palette.isLight) 0.6f else 0.12f),
                RoundedCornerShape((swatchSize * 0.26f).dp)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Miniature mesh glow for vivid or selected palettes.
        if (palette.group == PaletteGroup.VIVID || selected) {
            // Reads mesh[0], mesh[1] and mesh[2], so any palette shown with a glow needs at least
            // three mesh colours.
            Canvas(Modifier.fillMaxSize()) {
                // Paints one radial glow centred at a fraction of the canvas size.
                fun glow(color: Color, alpha: Float, fx: Float, fy: Float, r: Float) {
                    // The gradient and the circle share one centre and one radius, so each glow
                    // fades to transparent exactly at its edge.
                    drawCircle(
                        Brush.radialGradient(
                            listOf(color.copy(alpha = alpha), Color.Transparent),
                            Offset(size.width * fx, size.height * fy), r
                        ),
                        radius = r, center = Offset(size.width * fx, size.height * fy)
                    )
                }
                // Top-right glow, centred at 85% of the width and 10% of the height, with a radius
                // of 90% of the width.
                glow(palette.mesh[0], 0.85f, 0.85f, 0.1f, size.width * 0.9f)
                glow(palette.mesh[1], 0.8f, 0.1f, 0.35f, size.width * 0.8f)
                // Centred at 105% of the height, just below the tile, so only the top of this glow
                // shows along the bottom edge.
                glow(palette.mesh[2], 0.75f, 0.5f, 1.05f, size.width * 0.9f)
            }
        }
        // Rain is drawn over the glow but under the miniature card and button.
        if (palette.rains) MatrixRain(0.95f, Modifier.fillMaxSize())

        // A miniature "card + button".
        Column(
            Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy((swatchSize * 0.09f).dp)
        ) {
            // The card bar is 56% by 20% of the swatch size; on a 52 dp swatch that is about 29 by
            // 10 dp. When selected it turns translucent white instead of the palette's surface
            // colour.
            Box(
                Modifier
                    .size((swatchSize * 0.56f).dp, (swatchSize * 0.20f).dp)
                    .background(
                        if (selected) Color.White.copy(alpha = if (palette.isLight) 0.55f else 0.18f)
                            else palette.surface,
                        RoundedCornerShape((swatchSize * 0.10f).dp)
                    )
            )
            // The accent pill is 42% by 14% of the swatch, shaped by CircleShape so its ends are
            // fully round.
            Box(
                Modifier
                    .size((swatchSize * 0.42f).dp, (swatchSize * 0.14f).dp)
                    .background(palette.accent, CircleShape)
            )
        }
    }
}

// Mini style preview used in the design screen: a small frame whose inner layout
// changes with the chosen style. A selected preview gets a glow and lighter blocks.
@Composable
fun StylePreviewMini(style: AppStyle, palette: AppPalette, selected: Boolean) {
    // Selected previews replace the surface colour with translucent white, stronger on light
    // palettes (0.6) than on dark ones (0.2).
    val block = if (selected) Color.White.copy(alpha = if (palette.isLight) 0.6f else 0.2f) else palette.surface
    // The block outline is white at 70% when selected, otherwise the palette's line colour at 35%.
    val border = (if (selected) Color.White else palette.line).copy(alpha = if (selected) 0.7f else 0.35f)
    Box(
        modifier = Modifier
            .size(76.dp, 58.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(palette.bg)
            .border(1.dp, Color.White.copy(alpha = if (palette.isLight) 0.55f else 0.12f), RoundedCornerShape(14.dp)),
    ) {
        // The glow is painted before the Column, so the blocks sit on top of it.
        if (selected) MiniGlow(palette)
        Column(
            modifier = Modifier.fillMaxSize().padding(7.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each style gets its own miniature layout of Mini bars and accent shapes. Only the
            // three styles listed here have a layout; for any other value the frame shows
            // background and glow only.
            when (style) {
                AppStyle.CLASSIC -> {
                    Mini(block, border, 20, 5)
                    Mini(block, border, 9, 4)
                    Box(Modifier.fillMaxWidth().height(8.dp).background(palette.accent, CircleShape))
                }
                AppStyle.POP -> {
                    // POP starts with a tall accent banner, then two side-by-side blocks, then a
                    // thin accent bar.
                    Box(Modifier.fillMaxWidth().height(18.dp).background(palette.accent, RoundedCornerShape(7.dp)))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) { Mini(block, border, 12, 6) }
                        Box(Modifier.weight(1f)) { Mini(block, border, 12, 6) }
                    }
                    Box(Modifier.fillMaxWidth().height(7.dp).background(palette.accent, CircleShape))
                }
                AppStyle.BENTO -> {
                    // BENTO uses the same arrangement as POP, but a neutral block replaces the
                    // accent banner and the blocks are less rounded.
                    Mini(block, border, 16, 5)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) { Mini(block, border, 12, 5) }
                        Box(Modifier.weight(1f)) { Mini(block, border, 12, 5) }
                    }
                    Box(Modifier.fillMaxWidth().height(7.dp).background(palette.accent, CircleShape))
                }
            }
        }
    }
}

// Small preview tile of a palette: its background, an optional glow of two mesh colours, and two
// rounded bars standing in for surfaces.
@Composable
fun GlassPreviewMini(p: AppPalette, highlighted: Boolean) {
    Box(
        modifier = Modifier
            .size(76.dp, 58.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(p.bg)
            .border(1.dp, Color.White.copy(alpha = if (p.isLight) 0.55f else 0.12f), RoundedCornerShape(14.dp)),
    ) {
        // The glow only appears in the highlighted state, which the design screen ties to glass
        // being on.
        if (highlighted) MiniGlow(p)
        // Highlighted bars are translucent white (0.55 on light palettes, 0.20 on dark ones);
        // otherwise the palette's own surface colour is used.
        val pre = if (highlighted) {
            Color.White.copy(alpha = if (p.isLight) 0.55f else 0.20f)
        } else p.surface
        val preBorder = (if (highlighted) Color.White else p.line).copy(alpha = if (highlighted) 0.75f else 0.35f)
        Column(
            Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Two stacked surface bars, 20 dp and 12 dp tall, both with a 7 dp corner radius.
            Mini(pre, preBorder, 20, 7)
            Mini(pre, preBorder, 12, 7)
        }
    }
}

@Composable
private fun MiniGlow(palette: AppPalette) {
    // Draws two radial glows: mesh[0] in the top-right corner and mesh[2] at the bottom-left edge.
    // Each has a fixed 70 dp radius, so on a 76 by 58 dp frame each glow covers most of the tile.
    Canvas(Modifier.fillMaxSize()) {
        drawCircle(
            Brush.radialGradient(listOf(palette.mesh[0].copy(alpha = 0.9f), Color.Transparent),
                Offset(size.width * 0.85f, size.height * 0.08f), 70.dp.toPx())
            , radius = 70.dp.toPx(), center = Offset(size.width * 0.85f, size.height * 0.08f))
        drawCircle(
            Brush.radialGradient(listOf(palette.mesh[2].copy(alpha = 0.8f), Color.Transparent),
                Offset(size.width * 0.15f, size.height * 1.0f), 70.dp.toPx())
            , radius = 70.dp.toPx(), center = Offset(size.width * 0.15f, size.height * 1.0f))
    }
}

/**
 * A full-width rounded bar of the given height h and radius r, in dp, with a thin 0.6 dp outline.
 * The previews stack these to sketch cards.
 */
@Composable
private fun Mini(color: Color, border: Color, h: Int, r: Int) = Box(
    Modifier.fillMaxWidth().height(h.dp).background(color, RoundedCornerShape(r.dp))
        .border(0.6.dp, border, RoundedCornerShape(r.dp)),
)

// A labelled value row above a slider flanked by two icons, with a hint line beneath.
@Composable
private fun MeasureSlider(
    low: ImageVector,
    high: ImageVector,
    label: String,
    hint: String,
    value: Double,
    format: (Double) -> String,
    onChange: (Double) -> Unit,
) {
    // The chip holds the label, the current value and the slider; the hint line sits below the
    // chip, outside it.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .appChip(20)
                .padding(horizontal = 16.dp)
                .padding(top = 10.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(label, color = Palette.ivory, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // The current value is shown through the caller's format function, for example
                // "Off" or "38%".
                Text(format(value), color = Palette.gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // Forcing left-to-right here keeps the low icon on the left and the slider filling
            // from the left, even when the rest of the screen is laid out right-to-left for
            // Hebrew.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(low, null, Modifier.size(16.dp), tint = Palette.soft(0.45f))
                    // steps = 7 gives nine stops: 0, 0.125, 0.25 and so on up to 1. The callback
                    // rounds as well, so a drag reading 0.3 becomes Math.round(2.4) = 2, times
                    // 0.125, which is 0.25.
                    Slider(
                        value = value.toFloat(),
                        // Snap to the nearest eighth and keep within 0..1
                        onValueChange = { onChange((Math.round(it / 0.125) * 0.125).coerceIn(0.0, 1.0)) },
                        modifier = Modifier.weight(1f),
                        valueRange = 0f..1f,
                        steps = 7,
                        colors = SliderDefaults.colors(
                            thumbColor = Palette.gold,
                            activeTrackColor = Palette.gold,
                            activeTickColor = Color.Transparent,
                            inactiveTrackColor = Palette.fill(0.15f),
                            inactiveTickColor = Color.Transparent,
                        ),
                    )
                    Icon(high, null, Modifier.size(16.dp), tint = Palette.soft(0.45f))
                }
            }
        }
        Text(hint, color = Palette.soft(0.5f), fontSize = 12.sp)
    }
}

/**
 * The wallpaper card: the current picture or a mesh gradient, a remove button when a photo is set,
 * a Choose or Change button, and a grid of built-in backdrops that can be expanded.
 */
@Composable
fun WallpaperRow(
    vm: EarningsViewModel,
    state: ClockState,
    onPremium: ((PremiumFeature) -> Unit)? = null,
) {
    val english = state.isEnglish
    // BACKGROUNDS is a separate premium feature from DESIGN, so photos and backdrops can be locked
    // while styles are not, or the other way round.
    val themed = PremiumStore.allows(PremiumFeature.BACKGROUNDS)
    val context = LocalContext.current
    // This scope belongs to the composition, so wallpaper work launched in it is cancelled if this
    // row leaves composition.
    val scope = rememberCoroutineScope()
    var showingAll by remember { mutableStateOf(false) }
    // Null results from the picker are ignored in onWallpaperPicked, so cancelling the picker
    // changes nothing.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri -> onWallpaperPicked(scope, state, vm, context, uri) }

    Column(
        Modifier.fillMaxWidth().appChip(radius = 18).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // When Wallpaper.image is null, the thumbnail falls back to a gradient from the
            // palette's first to its third mesh colour, with an image icon on top.
            Wallpaper.image?.let {
                Image(it, null, Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
            } ?: Box(
                Modifier.size(44.dp).background(Brush.linearGradient(listOf(Palette.mesh[0], Palette.mesh[2])), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Image, null, Modifier.size(16.dp), tint = Palette.onAccent.copy(alpha = 0.9f)) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(if (english) "Background picture" else "תמונת רקע",
                    color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The subtitle tells whether the background is the user's own photo or the
                // palette's own colours, based on Wallpaper.isSet.
                Text(
                    if (Wallpaper.isSet) {
                        if (english) "Your own photo" else "תמונה משלך"
                    } else if (english) "The palette's own colours" else "הצבעים של הערכה",
                    color = Palette.soft(0.5f), fontSize = 12.sp,
                )
            }
            if (Wallpaper.isSet) {
                // Removing the photo clears Wallpaper and then calls designDidChange, so the model
                // hears about the change at once, not only when the screen closes.
                Icon(
                    Icons.Filled.Delete, null,
                    Modifier.size(34.dp).clickable { Wallpaper.clear(); vm.designDidChange() }.padding(9.dp),
                    tint = Palette.red,
                )
            }
            Text(
                if (Wallpaper.isSet) (if (english) "Change" else "החלף") else (if (english) "Choose" else "בחר"),
                Modifier.appChip(radius = 14).clickable {
                    // Only with BACKGROUNDS owned does the tap open the system photo picker,
                    // limited to images. Otherwise the paywall callback runs, and when it is null
                    // the tap does nothing.
                    if (themed) launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    else onPremium?.invoke(PremiumFeature.BACKGROUNDS)
                }.padding(horizontal = 14.dp, vertical = 8.dp),
                color = Palette.gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // Collapsed, only the first five backdrops show, which is exactly one row of five.
        val visibleBackdrops = if (showingAll) AppBackdrops.all else AppBackdrops.all.take(5)
        // Backdrops are laid out five to a row. With 12 backdrops, the expanded grid has rows of
        // 5, 5 and 2.
        visibleBackdrops.chunked(5).forEach { rowBackdrops ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Every backdrop tile shows the premium badge while BACKGROUNDS is not owned; a
                // tap still reaches onWallpaperRowAction, which does the gate check.
                rowBackdrops.forEach { backdrop ->
                    BackdropButton(
                        backdrop = backdrop,
                        dark = english,
                        premium = !themed,
                    ) {
                        onWallpaperRowAction(backdrop, themed, onPremium, scope, context, state, vm)
                    }
                }
                // A short last row gets a weighted Spacer that takes up the leftover width, so its
                // fixed-size tiles stay at the start, under the full rows.
                if (rowBackdrops.size < 5) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        // The toggle under the grid switches between the five-tile preview and the full list.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            modifier = Modifier.clickable { showingAll = !showingAll },
        ) {
            val text = if (showingAll) {
                if (english) "Fewer" else "פחות"
            } else {
                // The count in the label is the full number of backdrops, not the number still
                // hidden.
                val count = AppBackdrops.all.size
                if (english) "All $count backgrounds" else "כל $count הרקעים"
            }
            Text(text, color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // The arrow turns 180 degrees while the full list is showing.
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(14.dp).rotate(if (showingAll) 180f else 0f),
                tint = Palette.gold,
            )
        }
    }
}

private fun readWallpaperFlag(
    st: MutableState<Boolean>
): Boolean = st.value

private fun writeWallpaperFlag(
    st: MutableState<Boolean>, v: Boolean
) {
    st.value = v
}

private fun onWallpaperPicked(
    scope: CoroutineScope, state: ClockState,
    model: EarningsViewModel, context: Context,
    uri: Uri?
) {
    // A null uri means the picker closed with no image chosen, so nothing is launched.
    if (uri == null) return
    scope.launch {
        // This passes the picked image's uri to the applyWallpaper overload that takes a uri; the
        // work runs inside the row's coroutine scope.
        applyWallpaper(state, model, context, uri)
    }
}

// Premium only: render the chosen backdrop into a bitmap at the screen's size
// off the main thread, set it as the wallpaper, and store the dim value the
// wallpaper returns when it differs from the current setting.
private fun applyWallpaper(
    hasLiveWallpaper: Boolean,
    premiumGate: ((PremiumFeature) -> Unit)?,
    scope: CoroutineScope, context: Context,
    state: ClockState, model: EarningsViewModel,
    design: AppBackdrop
) {
    // Without BACKGROUNDS the premium callback is told, if there is one, and nothing is rendered.
    if (!hasLiveWallpaper) {
        premiumGate?.invoke(PremiumFeature.BACKGROUNDS)
        return
    }
    scope.launch {
        val dm = context.resources.displayMetrics
        // Rendering a full-screen frame runs on the IO dispatcher; the rest of the block continues
        // where the scope's coroutine runs.
        val frame = withContext(Dispatchers.IO) {
            // The frame is rendered at the display's full pixel size, the same size the wallpaper
            // fills.
            AppBackdrops.render(context, design, dm.widthPixels, dm.heightPixels)
        }
        // Wallpaper.set returns a dim value for the new picture, and this value is compared
        // against the stored setting next.
        val dim = Wallpaper.set(frame)
        // A 0.01 tolerance skips writes for tiny differences. For example, a returned 0.375
        // against a stored 0.38 differs by 0.005, so no write happens; a returned 0.5 against 0.25
        // is written.
        if (abs(dim - state.settings.wallpaperDim) > 0.01)
            model.setWallpaperDim(dim)
        // designDidChange runs after every applied backdrop, whether or not the dim value changed.
        model.designDidChange()
    }
}

private fun onWallpaperRowAction(
    design: AppBackdrop, hasLiveWallpaper: Boolean,
    premiumGate: ((PremiumFeature) -> Unit)?, scope: CoroutineScope,
    context: Context, state: ClockState,
    model: EarningsViewModel
) {
    // Forwards a backdrop tap to applyWallpaper with the arguments reordered; the premium check
    // happens there.
    applyWallpaper(hasLiveWallpaper, premiumGate, scope, context, state, model, design)
}

// A small tappable tile that shows either a photo or a painted gradient backdrop,
// plus an optional premium badge and a caption.
@Composable
private fun BackdropButton(backdrop: AppBackdrop, dark: Boolean, premium: Boolean = false, onClick: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Tiles are a fixed 54 by 78 dp, not weighted, which is why WallpaperRow pads a short row
        // with a Spacer.
        Box(
            modifier = Modifier.size(54.dp, 78.dp).clip(RoundedCornerShape(12.dp))
                .border(1.dp, Palette.fill(0.22f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // Backdrops with a photo resource show that image. All others are painted from their
            // gradient and glow colours.
            if (backdrop.photo != null) {
                // The tile is small, so the photo is downsampled and remembered per id.
                val photo = remember(backdrop.id) {
                    // inSampleSize = 4 decodes at a quarter of the width and height, which is one
                    // sixteenth of the pixels, and the remember is keyed on the backdrop id.
                    backdrop.photo?.let {
                        BitmapFactory.decodeResource(
                            context.resources, it,
                            BitmapFactory.Options().apply { inSampleSize = 4 })
                    }
                }
                // If decodeResource returns null, the tile stays empty apart from its border and
                // badge.
                if (photo != null) {
                    Image(
                        photo.asImageBitmap(), null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            } else {
                // The draw lambda is remembered per backdrop, so it is rebuilt only when the
                // backdrop changes.
                val drawBg: DrawScope.() -> Unit = remember(backdrop) {
                    {
                        // A vertical gradient of the backdrop's base colours fills the tile first;
                        // the glows are drawn over it.
                        drawRect(Brush.verticalGradient(backdrop.base))
                        // Each column entry is unpacked into five numbers: the centre as a
                        // fraction of the tile (cx, cy), the spread (wx, wy), and warmth.
                        AppBackdrops.columns.forEach { c ->
                            val (cx, cy, wx, wy, warmth) = c
                            // A positive warmth picks the light colour at alpha 0.72; zero or
                            // negative warmth picks the deep colour at alpha 0.50.
                            val glow = if (warmth > 0f) backdrop.light else backdrop.deep
                            val a = if (warmth > 0f) 0.72f else 0.50f
                            // The gradient radius is 0.9 times the larger of the two spreads in
                            // pixels, so the glow fades out near the oval's edge.
                            val r = max(size.width * wx, size.height * wy) * 0.9f
                            val cr = Offset(size.width * cx, size.height * cy)
                            // The oval is centred on the column's point and measures 2.6 times wx
                            // of the width by 1.15 times wy of the height. For example, wx = 0.5
                            // gives an oval 1.3 tile widths across, wider than the tile, so its
                            // sides are clipped.
                            drawOval(Brush.radialGradient(listOf(glow.copy(a), glow.copy(0f)), center = cr, radius = r),
                                Offset(size.width * cx - size.width * wx * 1.3f, size.height * cy - size.height * wy * 0.575f),
                                Size(size.width * wx * 2.6f, size.height * wy * 1.15f))
                        }
                    }
                }
                Canvas(Modifier.fillMaxSize(), drawBg)
            }
            // The badge sits in the top-end corner over either kind of tile.
            if (premium) PremiumBadge(Modifier.align(Alignment.TopEnd).padding(4.dp))
        }
        // The caption is chosen by passing the english flag, which arrives here as the dark
        // parameter, to backdrop.name.
        Text(backdrop.name(dark), color = Palette.soft(0.5f), fontSize = 10.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}



/** The three styles side by side, the current one marked; a locked premium style opens the paywall. */
@Composable
private fun StyleQuickRow(unlocked: Boolean, onPaywall: (PremiumFeature) -> Unit, vm: EarningsViewModel, en: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Every AppStyle value gets an equal-width column. A tap goes through pickStyle, so a
        // locked style opens the paywall and is not applied.
        AppStyle.values().forEach { style ->
            Column(
                Modifier.weight(1f).clickable { pickStyle(unlocked, onPaywall, vm, style) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box {
                    // The style being previewed is drawn in the palette currently in use, and the
                    // active style gets the glowing look.
                    StylePreviewMini(style, Palette.palette, Palette.style == style)
                    // The badge appears only when a premium style is still locked; once DESIGN is
                    // owned, all badges go away.
                    if (style.isPremium() && !unlocked) PremiumBadge(Modifier.align(Alignment.TopEnd).padding(2.dp))
                }
                Text(style.name(en), color = if (Palette.style == style) Palette.ivory else Palette.dim, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/** Each style with its preview and a line about it. */
@Composable
private fun StyleGrid(unlocked: Boolean, onPaywall: (PremiumFeature) -> Unit, vm: EarningsViewModel, en: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Lists the same styles as StyleQuickRow, larger and each with its detail line; taps go
        // through pickStyle too.
        AppStyle.values().forEach { style ->
            Row(
                Modifier.fillMaxWidth().clickable { pickStyle(unlocked, onPaywall, vm, style) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                StylePreviewMini(style, Palette.palette, Palette.style == style)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(style.name(en), color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        // The inline badge next to the name marks a locked premium style, just as
                        // the corner badge does in the quick row.
                        if (style.isPremium() && !unlocked) PremiumBadge()
                    }
                    Text(style.detail(en), color = Palette.dim, fontSize = 12.sp)
                }
            }
        }
    }
}

/** All palettes, group by group in the given order, four to a row. */
@Composable
private fun PaletteGrid(groups: List<PaletteGroup>, en: Boolean, unlocked: Boolean, onPaywall: (PremiumFeature) -> Unit, vm: EarningsViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Groups appear in the order the caller passes in, which AppDesignScreen derives from the
        // style and glass setting.
        groups.forEach { g ->
            SectionTitle(g.title(en))
            // Each group's palettes are split into rows of four; a group of six makes one row of
            // four and one of two.
            AppPalettes.group(g).chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { p ->
                        Box(Modifier.weight(1f)) {
                            // The badge shows only on premium palettes while DESIGN is locked;
                            // taps go through pickPalette, which applies the palette or opens the
                            // paywall.
                            PaletteButton(p, compact = true, detailed = en, premium = p.isPremium && !unlocked) {
                                pickPalette(unlocked, onPaywall, vm, p)
                            }
                        }
                    }
                    // A short row is padded with weighted Spacers, two for a row of two, so its
                    // tiles keep the same width and column positions as a full row.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
