/*
 * Shows a modal subscription offer and reports the user's decision through choose: true from the
 * main button, false from the lower one. A looping coroutine toggles a flag that an animated angle
 * follows, which tilts the mascot from side to side. When title, subtitle or price is null,
 * built-in text with the weekly price from settings is used instead. The enabled flag gates both
 * buttons, the mascot's own animation and a status line.
 */
package com.lanreren.goldclock.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

@Composable
fun DesignDemoOffer(enabled: Boolean, title: String? = null, subtitle: String? = null, price: String? = null, note: String? = null, choose: (Boolean) -> Unit) {
    var wiggle by remember { mutableStateOf(false) }
    // Each flip retargets this tween. The tween and the delay below both last 1100 ms, so each
    // swing roughly finishes before the next begins, covering a 10-degree arc from -5 to 5.
    val angle by animateFloatAsState(
        targetValue = if (wiggle) 5f else -5f,
        animationSpec = tween(1100),
        label = "wiggle"
    )
    // Flip the wiggle target forever so the mascot rocks back and forth
    LaunchedEffect(Unit) {
        while (true) {
            wiggle = !wiggle
            delay(1100)
        }
    }
    // The dismiss handler is empty, so back presses and outside taps leave the dialog open. It
    // closes only when the caller stops composing it.
    Dialog(onDismissRequest = { }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(Ink3)
                .padding(horizontal = 24.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The rotation is applied in the graphics layer, so the tilt does not change the
            // column's layout.
            Box(
                modifier = Modifier
                    .graphicsLayer { rotationZ = angle },
                contentAlignment = Alignment.Center
            ) {
                // The wiggle rotation keeps running when enabled is false; only the mascot's own
                // animation stops.
                GoldMascotView(template = GoldTemplate.Trophy, tier = MascotTier.Mega, size = 110.dp, animated = enabled)
            }
            Text(title ?: L.offerTitle, color = GoldBright, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                subtitle ?: "${naira(settings.weeklySubscriptionNairaCents)}/week unlocks queues, analytics, streaks, proof-backed recommendations, and premium gold-focus upgrades.",
                color = Mist,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Text(
                price ?: "${naira(settings.weeklySubscriptionNairaCents)} selected",
                color = Ivory,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
            // A null note has no fallback, so its row and one spacing gap are left out.
            if (note != null) {
                Text(
                    note,
                    color = GoldBright,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Ink4)
                    .border(1.dp, GoldMain, RoundedCornerShape(14.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                PointLine("Queue planning")
                PointLine("Weekly story and analytics")
                PointLine("Streak milestone and goal polish")
            }
            // Any non-null title switches the label to the fixed word Continue, so the button then
            // shows no price. With a null title, the label joins the unlock text and the weekly
            // price.
            GoldButton(
                label = title?.let { "Continue" } ?: "${L.unlockNow} ${naira(settings.weeklySubscriptionNairaCents)}",
                enabled = enabled
            ) { choose(true) }
            LowButton(L.notNow, enabled) { choose(false) }
            // While enabled is false, both buttons are disabled and this status line appears
            // beneath them.
            if (!enabled) {
                Text(L.processing, color = MistDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
