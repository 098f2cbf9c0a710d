package com.lanreren.goldclock.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Brightness7
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Palette as PaletteIcon
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.premium.PremiumStore
import kotlinx.coroutines.delay

/** עיצוב האפליקציה בדף משלו: סגנון שלם + צבעי בסיס + שכבת הזכוכית + הרקע. */
@Composable
fun AppDesignScreen(
    vm: EarningsViewModel,
    state: ClockState,
    onBack: () -> Unit,
    onOpenDemo: (() -> Unit)?,
    onOpenPaywall: (PremiumFeature) -> Unit,
) {
    // Read on each composition and passed down to every chooser, so all locked controls agree on
    // one answer.
    val designUnlocked = PremiumStore.allows(PremiumFeature.DESIGN)
    val en = state.isEnglish()
    var styleOpen by remember { mutableStateOf(false) }
    var paletteOpen by remember { mutableStateOf(false) }
    // The palette generation this screen was opened with.
    val generation = remember { Palette.generation }
    // Both the system back gesture and the title bar's back action go through here, so
    // endPreviewCycle always runs before onBack on either exit path.
    fun leave() {
        vm.endPreviewCycle(generation)
        onBack()
    }
    BackHandler { leave() }

    // Offer the tap demo once — the first time the design screen opens.
    var askAboutDemo by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once each time the screen enters composition. The offer is marked
    // before the 450 ms delay, so leaving within that delay still counts as offered and the prompt
    // will not come back.
    LaunchedEffect(Unit) {
        if (!state.settings.designDemoOffered && onOpenDemo != null) {
            vm.markDesignDemoOffered()
            delay(450)
            askAboutDemo = true
        }
    }
    if (askAboutDemo) {
        // The !! relies on askAboutDemo becoming true only after onOpenDemo was seen as non-null
        // in the effect above.
        DesignDemoOffer(en) { open -> askAboutDemo = false; if (open) onOpenDemo!!() }
    }

    Screen(
        if (en) "App design" else "עיצוב האפליקציה", { leave() },
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(26.dp),
        ) {
            // Entry card to the live demo, only when the caller offers one.
            if (onOpenDemo != null) {
                // Inside this branch onOpenDemo is smart-cast to non-null, so the click calls it
                // directly.
                Row(
                    Modifier.fillMaxWidth()
                        .appCard(Palette.cardRadius, lift = 14f, gradientBorder = true)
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
                label = if (en) "Style" else "סגנון",
                value = Palette.style.name(en),
                open = styleOpen, onToggle = { styleOpen = !styleOpen },
                { StyleQuickRow(designUnlocked, onOpenPaywall, vm, en) },
            ) {
                // The same flag and paywall callback go to the quick row and to the full grid, so
                // locking looks the same whether the box is open or closed.
                StyleGrid(designUnlocked, onOpenPaywall, vm, en)
            }

            // === PALETTE === — the order of the colour groups depends on the style and on glass.
            val paletteGroups = when {
                // POP puts HAPPY first with painted surfaces and VIVID first with glass. Every
                // other style with glass uses that same VIVID-first order, and without glass
                // starts from LIGHT. Each branch lists all four groups, so the grid never drops a
                // group.
                Palette.style == AppStyle.POP -> if (Palette.isGlass()) listOf(
                    PaletteGroup.VIVID, PaletteGroup.HAPPY, PaletteGroup.LIGHT, PaletteGroup.DARK,
                ) else listOf(
                    PaletteGroup.HAPPY, PaletteGroup.LIGHT, PaletteGroup.VIVID, PaletteGroup.DARK,
                )
                Palette.isGlass() -> listOf(PaletteGroup.VIVID, PaletteGroup.HAPPY, PaletteGroup.LIGHT, PaletteGroup.DARK)
                else -> listOf(PaletteGroup.LIGHT, PaletteGroup.HAPPY, PaletteGroup.DARK, PaletteGroup.VIVID)
            }
            ChooserBox(
                icon = Icons.Filled.PaletteIcon,
                label = if (en) "Colours" else "ערכת צבעים",
                value = Palette.palette.name(en),
                open = paletteOpen, onToggle = { paletteOpen = !paletteOpen },
                { PaletteQuickRow(en, designUnlocked, onOpenPaywall, vm) },
            ) {
                // The grid receives the group order worked out above for the current style and
                // glass state.
                PaletteGrid(paletteGroups, en, designUnlocked, onOpenPaywall, vm)
            }

            // === MATERIAL ===
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionTitle(if (en) "MATERIAL" else "חומר")
                // The gradient border follows the glass state, so the card previews the chosen
                // material.
                Row(
                    Modifier.fillMaxWidth().appCard(Palette.cardRadius, lift = 14f, gradientBorder = Palette.isGlass()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    GlassPreviewMini(Palette.palette, Palette.isGlass())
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
                    Row(
                        Modifier.fillMaxWidth().appCard(16f, lift = 14f)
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
                    // The label treats any level at or below zero as off. Otherwise it rounds to a
                    // whole percent, for example 0.374 gives "37%" and 1.0 gives "100%".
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
                // Contrast stays open without the design feature, unlike the glass level. At or
                // below zero it reads None, and 0.25 reads "25%".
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
                // The wallpaper row gets the paywall callback itself, so it handles its own
                // locking.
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
