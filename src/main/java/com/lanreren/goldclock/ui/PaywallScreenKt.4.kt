package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small composable tiles that draw a bordered, rounded panel with label and price text.

@Composable
private fun GlassTile(label: String, money: String, modifier: Modifier) {
    // Background and border share the 14.dp shape, so the outline follows the fill's corners.
    // Padding comes after both, so it insets the text rather than the panel.
    Column(
        modifier =
            modifier
                .background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(14.dp))
                .border(1.dp, Color.White.copy(alpha = 0.20f), RoundedCornerShape(14.dp))
                .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = Color.White.copy(alpha = 0.80f), fontSize = 9.5.sp, fontWeight = FontWeight.Medium)
        // Only the money text is wrapped in Ltr; the label is left outside it.
        Ltr {
            Text(money, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun PopTile(label: String, value: String, money: String, modifier: Modifier) {
    // Same modifier order as GlassTile: a dark fill at 80% alpha, then a green outline at 35%,
    // both before padding.
    Column(
        modifier =
            modifier
                .background(Color(0xFF021002).copy(alpha = 0.80f), RoundedCornerShape(18.dp))
                .border(1.dp, Color(0xFF00FF40).copy(alpha = 0.35f), RoundedCornerShape(18.dp))
                .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No colour is set here, so the label keeps the Text default.
            Text(label, fontSize = 10.sp)
            Text(value, color = Color(0xFF6FBF83), fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold)
        }
        Ltr {
            Text(money, color = Color(0xFFD8FFE2), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}
