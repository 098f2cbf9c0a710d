package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.EarningsViewModel
import kotlin.enums.EnumEntries

@Suppress("UNUSED_PARAMETER")
private fun flash(counter: MutableState<Int>, messageState: MutableState<String>, message: String, durationSec: Long) {
    // Bumping the counter lets observers see a new flash even when the same message repeats.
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
    // Out-of-range moves change nothing, not even the direction.
    if (!canGo(index, count, delta)) return
    // Set before the model changes, so the direction is already current when the new pick shows.
    directionState.value = delta
    val next = index + delta
    when (stepState.value) {
        // [next] indexes a different list per step; steps other than STYLE and PALETTE ignore the
        // move.
        DemoStep.STYLE -> model.style = AppStyle.entries[next].key
        DemoStep.PALETTE -> model.theme = palettes[next].key
        else -> Unit
    }
}

/** Puts the initial design back. */
private fun restore(model: EarningsViewModel, initial: InitialDesign, onApplied: () -> Unit) {
    model.style = initial.style
    model.theme = initial.palette
    model.glassLevel = initial.level
    model.wallpaperDim = initial.dim
    Wallpaper.restore(initial.wallpaper)
    // Called only after every field, wallpaper included, is back.
    onApplied()
}

/** Marks the design as picked; with [replayWallpaper], premium picks fall back to free ones first. */
private fun finish(
    model: EarningsViewModel,
    replayWallpaper: Boolean,
    onFinished: () -> Unit,
    onPhotoRequested: () -> Unit,
) {
    model.markDesignPickedAtStart()
    if (replayWallpaper) {
        // Premium picks are swapped for free defaults before the change is announced.
        if (Palette.style.isPremium) model.style = AppStyle.BENTO.key
        if (Palette.palette.isPremium) model.theme = "onyx"
        model.designDidChange()
        onFinished()
        // Runs after [onFinished], so the photo request follows the finished flow.
        onPhotoRequested()
    } else {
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
    // The palette is kept if it already matches the mode; with no palette of that kind, the theme
    // stays unchanged.
    if (Palette.palette.isLight != isLight) {
        AppPalettes.all.firstOrNull { it.isLight == isLight }?.let { model.theme = it.key }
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
    // Captured before the step moves so the message names the step just finished, not the new one.
    val playing = stepState.value
    // Precondition: the current step is not the last entry, or the index runs past the end and
    // throws.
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
    // Precondition: the current step is not the first entry, or the index becomes -1 and throws.
    stepState.value = entries[entries.indexOf(stepState.value) - 1]
}

/** A full-width gold pill button. */
@Composable
fun GoldPill(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.gold, CircleShape)
            .clickable(onClick = onClick)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Palette.onAccent)
    }
}

/** A small round arrow button, dimmed while disabled. */
@Composable
private fun Arrow(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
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
