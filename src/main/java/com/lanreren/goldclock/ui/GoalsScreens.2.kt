package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.data.Goal
import com.lanreren.goldclock.pay.formatMoney
import java.util.Locale

@Composable
private fun GoalDetailRow(goal: Goal, state: ClockState, onClick: () -> Unit) {
    // Capped at 1.0 so the bar and percentage never pass full once earnings exceed the target. For
    // example, 250 earned toward 1000 gives 0.25, shown as "25.0%".
    val progress = (state.cumulativeTotal / goal.targetAmount).coerceAtMost(1.0)
    val done = progress >= 1.0
    Column(
        Modifier.fillMaxWidth()
            .background(Palette.card, RoundedCornerShape(18.dp))
            .border(1.dp, (if (done) Palette.ok else Palette.bronze).copy(alpha = if (done) 0.35f else 0.2f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A finished goal shows a check icon instead of a percentage. The percentage is
            // formatted with Locale.US so the decimal separator stays a dot whatever the device
            // locale.
            if (done) Icon(Icons.Filled.CheckCircle, null, Modifier.size(22.dp), tint = Palette.ok)
            else Ltr { Text("%.1f%%".format(Locale.US, progress * 100), color = Palette.ivory.copy(alpha = 0.55f), fontSize = 15.sp, fontFamily = FontFamily.Monospace) }
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(goal.name, color = if (done) Palette.soft(0.45f) else Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(goal.emoji, fontSize = 22.sp)
            }
        }
        Bar(progress, if (done) Palette.ok else Palette.gold)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (done) {
                Text(state.s("הושלם! 🎉", "Done! 🎉"), color = Palette.ok.copy(alpha = 0.8f), fontSize = 15.sp)
            } else if (state.perHour > 0) {
                // This line only appears while perHour is positive. Otherwise there is no rate to
                // estimate remaining time from.
                Ltr { Text(hoursText(state.hoursRemaining(goal), state.isEnglish()), color = Palette.soft(0.4f), fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
            }
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Ltr { Text(formatMoney(goal.targetAmount, state.symbol, 0), color = Palette.soft(0.45f), fontSize = 13.sp, fontFamily = FontFamily.Monospace) }
                Icon(Icons.Filled.Edit, null, Modifier.size(11.dp), tint = Palette.bronze.copy(alpha = 0.6f))
            }
        }
    }
}

private fun hoursText(hours: Double, english: Boolean): String {
    // Infinite or NaN estimates show nothing
    if (!hours.isFinite()) return ""
    // Both parts are truncated, not rounded.
    val h = hours.toInt()
    val m = ((hours - h) * 60).toInt()
    // Under an hour, only minutes are shown. Leftover minutes under 5 are dropped. For example,
    // 0.5 gives "~30m left", 2.05 gives "~2h left", and 2.5 gives "~2h 30m left".
    return if (english) if (hours < 1) "~${(hours * 60).toInt()}m left" else if (m < 5) "~${h}h left" else "~${h}h ${m}m left"
    else if (hours < 1) "נותרו ~${(hours * 60).toInt()} דק'" else if (m < 5) "נותרו ~${h} שע'" else "נותרו ~${h} שע' $m דק'"
}
