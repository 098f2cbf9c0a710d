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
        // Unlocked only while the screen is shown. onDispose clears it however the screen is left.
        PremiumStore.previewUnlocked = true
        onDispose { PremiumStore.previewUnlocked = false }
    }
    // Recomputed on every composition from the design currently applied, so Done passes the state
    // after the latest swipe.
    val premiumLocked = !PremiumStore.allows(PremiumFeature.DESIGN) &&
        (Palette.style.isPremium || Palette.palette.isPremium)
    val english = state.isEnglish

    val step = remember { mutableStateOf(DemoStep.STYLE) }
    val picked = remember { mutableStateOf<Boolean?>(null) }
    val flash = remember { mutableStateOf<String?>(null) }
    // The effect keys on this counter rather than on the message, so repeating the same text still
    // restarts the countdown. A new tick cancels the earlier wait.
    val flashTick = remember { mutableStateOf(0) }
    // 1 = forward, -1 = back: the preview swipes the same way
    val lastDirection = remember { mutableStateOf(1) }
    // Pixel offset of the current horizontal drag, reset to zero when the drag ends or is
    // cancelled.
    val drag = remember { mutableStateOf(0f) }

    // the design before the demo, with a snapshot of the wallpaper — Cancel and back
    // restore all of it
    val initial = remember {
        // Captured once, on first composition. Later picks change state.settings but not this
        // copy.
        InitialDesign(
            state.settings.styleKey,
            state.settings.themeKey,
            state.settings.glassLevel,
            state.settings.wallpaperDim,
            Wallpaper.snapshot(),
        )
    }
    val steps = DemoStep.entries

    // the confirmation toast auto-dismisses (re-keys on each new pick)
    LaunchedEffect(flashTick.value) {
        // Hides the toast 2200 ms after the latest pick. A tick with no message does nothing.
        if (flash.value != null) { delay(2200); flash.value = null }
    }

    // palettes matching the brightness choice come first
    val palettes = remember(picked.value) {
        // Palettes matching the pick come first, then the rest, each group in its original order,
        // so every palette appears exactly once. With all = [D1, L1, D2] and a light pick this
        // gives [L1, D1, D2]. While picked is null the order is unchanged.
        val p = picked.value
        if (p == null) com.lanreren.goldclock.ui.AppPalettes.all
        else com.lanreren.goldclock.ui.AppPalettes.all.filter { it.isLight == p } +
            com.lanreren.goldclock.ui.AppPalettes.all.filter { it.isLight != p }
    }

    val palettesCount = palettes.size
    // BRIGHTNESS and TUNE get fixed counts because those steps have no swipe carousel.
    val count = when (step.value) {
        DemoStep.STYLE -> AppStyle.entries.size
        DemoStep.PALETTE -> palettesCount
        DemoStep.BRIGHTNESS -> 2
        DemoStep.TUNE -> 1
    }
    val index = when (step.value) {
        // indexOf gives -1 for a style missing from the entries. Clamping to 0 keeps the dots and
        // canGo in range.
        DemoStep.STYLE -> AppStyle.entries.indexOf(Palette.style).coerceAtLeast(0)
        // Matched by key because the list is rebuilt after a brightness pick. An unknown palette
        // falls back to the first dot.
        DemoStep.PALETTE -> palettes.indexOfFirst { it.key == Palette.palette.key }
            .coerceAtLeast(0)
        DemoStep.BRIGHTNESS, DemoStep.TUNE -> 0
    }
    // System back acts like Cancel and restores the design from before the demo.
    BackHandler { restore(vm, initial, onFinish) }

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
                Text(
                    if (english) "Cancel" else "ביטול",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Palette.dim,
                    modifier = Modifier.clickable { restore(vm, initial, onFinish) },
                )
                // The equal weights on both sides, plus the invisible copy of Cancel, keep the
                // step label centred.
                Spacer(Modifier.weight(1f))
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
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
                    // Position among all steps, e.g. "2/4" for the second of four entries.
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
                Spacer(Modifier.weight(1f))
                // invisible counterweight so the label stays centered
                Text(
                    if (english) "Cancel" else "ביטול",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.alpha(0f),
                )
            }

            // A brightness pick records the choice, which reorders the palettes. It then applies a
            // theme and jumps straight to PALETTE. Its back goes to STYLE.
            if (step.value == DemoStep.BRIGHTNESS) {
                // ===== the brightness chooser =====
                BrightnessChooser(
                    english = english,
                    onBack = { step.value = DemoStep.STYLE },
                    onPick = { light ->
                        picked.value = light
                        vm.toggleTheme(vm.firstIndex(isLight = light))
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
                ) { PreviewCard(english, 0f) }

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

                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 24.dp)
                        .padding(top = 10.dp, bottom = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GoldPill(if (english) "Done" else "סיום") {
                        // premiumLocked holds the value from the latest composition, reflecting
                        // whatever design is applied now.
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
                    .pointerInput(step.value) {
                        // Keyed on the step, so the detector restarts when the step changes. A
                        // drag toward a side canGo refuses is scaled by 0.22 on every event, so
                        // the offset stays short: with steady 50 px moves it settles near 14 px (x
                        // = (x + 50) × 0.22), well under the 60 dp threshold.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val threshold = 60.dp.toPx()
                                when {
                                    // A leftward drag (negative total) past 60 dp moves forward
                                    // and a rightward one moves back. Anything shorter only snaps
                                    // the card back to zero.
                                    drag.value < -threshold ->
                                        advance(index, vm, palettes, count, lastDirection, step, 1)
                                    drag.value > threshold ->
                                        advance(index, vm, palettes, count, lastDirection, step, -1)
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
                // The preview animates only when the style key, the theme key, or glass on/off
                // changes. Moving between two non-zero glass levels does not re-animate it.
                androidx.compose.animation.AnimatedContent(
                    targetState = "${state.settings.styleKey}-${state.settings.themeKey}-" +
                        (state.settings.glassLevel > 0),
                    transitionSpec = {
                        // the card travels with the swipe direction
                        (slideInHorizontally { if (lastDirection.value > 0) it else -it } + fadeIn()) togetherWith
                            (slideOutHorizontally { if (lastDirection.value > 0) -it else it } + fadeOut())
                    },
                    label = "preview",
                ) { PreviewCard(english, drag.value) }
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
                    // Forced left-to-right so the left chevron always goes back and the dots run
                    // from the left, even in the Hebrew layout.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Arrow(
                            Icons.Filled.ChevronLeft,
                            canGo(index, count, -1),
                        ) { advance(index, vm, palettes, count, lastDirection, step, -1) }
                        // the label reads in the app's own direction
                        CompositionLocalProvider(
                            LocalLayoutDirection provides if (english) LayoutDirection.Ltr else LayoutDirection.Rtl,
                        ) {
                            // Every step but STYLE shows the palette name.
                            val label = when (step.value) {
                                DemoStep.STYLE -> Palette.style.label(english)
                                else -> Palette.palette.label(english)
                            }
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
                        Arrow(
                            Icons.Filled.ChevronRight,
                            canGo(index, count, 1),
                        ) { advance(index, vm, palettes, count, lastDirection, step, 1) }
                    }
                    // the dots
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // One dot per option. The current one is drawn as an 18 dp pill instead of
                        // a 6 dp dot.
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
                    Text(
                        if (english) "Back" else "חזרה",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        color = Palette.dim,
                        modifier = Modifier.clickable {
                            // In this branch the link appears only on PALETTE, so PALETTE must not
                            // be the first DemoStep entry.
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
                // orEmpty because the toast keeps drawing through its fade-out after flash has
                // been cleared.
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
