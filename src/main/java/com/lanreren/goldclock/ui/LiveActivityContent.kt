/*
 * Renders one settings card: a row with icon, title, optional premium badge and switch, then a
 * dimmed description. The switch's displayed value and its change handler both check PremiumStore
 * for LIVE_ACTIVITY, so the stored setting and the premium check decide together what the user
 * sees and where a tap goes.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.Settings
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.premium.PremiumStore

/**
 * Settings card content for the lock-screen clock: a premium-gated toggle and a short description.
 * Turning it on without premium opens the paywall instead.
 */
@Composable
internal fun ColumnScope.LiveActivityContent(
    state: ClockState,
    settings: Settings,
    onOpenPaywall: (com.lanreren.goldclock.premium.PremiumFeature) -> Unit,
    model: EarningsViewModel
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A null content description marks the icon as decorative, so accessibility services read
        // the title text instead.
        Icon(Icons.Filled.Bolt, null, Modifier.size(18.dp), tint = Palette.gold)
        val text = state.s("השעון במסך הנעילה", "Lock-screen clock")
        Text(text, color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (!PremiumStore.allows(PremiumFeature.LIVE_ACTIVITY)) PremiumBadge()
        // The weighted spacer takes all leftover width, pushing the switch to the row's end.
        Spacer(Modifier.weight(1f))
        // Both must hold: with liveActivityEnabled true but the feature not allowed, the switch
        // shows off while the stored value stays true.
        val on = settings.liveActivityEnabled && PremiumStore.allows(PremiumFeature.LIVE_ACTIVITY)
        // Turning the switch off always reaches model.setLiveActivityEnabled(false), even without
        // premium; only turning it on while not allowed goes to the paywall.
        GoldSwitch(on) { newValue ->
            if (newValue && !PremiumStore.allows(PremiumFeature.LIVE_ACTIVITY)) onOpenPaywall(PremiumFeature.LIVE_ACTIVITY)
            else model.setLiveActivityEnabled(newValue)
        }
    }
    // Alpha 0.55 dims this description relative to the full-ivory title above.
    Text(
        state.s(
            "מציג בראש המסך כמה אתה מרוויח בכל שנייה, גם מחוץ לאפליקציה.",
            "Shows what you're earning every second at the top of the screen, even outside the app."
        ),
        color = Palette.ivory.copy(alpha = 0.55f),
        fontSize = 12.sp
    )
}
