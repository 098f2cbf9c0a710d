package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shift card sample: a gold work icon in a tinted badge, then the title (English or Hebrew)
// above a left-to-right block.
@Composable private fun PreviewShiftCard(en: Boolean) {
    Row(
        Modifier.fillMaxWidth().appCard(radius = 12), horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(28.dp).background(Palette.gold.copy(alpha = .14f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A null content description makes screen readers skip the icon, since the title text
            // carries the meaning.
            Icon(
                Icons.Filled.Work, null, Modifier.size(12.dp), tint = Palette.gold
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                if (en) "Your shift now" else "המשמרת שלך עכשיו", color = Palette.ivory,
                fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold
            )
            // The time range sits in the left-to-right block so start stays before end even under
            // a Hebrew layout.
            Ltr { Text("13:57 - 22:00", color = Palette.mute, fontSize = 10.5.sp) }
        }
    }
}
