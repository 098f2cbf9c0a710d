/*
 * Runs a step-by-step design picker that applies each choice straight to the live app through
 * EarningsViewModel and draws a sample home screen that reads Palette, so every pick shows at
 * once. DesignShowcaseScreen keeps all demo state in remembered MutableStates: the current
 * DemoStep, the light-or-dark answer, the toast text and its tick, the last swipe direction and
 * the running drag offset. It hands these to top-level helpers: advance moves within the current
 * list, restore reapplies the InitialDesign captured on entry, and finish commits. Swipes and
 * arrows both go through canGo and advance, so the bounds rule lives in one place. The preview
 * composables and the tune sliders then redraw from the updated Palette.
 */
package com.lanreren.goldclock.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.pointer.pointerInput
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.premium.PremiumStore
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.enums.EnumEntries
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import kotlin.math.roundToInt
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import com.lanreren.goldclock.pay.formatDurationHMS

/**
 * The design demo: swipe through the styles against a live preview, choose light or dark,
 * swipe through the palettes, and finish with the picture and glass controls.
 *
 * Picks apply to the live app behind a floating confirmation toast; Cancel and back
 * restore the design that was there before the demo.
 */
@Composable
fun DesignShowcaseScreen(
    vm: EarningsViewModel,
    state: ClockState,
    onFinish: () -> Unit,
    onOpenPaywall: () -> Unit,
) {
    // the premium designs can be tried while the demo is open
    DisposableEffect(Unit) {
        // Set when the screen enters composition and cleared when it leaves. The flag therefore
        // holds only while the demo is on screen. On dispose it is set to false, not back to
        // whatever it held before.
        PremiumStore.previewUnlocked = true
        onDispose { PremiumStore.previewUnlocked = false }
    }
    // True when the design feature is not allowed and the applied design uses a premium style or a
    // premium palette. It is recomputed from the live Palette on every recomposition. It shows the
    // trial note and sends Done down the fallback path in finish.
    val premiumLocked = !PremiumStore.allows(PremiumFeature.DESIGN) &&
        (Palette.style.isPremium() || Palette.palette.isPremium)
    val english = state.isEnglish

    // The current screen of the demo; every branch of the layout below switches on it.
    val step = remember { mutableStateOf(DemoStep.STYLE) }
    // The light-or-dark answer: null until BrightnessChooser reports one, then true for light and
    // false for dark. It only changes the order of the palette list; no palette is removed.
    val picked = remember { mutableStateOf<Boolean?>(null) }
    // The text of the confirmation toast; null hides it.
    val flash = remember { mutableStateOf<String?>(null) }
    // Bumped on every new message, so the auto-dismiss effect restarts even when the same text is
    // shown twice in a row.
    val flashTick = remember { mutableStateOf(0) }
    // 1 = forward, -1 = back: the preview swipes the same way
    val lastDirection = remember { mutableStateOf(1) }
    // The running horizontal drag offset in pixels for the gesture in progress. It is compared
    // with the threshold when the finger lifts, and reset to zero on end or cancel.
    val drag = remember { mutableStateOf(0f) }

    // the design before the demo, with a snapshot of the wallpaper — Cancel and back
    // restore all of it
    val initial = remember {
        // Captured once, on first composition, so later picks made in the demo never overwrite the
        // values that Cancel and system back return to.
        InitialDesign(
            state.settings.styleKey,
            state.settings.themeKey,
            state.settings.glassLevel,
            state.settings.wallpaperDim,
            Wallpaper.snapshot(),
        )
    }
    // The declaration order of DemoStep drives Continue, the Back link and the "n/total" counter.
    val steps = DemoStep.entries

    // the confirmation toast auto-dismisses (re-keys on each new pick)
    LaunchedEffect(flashTick.value) {
        // A new tick cancels the running delay and starts a fresh 2200 ms, so the newest message
        // always gets the full time. If the text is already null when the effect starts, it does
        // nothing.
        if (flash.value != null) { delay(2200); flash.value = null }
    }

    // palettes matching the brightness choice come first
    val palettes = remember(picked.value) {
        val p = picked.value
        if (p == null) com.lanreren.goldclock.ui.AppPalettes.all
        else com.lanreren.goldclock.ui.AppPalettes.all.filter { it.isLight == p } +
            com.lanreren.goldclock.ui.AppPalettes.all.filter { it.isLight != p }
    }

    val palettesCount = palettes.size
    // The number of items the arrows, the dots and canGo work across in this step. BRIGHTNESS and
    // TUNE get fixed counts, though their screens draw neither arrows nor dots. The when has no
    // else, so it must cover every DemoStep entry.
    val count = when (step.value) {
        DemoStep.STYLE -> AppStyle.entries.size
        DemoStep.PALETTE -> palettesCount
        DemoStep.BRIGHTNESS -> 2
        DemoStep.TUNE -> 1
    }
    // The position of the applied design within this step's list. If the applied palette is not in
    // the list, indexOfFirst gives -1 and coerceAtLeast turns it into 0, so the first dot lights
    // and canGo starts from a valid index.
    val index = when (step.value) {
        DemoStep.STYLE -> AppStyle.entries.indexOf(Palette.style).coerceAtLeast(0)
        DemoStep.PALETTE -> palettes.indexOfFirst { it.key == Palette.palette.key }
            .coerceAtLeast(0)
        DemoStep.BRIGHTNESS, DemoStep.TUNE -> 0
    }
    // System back does the same as Cancel: it puts the InitialDesign back and only then calls
    // onFinish.
    BackHandler { restore(vm, initial, onFinish) }

    // AppBackground is drawn first, so the column and the toast sit on top of it.
    Box(Modifier.fillMaxSize()) {
        AppBackground()
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            // top: Cancel (restores the design from before) • step label • invisible spacer
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel restores style, palette, glass level, wallpaper dim and the wallpaper
                // snapshot before leaving.
                Text(
                    if (english) "Cancel" else "ביטול",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Palette.dim,
                    modifier = Modifier.clickable { restore(vm, initial, onFinish) },
                )
                Spacer(Modifier.weight(1f))
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The step title. Each of the four DemoStep entries has its own text, in
                    // English or Hebrew.
                    Text(
                        when (step.value) {
                            DemoStep.STYLE -> if (english) "Pick a style" else "בחר סגנון"
                            DemoStep.PALETTE -> if (english) "Pick a colour" else "בחר צבע"
                            DemoStep.BRIGHTNESS -> if (english) "Light or dark?" else "בהירים או כהים?"
                            DemoStep.TUNE -> if (english) "The finishing touches" else "כוונון אחרון"
                        },
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = Palette.ivory,
                    )
                    // A counter from the step's place in DemoStep.entries, plus a hint for that
                    // step. Example: the second of the four entries shows "2/4" before the hint.
                    Text(
                        "${steps.indexOf(step.value) + 1}/${steps.size}" + when (step.value) {
                            DemoStep.STYLE, DemoStep.PALETTE ->
                                if (english) " · swipe to try" else " · החלק כדי לנסות"
                            DemoStep.TUNE ->
                                if (english) " · the picture and the glass"
                                else " · התמונה והזכוכית"
                            DemoStep.BRIGHTNESS ->
                                if (english) " · pick one" else " · בחר אחד"
                        },
                        fontSize = 10.5.sp,
                        color = Palette.dim,
                    )
                }
                // Together with the spacer before the label column, this splits the spare width
                // evenly. The invisible copy of Cancel then balances the visible one.
                Spacer(Modifier.weight(1f))
                // invisible counterweight so the label stays centered
                Text(
                    if (english) "Cancel" else "ביטול",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.alpha(0f),
                )
            }

            // This step replaces the preview and controls with the two brightness cards. Picking a
            // card records the answer. It switches to the first palette of that brightness only
            // when the applied palette is of the other kind, shows a toast, then moves to PALETTE.
            // Back from here goes to STYLE.
            if (step.value == DemoStep.BRIGHTNESS) {
                // ===== the brightness chooser =====
                BrightnessChooser(
                    english = english,
                    onBack = { step.value = DemoStep.STYLE },
                    onChange = { light ->
                        picked.value = light
                        if (Palette.palette.isLight != light) AppPalettes.all.firstOrNull { it.isLight == light }?.let { vm.setTheme(it.key) }
                        flash.value = if (english)
                            (if (light) "Light it is — the styles follow." else "Dark it is — the styles follow.")
                        else
                            (if (light) "המסך הבא יהיה בהיר." else "המסך הבא יהיה כהה.")
                        flashTick.value++
                        step.value = DemoStep.PALETTE
                    },
                )
            } else if (step.value == DemoStep.TUNE) {
                // ===== the finishing-touches step =====
                Box(
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.43f)
                        .padding(top = 6.dp),
                    contentAlignment = Alignment.Center,
                ) { PreviewClock(english) }

                // the controls
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp)
                        .padding(top = 14.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) { TuneControls(vm, state) }

                // Done commits through finish, passing premiumLocked and the paywall opener. Back
                // from this step always returns to PALETTE rather than following DemoStep order.
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 24.dp)
                        .padding(top = 10.dp, bottom = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GoldPill(if (english) "Done" else "סיום") {
                        finish(vm, premiumLocked, onFinish, onOpenPaywall)
                    }
                    Text(
                        if (english) "Back" else "חזרה",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        color = Palette.dim,
                        modifier = Modifier
                            .appChip(16)
                            .clickable { step.value = DemoStep.PALETTE }
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                    )
                }
            } else {
            // ===== the preview; drag it to swipe the demo =====
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 6.dp)
                    .pointerInput(step.value, index, count, palettes) {
                        // Keyed on the step and the current position, so the detector restarts
                        // when either changes. A drag toward a side canGo refuses is scaled by
                        // 0.22 on every event, so the offset stays short: with steady 50 px moves
                        // it settles near 14 px (x = (x + 50) × 0.22), well under the 60 dp
                        // threshold.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val threshold = 60.dp.toPx()
                                when {
                                    // A drag to the left makes the offset negative; past 60 dp it
                                    // moves forward (+1). A drag to the right past 60 dp moves
                                    // back (-1). Any shorter drag changes nothing, and the offset
                                    // is cleared either way.
                                    drag.value < -threshold ->
                                        advance(index, 1, count, palettes, step, vm, lastDirection)
                                    drag.value > threshold ->
                                        advance(index, -1, count, palettes, step, vm, lastDirection)
                                }
                                drag.value = 0f
                            },
                            onDragCancel = { drag.value = 0f },
                            onHorizontalDrag = { change, d ->
                                change.consume()
                                val next = drag.value + d
                                // rubber-band where the swipe can't go
                                val go = if (next < 0f) 1 else -1
                                drag.value = if (canGo(index, count, go)) next
                                             else next * 0.22f
                            },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The target key changes only when the style key, the theme key or the on/off
                // state of glass changes, and that is when the card slides. Moving between two
                // non-zero glass levels keeps the same key, so the card redraws in place. The
                // transition reads lastDirection, which advance sets before applying a pick.
                androidx.compose.animation.AnimatedContent(
                    targetState = "${state.settings.styleKey}-${state.settings.themeKey}-" +
                        (state.settings.glassLevel > 0),
                    transitionSpec = {
                        // the card travels with the swipe direction
                        (slideInHorizontally { if (lastDirection.value > 0) it else -it } + fadeIn()) togetherWith
                            (slideOutHorizontally { if (lastDirection.value > 0) -it else it } + fadeOut())
                    },
                    label = "preview",
                ) { PreviewClock(english) }
            }

            // ===== the gold controls =====
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp)
                    .padding(top = 8.dp, bottom = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // the arrows and the dots are a left-to-right island
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // Forced left-to-right, so the left chevron always steps back (-1) and the
                    // right one forward (+1), even when the app runs in Hebrew.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Disabled at index 0. Pressing it takes the same path as a right swipe.
                        Arrow(
                            Icons.Filled.ChevronLeft,
                            canGo(index, count, -1),
                        ) { advance(index, -1, count, palettes, step, vm, lastDirection) }
                        // the label reads in the app's own direction
                        CompositionLocalProvider(
                            LocalLayoutDirection provides if (english) LayoutDirection.Ltr else LayoutDirection.Rtl,
                        ) {
                            // This branch renders only on STYLE or PALETTE. Outside STYLE, the
                            // label names the applied palette.
                            val label = when (step.value) {
                                DemoStep.STYLE -> Palette.style.name(english)
                                else -> Palette.palette.name(english)
                            }
                            // Keyed on the label text, so the name slides up and fades each time a
                            // pick changes it.
                            AnimatedContent(
                                targetState = label,
                                transitionSpec = {
                                    (fadeIn() + slideInVertically { it / 2 }) togetherWith
                                        (fadeOut() + slideOutVertically { -it / 2 })
                                },
                                label = "label",
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(
                                    it,
                                    textAlign = TextAlign.Center,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Palette.gold,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                        // Disabled at the last index, where canGo(index, count, 1) fails. Pressing
                        // it takes the same path as a left swipe.
                        Arrow(
                            Icons.Filled.ChevronRight,
                            canGo(index, count, 1),
                        ) { advance(index, 1, count, palettes, step, vm, lastDirection) }
                    }
                    // the dots
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The active item is an 18 dp wide pill and the rest are 6 dp dots.
                        // Example: count 5 and index 2 draw dot, dot, pill, dot, dot.
                        for (i in 0 until count) Box(
                            Modifier
                                .size(if (i == index) 18.dp else 6.dp, 6.dp)
                                .background(
                                    if (i == index) Palette.gold else Palette.fill(0.18f),
                                    CircleShape,
                                ),
                        )
                    }
                }
                // a premium look on trial: the note opens the paywall
                if (premiumLocked) {
                    // Shown only while premiumLocked holds, so it disappears as soon as a free
                    // style and a free palette are both applied.
                    Row(
                        Modifier
                            .background(Palette.gold, CircleShape)
                            .clickable { onOpenPaywall() }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.AutoAwesome,
                            null,
                            Modifier.size(12.dp),
                            tint = Palette.onAccent,
                        )
                        Text(
                            if (english) "Part of Premium — try it now, keep it with a subscription"
                            else "חלק מהמנוי — אפשר להתנסות עכשיו, ולשמור עם מנוי",
                            textAlign = TextAlign.Center,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Palette.onAccent,
                        )
                    }
                }
                // the Continue pill
                GoldPill(if (english) "Continue" else "המשך") {
                    // The message depends on the step being left; PALETTE falls to the else
                    // branch. The toast tick is then bumped, and the step moves to the next
                    // DemoStep entry in declaration order.
                    flash.value = when (step.value) {
                        DemoStep.STYLE -> if (english) "Set · now, the colour." else "נקבע · עכשיו, הצבע."
                        else -> if (english) "Set · the finishing touches next." else "נקבע · עכשיו הכיוונון."
                    }
                    flashTick.value++
                    // one choice per screen: the next step follows
                    step.value = steps[steps.indexOf(step.value) + 1]
                }
                // the back link — not on the first step
                if (step.value != DemoStep.STYLE) {
                    // Steps back one entry in DemoStep order. The link is shown only outside
                    // STYLE.
                    Text(
                        if (english) "Back" else "חזרה",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        color = Palette.dim,
                        modifier = Modifier.clickable {
                            step.value = steps[steps.indexOf(step.value) - 1]
                        },
                    )
                }
            }
            }
        }

        // ===== the confirmation toast =====
        androidx.compose.animation.AnimatedVisibility(
            visible = flash.value != null,
            modifier = Modifier.align(Alignment.TopCenter)
                .statusBarsPadding().padding(top = 84.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The toast is anchored top-centre, 84 dp under the status bar, so it floats over the
            // step header without shifting the layout.
            Row(
                Modifier.appCard(22, null, 0).padding(horizontal = 16.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.CheckCircle,
                    null,
                    Modifier.size(14.dp),
                    tint = Palette.gold,
                )
                // orEmpty is needed because during the fade-out flash.value is already null. The
                // text goes blank while the row fades.
                Text(
                    flash.value.orEmpty(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Palette.ivory,
                )
            }
        }
    }
}

@Suppress("UNUSED_PARAMETER")
private fun flash(counter: MutableState<Int>, messageState: MutableState<String>, message: String, durationSec: Long) {
    counter.value += 1
    messageState.value = message
}

/** Moves by [delta] within the current step's list and applies the new pick. */
private fun advance(
    index: Int,
    delta: Int,
    count: Int,
    palettes: List<AppPalette>,
    stepState: MutableState<DemoStep>,
    model: EarningsViewModel,
    directionState: MutableState<Int>,
) {
    // An out-of-range move returns before anything changes, so neither the direction nor the
    // design is touched.
    if (!canGo(index, count, delta)) return
    // Stored before the setter runs, so the preview's transition, which reads it when the new key
    // arrives, slides in the direction of this move.
    directionState.value = delta
    // Example: in STYLE with index 2 and delta 1, next is 3 and AppStyle.entries[3].key is
    // applied.
    val next = index + delta
    when (stepState.value) {
        // Indexes AppStyle.entries, the same list the screen used to compute index.
        DemoStep.STYLE -> model.setStyle(AppStyle.entries[next].key)
        // Indexes the reordered list passed in, not AppPalettes.all, so the move matches the dots
        // and the position on screen.
        DemoStep.PALETTE -> model.setTheme(palettes[next].key)
        else -> Unit
    }
}

/** Puts the initial design back. */
private fun restore(model: EarningsViewModel, initial: InitialDesign, onApplied: () -> Unit) {
    // The design values go back first, then the wallpaper. The callback runs only after all five
    // have been restored.
    model.setStyle(initial.style)
    model.setTheme(initial.palette)
    model.setGlassLevel(initial.level)
    model.setWallpaperDim(initial.dim)
    Wallpaper.restore(initial.wallpaper)
    onApplied()
}

/** Marks the design as picked; with [replayWallpaper], premium picks fall back to free ones first. */
private fun finish(
    model: EarningsViewModel,
    replayWallpaper: Boolean,
    onFinished: () -> Unit,
    onPhotoRequested: () -> Unit,
) {
    // This runs on both paths, before any premium fallback is applied.
    model.markDesignPickedAtStart()
    // In DesignShowcaseScreen this flag is premiumLocked.
    if (replayWallpaper) {
        // A premium style is replaced with BENTO and a premium palette with the "onyx" key. A free
        // style or palette is left as it is. designDidChange follows either way.
        if (Palette.style.isPremium()) model.setStyle(AppStyle.BENTO.key)
        if (Palette.palette.isPremium) model.setTheme("onyx")
        model.designDidChange()
        // onFinished runs before onPhotoRequested, which DesignShowcaseScreen wires to the paywall
        // opener.
        onFinished()
        onPhotoRequested()
    } else {
        // When the flag is false, the picks are kept exactly as applied.
        model.designDidChange()
        onFinished()
    }
}

// Switching light/dark also switches to the first palette of that kind.
private fun onThemeModeChanged(
    isLight: Boolean,
    modeState: MutableState<Boolean>,
    model: EarningsViewModel,
    stepState: MutableState<DemoStep>,
    flashCount: MutableState<Int>,
    flashMessage: MutableState<String>,
    isEnglish: Boolean,
) {
    modeState.value = isLight
    if (Palette.palette.isLight != isLight) {
        AppPalettes.all.firstOrNull { it.isLight == isLight }?.let { model.setTheme(it.key) }
    }
    stepState.value = DemoStep.PALETTE
    flash(
        flashCount,
        flashMessage,
        if (isEnglish) "Now pick a colour" else "עכשיו בחר צבע",
        2,
    )
}

private fun onStepNext(
    entries: EnumEntries<DemoStep>,
    stepState: MutableState<DemoStep>,
    isEnglish: Boolean,
    flashCount: MutableState<Int>,
    flashMessage: MutableState<String>,
) {
    val playing = stepState.value
    stepState.value = entries[entries.indexOf(stepState.value) + 1]
    if (playing == DemoStep.STYLE) {
        flash(
            flashCount,
            flashMessage,
            if (isEnglish) "Style chosen" else "בחרת סגנון",
            2,
        )
    }
    if (playing == DemoStep.PALETTE) {
        flash(
            flashCount,
            flashMessage,
            if (isEnglish) "Colour chosen" else "בחרת צבע",
            2,
        )
    }
}

private fun onStepBack(entries: EnumEntries<DemoStep>, stepState: MutableState<DemoStep>) {
    stepState.value = entries[entries.indexOf(stepState.value) - 1]
}

/** A full-width gold pill button. */
@Composable
fun GoldPill(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole pill, padding included, takes taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.gold, CircleShape)
            .clickable(onClick = onClick)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        // onAccent text on the gold fill, matching the other gold surfaces on this screen.
        Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Palette.onAccent)
    }
}

/** A small round arrow button, dimmed while disabled. */
@Composable
private fun Arrow(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // A disabled arrow is dimmed twice: the chip at 0.45 alpha and the icon tint at 0.25.
    // clickable(enabled = false) ignores taps.
    Box(
        modifier = Modifier
            .size(38.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .appChip(19)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Palette.ivory.copy(alpha = if (enabled) 0.8f else 0.25f),
        )
    }
}

@Composable
private fun BrightnessChooser(english: Boolean, onBack: () -> Unit, onChange: (Boolean) -> Unit) {
    // Two cards, one for Light and one for Dark, each showing up to four accent
    // swatches from that family; tapping a card reports the chosen brightness.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // This spacer and the one after the cards split the spare height evenly, so the cards sit
        // between the header text and the Back link.
        Spacer(Modifier.weight(1f))
        Text(if (english) "Which colours do you prefer?" else "איזה צבעים אתה מעדיף?", color = Palette.ivory,
            fontSize = 18.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 18.dp))
        Text(if (english) "You can see them all either way — this only decides the order."
            else "אפשר לראות את כולם בכל מקרה — זה רק קובע את הסדר.",
            color = Palette.dim, fontSize = 12.5.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 30.dp))
        Row(Modifier.padding(horizontal = 22.dp).padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // The Light card is emitted first and Dark second. In a right-to-left layout the Row
            // places the first card on the right.
            for (light in listOf(true, false)) {
                // Takes palettes in AppPalettes.all order. A family with fewer than four gives
                // fewer swatches, and none if it is empty.
                val palettes = AppPalettes.all.filter { it.isLight == light }.take(4)
                // weight(1f) gives both cards equal width, and min height 250 dp keeps them level.
                // A tap anywhere on a card reports that card's brightness.
                Column(
                    Modifier.weight(1f).heightIn(min = 250.dp).cardSurface(26)
                        .clickable { onChange(light) }
                        .padding(horizontal = 10.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Icon(
                        if (light) Icons.Filled.WbSunny else Icons.Filled.NightsStay,
                        null, modifier = Modifier.size(34.dp),
                        tint = Color(if (light) 0xFFE0A93B else 0xFF8FA6E8)
                    )
                    Text(
                        if (light) (if (english) "Light" else "בהירים") else (if (english) "Dark" else "כהים"),
                        color = Palette.ivory, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text(
                        if (light)(if (english) "White surfaces, open and airy" else "משטחים לבנים, אווריריים")
                        else (if (english) "Deep surfaces, easy at night" else "משטחים עמוקים, נוחים בלילה"),
                        color = Palette.dim, fontSize = 11.5.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 6.dp))
                    // Accent colours of the first palettes in this family, taken
                    // straight from AppPalettes.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Each swatch is the palette's accent colour with a faint ring, so a
                        // colour close to the card surface still shows its edge.
                        palettes.forEach { p ->
                            Box(Modifier.size(14.dp).background(p.accent, CircleShape)
                                .border(1.dp, Palette.fill(0.18f), CircleShape))
                        }
                    }
                }
            }
        }
        Spacer(Modifier.weight(1f))
        // Calls onBack, which the screen wires to STYLE.
        Text(if (english) "Back" else "חזרה", color = Palette.dim, fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.clickable(onClick = onBack).padding(top = 6.dp, bottom = 18.dp))
    }
}

/**
 * Sliders for the glass level and the wallpaper contrast, followed by the wallpaper row.
 */
@Composable
private fun TuneControls(
    model: EarningsViewModel,
    state: ClockState,
) {
    val isEnglish = state.isEnglish
    // The glass slider reads Palette.glassLevel and writes through setGlassLevel, so the preview
    // and the slider follow the same value. A value of 0 reads Off. 0.375 reads 38%, since 37.5
    // rounds up.
    TuneSlider(
        title = if (isEnglish) "Liquid Glass" else "זכוכית נוזלית",
        value = Palette.glassLevel,
        format = { d ->
            if (d <= 0.0) (if (isEnglish) "Off" else "כבוי") else "${(d * 100).roundToInt()}%"
        },
        onChange = { model.setGlassLevel(it) },
    )
    // The contrast slider reads Palette.design.wallpaperDim and writes through setWallpaperDim; 0
    // reads None.
    TuneSlider(
        title = if (isEnglish) "Contrast" else "ניגודיות",
        value = Palette.design.wallpaperDim,
        format = { d ->
            if (d <= 0.0) (if (isEnglish) "None" else "ללא") else "${(d * 100).roundToInt()}%"
        },
        onChange = { model.setWallpaperDim(it) },
    )
    WallpaperRow(model, state)
}

/** A full-width, weight-balanced tune row (label + live value + slider). */
@Composable
private fun TuneSlider(
    title: String,
    value: Double,
    format: (Double) -> String,
    onChange: (Double) -> Unit,
) {
    // Label and live value share the first row; the slider sits below them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appChip(20)
            .padding(horizontal = 16.dp)
            .padding(top = 10.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The weighted spacer pushes the live value to the far end from the title, whichever way
        // the layout runs.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = title, color = Palette.ivory, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = format(value), color = Palette.gold, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The slider is always LTR so the minimum is the left edge; values snap to steps of 0.125.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // steps = 7 adds seven stops between the ends, giving nine positions: 0, 0.125 up to
            // 1. onValueChange repeats the snap before calling onChange. Example: 0.3 / 0.125 =
            // 2.4, rounds to 2, giving 0.25. coerceIn keeps the result within 0 to 1.
            Slider(
                value = value.toFloat(),
                onValueChange = { v -> onChange((((v / 0.125).roundToInt()) * 0.125).coerceIn(0.0, 1.0)) },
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
        }
    }
}

@Composable
private fun PreviewClock(z: Boolean) {
    // The style is read once per composition. It decides padding, spacing, the top row, the body
    // and the button shape.
    val style = Palette.style
    // The sample amount shared by the Bento and Classic bodies. Bento shows its last two
    // characters smaller.
    val money = "₪182.4530"
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = if (style == AppStyle.CLASSIC) 18.dp else 14.dp)
            .padding(top = 26.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(if (style == AppStyle.CLASSIC) 14.dp else 10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Top row: history and work icons on one side, work and settings icons on the other
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Pop uses 30 dp chips with corner value 15, Bento uses corner value 10 with the
                // site title and date in the weighted middle, and Classic uses bare 15 dp gold
                // icons.
                when (style) {
                    AppStyle.POP -> {
                        PIcon(Icons.Filled.History, 30, 15); PIcon(Icons.Filled.Work, 30, 15)
                        Spacer(Modifier.weight(1f))
                        PIcon(Icons.Filled.Work, 30, 15); PIcon(Icons.Filled.Settings, 30, 15)
                    }
                    AppStyle.BENTO -> {
                        PIcon(Icons.Filled.History, 30, 10); PIcon(Icons.Filled.Work, 30, 10)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(if (z) "Sea Restaurant" else "מסעדת הים", color = Palette.ivory, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                            Text(if (z) "Wednesday, 16 September" else "יום רביעי, 16 בספטמבר", color = Palette.dim, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                        }
                        PIcon(Icons.Filled.Work, 30, 10); PIcon(Icons.Filled.Settings, 30, 10)
                    }
                    AppStyle.CLASSIC -> {
                        Icon(Icons.Filled.History, null, Modifier.size(15.dp), tint = Palette.gold)
                        Icon(Icons.Filled.Work, null, Modifier.size(15.dp), tint = Palette.gold)
                        Spacer(Modifier.weight(1f))
                        Icon(Icons.Filled.Work, null, Modifier.size(15.dp), tint = Palette.gold)
                        Icon(Icons.Filled.Settings, null, Modifier.size(15.dp), tint = Palette.gold)
                    }
                }
            }
            // Site caption centred over the top row (Classic only)
            if (style == AppStyle.CLASSIC) {
                Text(if (z) "SEA RESTAURANT" else "מסעדת הים", modifier = Modifier.align(Alignment.Center),
                    color = Palette.gold.copy(alpha = 0.85f), fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
            }
        }

        // Each style draws its own sample body; PopPreviewBody does not take the shared amount.
        when (style) {
            AppStyle.POP -> PopPreviewBody(z)
            AppStyle.BENTO -> BentoPreviewBody(z, money)
            AppStyle.CLASSIC -> ClassicPreviewBody(z, money)
        }

        // This weighted spacer pushes the Start shift button to the bottom of the preview,
        // whatever the height of the body.
        Spacer(Modifier.weight(1f))

        // Pop without glass gets a raised button: a darker layer behind the gold face, showing 5
        // dp below it. Every other case is flat, with corner 26 dp for Classic and 22 dp
        // otherwise.
        if (style == AppStyle.POP && !Palette.isGlass) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // matchParentSize with top padding makes the shadow layer as wide as the face and
                // shifted down 5 dp. Its colour is gold mixed with black at 0.2. The face is drawn
                // after it, on top.
                Box(Modifier.matchParentSize().padding(top = 5.dp)
                    .background(Palette.mix(Palette.gold, Color.Black, 0.2f), RoundedCornerShape(22.dp)))
                Box(Modifier.fillMaxWidth().background(Palette.gold, RoundedCornerShape(22.dp)).padding(vertical = 15.dp),
                    contentAlignment = Alignment.Center) {
                    Text(if (z) "Start shift" else "התחל משמרת", color = Palette.onAccent, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            Box(Modifier.fillMaxWidth().background(Palette.gold, RoundedCornerShape(if (style == AppStyle.CLASSIC) 26.dp else 22.dp)).padding(vertical = 15.dp),
                contentAlignment = Alignment.Center) {
                Text(if (z) "Start shift" else "התחל משמרת", color = Palette.onAccent, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// A small gold icon drawn centred inside a chip.
@Composable
private fun PIcon(vector: ImageVector, size: Int, chip: Int) {
    // size is the outer square in dp, and chip is passed to appChip for the chip shape. The icon
    // stays at 13 dp for every size.
    Box(
        modifier = Modifier.size(size.dp).appChip(chip),
        contentAlignment = Alignment.Center,
    ) { Icon(vector, null, tint = Palette.gold, modifier = Modifier.size(13.dp)) }
}

// Classic preview body: a status row with the money total, the shift card, a totals row
// and the goals card. When z is set the labels are English, otherwise Hebrew.
@Composable
private fun ClassicPreviewBody(z: Boolean, money: String) {
    androidx.compose.foundation.layout.Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
    ) {
        // A highlighted, prominent card with the status dot, the amount and a caption, centred.
        Column(
            modifier = Modifier.fillMaxWidth().cardSurface(26, highlighted = true, prominent = true)
                .padding(vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                Box(
                    Modifier.size(7.dp).background(Palette.ok, CircleShape)
                )
                Text(if (z) "Active" else "פעיל", fontSize = 11.sp, color = Palette.ok)
            }
            Ltr {
                // Ivory under glass, goldSoft otherwise, in a serif face at 36 sp.
                Text(money, fontSize = 36.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif,
                    color = if (Palette.isGlass) Palette.ivory else Palette.goldSoft)
            }
            Text(if (z) "Hold for rate breakdown" else "לחיצה ארוכה לפירוט שכר", fontSize = 11.sp, color = Palette.dim)
        }
        PreviewShiftCard(z)
        // The totals row puts PremiumBeta's sample amount and the caption at opposite ends.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().appCard(18, padding = 13)) {
            Ltr { PremiumBeta() }
            Spacer(Modifier.weight(1f))
            Text(if (z) "Today's total" else "סה״כ היום", fontSize = 15.sp, color = Palette.dim)
        }
        PreviewGoalsCard(z)
    }
}

@Composable
private fun BentoPreviewBody(english: Boolean, money: String) {
    // The Bento body is made of a hero tile, two stat tiles, the shift card and the goals card,
    // spaced 10 dp.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Hero "state" tile
        Column(
            modifier = Modifier.fillMaxWidth().appCard(padding = 14),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(Modifier.size(7.dp).background(Palette.ok, CircleShape))
                Text(
                    if (english) "ACTIVE" else "\u05e4\u05e2\u05d9\u05dc",
                    color = Palette.ok, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp,
                )
                Spacer(Modifier.weight(1f))
                Ltr {
                    // 4380 seconds is 1 hour 13 minutes, passed as sample elapsed time.
                    ShowcaseElapsedTime(seconds = 4380, color = Palette.ivory, weight = FontWeight.SemiBold)
                }
            }
            Ltr {
                // Main amount large, last two characters smaller and faded
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = Palette.ivory, fontSize = 38.sp, fontWeight = FontWeight.Bold)) {
                            // For "₪182.4530", dropLast(2) gives "₪182.45" at 38 sp. takeLast(2)
                            // below gives "30" at 22 sp and 45% alpha.
                            append(money.dropLast(2))
                        }
                        withStyle(
                            SpanStyle(
                                color = Palette.ivory.copy(alpha = 0.45f),
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        ) {
                            append(money.takeLast(2))
                        }
                    },
                    maxLines = 1,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The rail fraction 0.62 matches the 62% written beside it.
                ProgressRail(0.62, Modifier.weight(1f))
                Text(
                    if (english) "62% of today's goal" else "62% \u05de\u05d9\u05e2\u05d3 \u05d4\u05d9\u05d5\u05dd",
                    color = Palette.dim, fontSize = 9.5.sp,
                )
            }
        }
        // Stat tiles
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier.weight(1f).appCard(padding = 12),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(if (english) "TODAY" else "\u05d4\u05d9\u05d5\u05dd", color = Palette.dim, fontSize = 9.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
                Ltr { ShowcaseElapsedTime(seconds = 4380) }
                // The smaller stat tiles use MoneyReading at 17 sp.
                Ltr { MoneyReading(money = "₪145", size = 17) }
            }
            Column(
                modifier = Modifier.weight(1f).appCard(padding = 12),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(if (english) "THIS WEEK" else "\u05d4\u05e9\u05d1\u05d5\u05e2", color = Palette.dim, fontSize = 9.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
                Ltr { MoneyReading(money = "₪612", size = 17) }
                Text(
                    if (english) "\u2197 12% vs last week"
                    else "\u2197 12% \u05de\u05d4\u05e9\u05d1\u05d5\u05e2 \u05e9\u05e2\u05d1\u05e8",
                    color = Palette.ok, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.height(20.dp),
                    maxLines = 1,
                )
            }
        }
        // Shift card
        PreviewShiftCard(en = english)
        // Goals card
        PreviewGoalsCard(english = english)
    }
}

// Sample home screen body: greeting, balance card, stat row, monthly card and goal rows,
// in English or Hebrew.
@Composable
private fun PopPreviewBody(english: Boolean) {
    // The Pop body is the greeting and date, then the gold balance card, two stat cards, the
    // monthly card and two goal rows, spaced 10 dp.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Greeting + date
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                if (english) "Good evening, Noa" else "ערב טוב, נועה",
                color = Palette.ivory, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold
            )
            Text(
                if (english) "Wednesday, 16 September" else "יום רביעי, 16 בספטמבר",
                color = Palette.dim, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold
            )
        }
        // Hero balance card with 3D bottom shadow
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The same raised effect as Pop's Start shift button: a darker layer padded 5 dp from
            // the top sits behind the card.
            Box(
                Modifier
                    .matchParentSize()
                    .padding(top = 5.dp)
                    .background(Palette.mix(Palette.gold, Color.Black, 0.20f), RoundedCornerShape(22.dp))
            )
            // clip comes before both backgrounds, so the gold fill and the white-to-transparent
            // sheen both stay inside the 22 dp corners.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Palette.gold)
                    .background(Brush.linearGradient(listOf(Color.White.copy(alpha = 0.24f), Color.Transparent)))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // All text and bars on the gold card use onAccent, at lower alpha for the
                // secondary parts.
                val onAcc = Palette.onAccent
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier
                            .background(onAcc.copy(alpha = 0.16f), CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Box(Modifier.size(6.dp).background(Color(0xFF69DB7C), CircleShape))
                        Text(
                            if (english) "Working" else "במשמרת",
                            color = onAcc, fontSize = 9.5.sp, fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    Ltr {
                        Text("03:47", color = onAcc.copy(alpha = 0.9f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Ltr {
                        Text(
                            buildAnnotatedString {
                                withStyle(SpanStyle(color = onAcc, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)) {
                                    // The same large-and-small split as the Bento amount, written
                                    // out as two fixed strings.
                                    append("₪182.45")
                                }
                                withStyle(SpanStyle(color = onAcc.copy(alpha = 0.55f), fontSize = 17.sp, fontWeight = FontWeight.Bold)) {
                                    append("30")
                                }
                            },
                            maxLines = 1
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    Text("💸", fontSize = 26.sp)
                }
                Ltr {
                    Box(
                        Modifier.fillMaxWidth().height(7.dp).background(onAcc.copy(alpha = 0.22f), CircleShape),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The fill takes 62% of the track's width and the full 7 dp height.
                        Box(Modifier.fillMaxWidth(0.62f).fillMaxHeight().background(onAcc, CircleShape))
                    }
                }
            }
        }
        // Stat cards
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both stat cards take equal width through weight(1f); each gets its own tint for the
            // corner circle.
            PopPreviewStat(
                if (english) "Today" else "היום", "₪412", "☀️", Color(0xFFFFA94D), Modifier.weight(1f)
            )
            PopPreviewStat(
                if (english) "This week" else "השבוע", "₪1,840", "🗓️", Color(0xFF4DABF7), Modifier.weight(1f)
            )
        }
        // Wide app card
        Row(
            Modifier.fillMaxWidth().appCard(18, padding = 10),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon circle is green at 0.18 alpha on light palettes and 0.22 on dark ones.
            Box(
                Modifier
                    .size(36.dp)
                    .background(
                        Color(0xFF51CF66).copy(alpha = if (Palette.isLight) 0.18f else 0.22f), CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) { Text("💰", fontSize = 18.sp) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    if (english) "This month" else "החודש",
                    color = Palette.ivory, fontSize = 12.5.sp, fontWeight = FontWeight.ExtraBold
                )
                Text(
                    if (english) "September" else "ספטמבר",
                    color = Palette.dim, fontSize = 10.sp, fontWeight = FontWeight.SemiBold
                )
            }
            Ltr {
                Text(
                    "₪5,210", color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold
                )
            }
        }
        // Goal rows
        PopPreviewGoal("✈️", if (english) "Trip abroad" else "טיסה לחו״ל", 0.62f)
        // The two goal rows use the same labels and fractions as PreviewGoalsCard.
        PopPreviewGoal("📱", if (english) "New iPhone" else "אייפון חדש", 0.37f)
    }
}

@Composable
private fun PopPreviewStat(label: String, value: String, badge: String, color: Color, modifier: Modifier) {
    // cardSurface comes before clip, so children are trimmed to the 18 dp corners.
    Box(
        modifier
            .heightIn(min = 84.dp)
            .cardSurface(18)
            .clip(RoundedCornerShape(18.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // A 78 dp circle pushed 28 dp past the bottom-end corner, so only part of it shows inside
        // the card. The badge text is drawn after it, on top.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 28.dp, y = 28.dp)
                .size(78.dp)
                .background(color.copy(alpha = if (Palette.isLight) .20f else .24f), CircleShape),
        )
        Text(
            badge,
            fontSize = 22.sp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 9.dp, bottom = 8.dp),
        )
        // The label and value are drawn last, so they sit above the circle and the badge.
        Column(
            Modifier.padding(11.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label, color = Palette.ivory, fontSize = 12.5.sp, fontWeight = FontWeight.ExtraBold)
            Ltr { Text(value, color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

// Goal row preview: an emoji chip, a label with its percentage, and a progress bar.
@Composable
private fun PopPreviewGoal(emoji: String, label: String, progress: Float) {
    Row(
        modifier = Modifier.fillMaxWidth().appCard(radius = 18, padding = 10),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The emoji sits in a 34 dp circle of popChip, the same colour as the bar's track.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(Palette.popChip, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(emoji, fontSize = 17.sp) }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(label, color = Palette.ivory, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.weight(1f))
                // toInt truncates toward zero, so the percentage is never rounded up.
                Text("${(100 * progress).toInt()}%", color = Palette.gold, fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold)
            }
            // The bar always fills from left to right, whatever the layout direction.
            Ltr {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .background(Palette.popChip, CircleShape),
                ) {
                    // The fill takes progress as its width fraction of the 10 dp track, with a
                    // vertical goldSoft-to-gold gradient.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .background(
                                Brush.verticalGradient(listOf(Palette.goldSoft, Palette.gold)),
                                CircleShape,
                            ),
                    )
                }
            }
        }
    }
}

// Shift card sample: a gold work icon in a tinted badge, then the title (English or Hebrew)
// above a left-to-right block.
@Composable private fun PreviewShiftCard(en: Boolean) {
    // A compact card with radius 12: the icon badge, then the two-line text column.
    Row(
        Modifier.fillMaxWidth().appCard(radius = 12), horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(28.dp).background(Palette.gold.copy(alpha = .14f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Work, null, Modifier.size(12.dp), tint = Palette.gold
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                if (en) "Your shift now" else "המשמרת שלך עכשיו", color = Palette.ivory,
                fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold
            )
            // The sample shift hours, in the same dim colour as other secondary text.
            Ltr { Text("13:57 - 22:00", color = Palette.dim, fontSize = 10.5.sp) }
        }
    }
}

// Preview of the goals card. It draws a titled column with two rows,
// each showing a label, a progress rail and a percentage.
@Composable private fun PreviewGoalsCard(english: Boolean) {
    Column(modifier = Modifier.fillMaxWidth().appCard(padding = 12), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Text(if (english) "GOALS" else "יעדים", color = Palette.dim, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
        // Each entry nests pairs: ("✈️" to name) to 0.62 is a Pair whose first part is the
        // emoji-and-name pair and whose second is the fraction. The destructuring below takes them
        // apart, so label.first is the emoji and label.second the name.
        val goals = listOf(
            "✈️" to (if (english) "Trip abroad" else "טיסה לחו״ל") to 0.62,
            "📱" to (if (english) "New iPhone" else "אייפון חדש") to 0.37
        )
        goals.forEach { (label, progress) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label.first, fontSize = 12.sp)
                // A fixed 78 dp on a single line, so the rails in both rows start at the same x.
                Text(label.second, color = Palette.ivory.copy(alpha = 0.85f), fontSize = 11.5.sp, modifier = Modifier.width(78.dp), maxLines = 1)
                ProgressRail(progress, Modifier.weight(1f))
                // toInt truncates, and the fixed 28 dp width keeps the rail ends aligned across
                // rows.
                Ltr { Text("${(progress * 100).toInt()}%", color = Palette.dim, fontSize = 10.sp, fontWeight = FontWeight.Medium, modifier = Modifier.width(28.dp)) }
            }
        }
    }
}

/** True when a step of [delta] from [index] stays within the [count] items. */
private fun canGo(index: Int, count: Int, delta: Int): Boolean = index + delta in 0 until count

/** A thin progress track with the filled part in the accent colour. */
@Composable
private fun ProgressRail(progress: Double, modifier: Modifier = Modifier) {
    // Track and fill are both 6 dp high. The fraction is clamped, so 1.4 fills the track and -0.2
    // leaves it empty.
    Box(modifier.height(6.dp).background(Palette.fill(0.12f), CircleShape)) {
        Box(Modifier.fillMaxWidth(progress.toFloat().coerceIn(0f, 1f)).height(6.dp).background(Palette.gold, CircleShape))
    }
}

/** A sample elapsed time, h:mm:ss in monospace digits. */
@Composable
private fun ShowcaseElapsedTime(seconds: Int, color: Color = Palette.dim, weight: FontWeight = FontWeight.Medium) {
    // The whole seconds are converted to Double for formatDurationHMS, in monospace digits at 13
    // sp.
    Text(formatDurationHMS(seconds.toDouble()), color = color, fontSize = 13.sp, fontWeight = weight, fontFamily = FontFamily.Monospace)
}

/** A sample amount in the accent colour. */
@Composable
private fun MoneyReading(money: String, size: Int) {
    // A single line in goldSoft, bold, at the given size in sp.
    Text(money, color = Palette.goldSoft, fontSize = size.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

/** The classic preview's sample total for today. */
@Composable
private fun PremiumBeta() = MoneyReading(money = "₪182", size = 17)
