package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Classic preview body: a status row with the money total, the shift card, a totals row
// and the goals card. When z is set the labels are English, otherwise Hebrew.
@Composable
private fun ClassicPreviewBody(z: Boolean, money: String) {
    androidx.compose.foundation.layout.Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().cardSurface(26, mainRow = true, emphasized = true)
                .padding(vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                // The dot and the label share Palette.ok.
                Box(
                    Modifier.size(7.dp).background(Palette.ok, CircleShape)
                )
                Text(if (z) "Active" else "פעיל", fontSize = 11.sp, color = Palette.ok)
            }
            // Only the money string sits inside Ltr; the Hebrew or English labels around it stay
            // outside.
            Ltr {
                // The amount is ivory on the glass palette and soft gold on every other palette.
                Text(money, fontSize = 36.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif,
                    color = if (Palette.isGlass) Palette.ivory else Palette.goldSoft)
            }
            // This hint is plain text; nothing in this preview responds to a long press.
            Text(if (z) "Hold for rate breakdown" else "לחיצה ארוכה לפירוט שכר", fontSize = 11.sp, color = Palette.dim)
        }
        PreviewShiftCard(z)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().appCard(18, padding = 13)) {
            Ltr { PremiumBeta() }
            // The weighted spacer takes all leftover width, so PremiumBeta stays at the start edge
            // and the label at the end.
            Spacer(Modifier.weight(1f))
            Text(if (z) "Today's total" else "סה״כ היום", fontSize = 15.sp, color = Palette.dim)
        }
        PreviewGoalsCard(z)
    }
}
