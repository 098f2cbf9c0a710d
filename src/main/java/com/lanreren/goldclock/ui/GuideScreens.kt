/*
 * Renders the guided tour and the guidebook with Jetpack Compose. GuideRun keeps the current step
 * index in remembered state and pushes each step's highlight id into the view model through
 * setTutorialHighlight, clearing it on skip, on the final tap and when it leaves composition. The
 * tutorialPulse modifier reads ClockState.tutorialHighlightID and draws its animated rings only on
 * the control whose id matches, so that shared value is the link between the two. GuideBookScreen
 * lists GuideEntry cards inside a Sheet and can hand control back to the tour through onReplay.
 */
package com.lanreren.goldclock.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel

// ── Guide / tour ─────────────────────────────────────────────────────────────

/** The guided tour. A floating card walks the user from step to step; each
 *  step sets the tutorial highlight so its control pulses. `atTop` anchors the
 *  card at the top of the screen instead of the bottom. Dismissable at any
 *  time via "Skip". */
@Composable
fun GuideRun(
    vm: EarningsViewModel,
    state: ClockState,
    steps: List<GuideStep>,
    closingHe: String,
    closingEn: String,
    onFinish: () -> Unit,
) {
    // The index starts at the first step, survives recomposition and only moves forward, by one
    // per advance tap.
    var stepIndex by remember { mutableStateOf(0) }
    // steps must hold at least one entry; the clamp keeps an index past the end pinned to the last
    // step.
    val step = steps[stepIndex.coerceIn(0, steps.lastIndex)]
    // Only a first step without a highlight counts as the intro; a first step that does name a
    // control is laid out like any other step.
    val isIntro = stepIndex == 0 && step.highlight == null

    // Clears the highlight, flashes the closing message and hands control back.
    fun finish() {
        // Clearing before onFinish means the pulse stops even if the caller keeps this composable
        // on screen.
        vm.setTutorialHighlight(null)
        vm.flash(state.s(closingHe, closingEn))
        onFinish()
    }

    // Keep the pulse locked on the active step's control, and drop it on exit.
    LaunchedEffect(stepIndex) { vm.setTutorialHighlight(step.highlight) }
    // Keyed on Unit, so it is set up once; onDispose still clears the highlight when a caller
    // removes the tour without going through finish.
    DisposableEffect(Unit) {
        onDispose { vm.setTutorialHighlight(null) }
    }

    // Non-intro steps add no background, so the app behind stays visible and the pulsing control
    // can be seen around the card.
    Box(
        // Only the welcome step dims the screen behind the card.
        modifier = Modifier
            .fillMaxSize()
            .then(if (isIntro) Modifier.background(Palette.ink.copy(alpha = 0.92f)) else Modifier)
    ) {
        // Floating guide card — centered for the intro, top-anchored for `atTop` steps, bottom otherwise.
        Column(
            modifier = Modifier
                .align(if (isIntro) Alignment.Center else if (step.atTop) Alignment.TopCenter else Alignment.BottomCenter)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(top = if (step.atTop) 10.dp else 0.dp,
                         bottom = if (step.atTop) 0.dp else 12.dp)
                .widthIn(max = 420.dp)
                .shadow(22.dp, RoundedCornerShape(22.dp))
                .background(Palette.cardRaised, RoundedCornerShape(22.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Top bar — skip-anytime + progress dots
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Skip uses the same finish path as the last step, so the highlight is cleared and
                // the closing message is shown either way.
                Text(state.s("דלג", "Skip"),
                    modifier = Modifier.clickable {
                        finish()
                    },
                    color = Palette.soft(0.42f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // The weighted spacer pushes the progress dots to the far end of the bar.
                Spacer(Modifier.weight(1f))
                // Forcing left-to-right keeps the dots in step order even when the surrounding
                // layout runs right-to-left.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top) {
                        // One dot per step; the active one is an 18dp pill and the rest are 5dp
                        // dots. For example, four steps at index 1 show small, wide, small, small.
                        steps.indices.forEach { i ->
                            Box(
                                modifier = Modifier
                                    .size(if (i == stepIndex) 18.dp else 5.dp, 5.dp)
                                    .background(
                                        if (i == stepIndex) Palette.gold else Palette.soft(0.18f),
                                        CircleShape,
                                    )
                            )
                        }
                    }
                }
            }
            // Icon stamp
            Box(
                modifier = Modifier
                    .size(if (isIntro) 108.dp else 82.dp)
                    .background(Palette.gold.copy(alpha = 0.13f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The emoji is drawn larger on the intro step to match its larger stamp.
                Text(step.emoji, fontSize = if (isIntro) 56.sp else 42.sp)
            }
            // Copy
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The welcome caption appears only on the intro step.
                if (isIntro) {
                    Text(state.s("ברוכים הבאים", "Welcome"),
                        color = Palette.soft(0.4f), fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold, letterSpacing = 3.sp)
                }
                Text(
                    state.s(step.titleHe, step.titleEn),
                    color = Palette.ivory, fontSize = if (isIntro) 26.sp else 21.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
                Text(
                    state.s(step.bodyHe, step.bodyEn),
                    color = Palette.soft(0.62f), fontSize = 15.5.sp,
                    textAlign = TextAlign.Center, lineHeight = 22.sp,
                )
            }
            // Advance
            val label = state.s(
                when {
                    // isLast is checked before isIntro, so a one-step tour whose only step is also
                    // the intro shows the closing label.
                    step.isLast -> "יאללה, מתחילים"
                    isIntro -> "בוא נתחיל"
                    else -> "הבא"
                },
                when {
                    step.isLast -> "Let's go"
                    isIntro -> "Show me"
                    else -> "Next"
                },
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.gold, CircleShape)
                    .clickable {
                        // The tap advances until the last index and then finishes. The label above
                        // follows step.isLast, while this action compares the index with
                        // lastIndex.
                        if (stepIndex < steps.lastIndex) stepIndex++
                        else finish()
                    }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The button text is the label chosen above for the current step.
                Text(label, color = Palette.onAccent, fontSize = 16.5.sp,
                    fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Pulse ring around [id]'s control — the render of
 *  [com.lanreren.goldclock.clock.ClockState.tutorialHighlightID]. A soft gold fill
 *  plus two staggered expanding rings, so the eye is drawn to exactly one
 *  control per tour step. */
@Composable
fun Modifier.tutorialPulse(id: String, state: ClockState): Modifier {
    // A non-matching control returns unchanged. The transition then leaves composition, so the
    // animation restarts from zero the next time this control is highlighted.
    if (state.tutorialHighlightID != id) return this
    val transition = rememberInfiniteTransition(label = "pulse")
    // phase runs linearly from 0 to 1 over 1400 ms and then jumps back to 0.
    val phase by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "phase",
    )
    // The second ring runs half a cycle behind the first; phase 0.7 gives phase2 0.2, so one ring
    // is always small while the other is large.
    val phase2 = (phase + 0.5f) % 1f
    val density = LocalDensity.current
    // Drawing after drawContent puts the fill and rings on top of the control, and the negative
    // offsets below reach past the control's own bounds.
    return this.drawWithContent {
        drawContent()
        // dp values are converted with the density captured at composition time, because the draw
        // block runs outside composition.
        val padPx = with(density) { 12.dp.toPx() }
        val radiusPx = with(density) { 14.dp.toPx() }
        // The highlighted area: the control plus padding on every side.
        val padded = Size(size.width + 2 * padPx, size.height + 2 * padPx)
        // t in 0..1 is one ring's progress through its cycle; strokeDp is its line width in dp.
        fun ring(t: Float, strokeDp: Float) {
            // Scale runs from 0.85 to 1.65 times the padded size; t = 0.5 gives 1.25.
            val grow = 0.85f + 0.80f * t
            val w = padded.width * grow
            val h = padded.height * grow
            // Alpha falls as 1 - t, so each ring fades as it grows. topLeft centres the scaled
            // rectangle on the padded area and then shifts it by -padPx to the control's origin.
            // For a 100px-wide control with 12px padding, padded width is 124; at t = 0, w is
            // 105.4 and the left edge is (124 - 105.4) / 2 - 12 ≈ -2.7.
            drawRoundRect(
                color = Palette.gold.copy(alpha = (1f - t).coerceIn(0f, 1f)),
                topLeft = Offset(
                    (padded.width - w) / 2f - padPx,
                    (padded.height - h) / 2f - padPx,
                ),
                size = Size(w, h),
                cornerRadius = CornerRadius(radiusPx * grow, radiusPx * grow),
                style = Stroke(width = with(density) { strokeDp.dp.toPx() }),
            )
        }
        // Steady soft fill so the control itself is unmistakable, plus two
        // staggered expanding rings that fade out as they grow.
        drawRoundRect(
            color = Palette.gold.copy(alpha = 0.18f),
            topLeft = Offset(-padPx, -padPx),
            size = padded,
            cornerRadius = CornerRadius(radiusPx, radiusPx),
        )
        // The leading ring has the thicker stroke and the trailing ring the thinner one.
        ring(phase, 3.5f)
        ring(phase2, 2.5f)
    }
}

// ── Guidebook ────────────────────────────────────────────────────────────────

/** The guidebook — a plain scrollable reference with one card per entry, and an
 *  optional button that replays the tour when [onReplay] is given. */
@Composable
fun GuideBookScreen(
    state: ClockState,
    entries: List<GuideEntry>,
    onClose: () -> Unit,
    onReplay: (() -> Unit)?,
) {
    // The sheet gets no action; its trailing Done text is the only way shown here to call onClose.
    Sheet(
        title = state.s("מדריך האפליקציה", "App guide"),
        action = null,
        trailing = {
            Text(
                text = state.s("סגור", "Done"), color = Palette.gold, fontSize = 16.sp,
                modifier = Modifier.clickable { onClose() },
            )
        },
    ) {
        // Scroll is applied before padding, so the 16dp inset scrolls with the cards instead of
        // staying fixed.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cards follow list order. An empty list leaves only the replay button, or nothing at
            // all when onReplay is null.
            for (entry in entries) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Palette.card, RoundedCornerShape(20.dp))
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Fixed 42dp badge, so icons line up across cards whatever the title length.
                    Box(
                        modifier = Modifier.size(42.dp)
                            .background(Palette.gold.copy(alpha = 0.14f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // No content description is given, so the title text next to the icon
                        // carries the meaning.
                        Icon(entry.icon, contentDescription = null, tint = Palette.gold,
                            modifier = Modifier.size(20.dp))
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp),
                        modifier = Modifier.weight(1f)) {
                        Text(state.s(entry.titleHe, entry.titleEn),
                            color = Palette.ivory, fontSize = 16.5.sp,
                            fontWeight = FontWeight.SemiBold)
                        // Each entry's explanation is a list of lines in the current
                        // language, all rendered with the shared muted style.
                        val lines = if (state.isEnglish) entry.linesEn else entry.linesHe
                        // Each line is its own Text, spaced 5dp apart by the parent column.
                        for (line in lines) {
                            Text(line, color = Palette.soft(0.60f), fontSize = 14.5.sp,
                                lineHeight = 21.sp)
                        }
                    }
                }
            }
            // Re-open the interactive tour on demand.
            if (onReplay != null) {
                // The row is clickable across its full width, with padding added after the click
                // target so the whole padded area responds.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .background(Palette.cardRaised, RoundedCornerShape(20.dp))
                        .clickable { onReplay() }
                        .padding(vertical = 15.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The sparkle icon and the spacer sit before the label in reading order.
                    Icon(Icons.Filled.AutoAwesome, contentDescription = null,
                        tint = Palette.gold, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                    // This label is passed as a Hebrew and English pair, like the rest of the text
                    // on these screens.
                    Text(state.s("הראה לי שוב את ההיכרות", "Show me the tour again"),
                        color = Palette.gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
