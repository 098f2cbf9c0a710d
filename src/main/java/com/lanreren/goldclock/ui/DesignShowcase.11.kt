package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PopPreviewStat(label: String, value: String, badge: String, color: Color, modifier: Modifier) {
    // The clip comes after cardSurface so that the circle pushed past the bottom-end corner is cut
    // at the same 18dp rounded edge.
    Box(
        modifier
            .heightIn(min = 84.dp)
            .cardSurface(18.dp)
            .clip(RoundedCornerShape(18.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // This is drawn first so the badge and the text draw over it. It is shifted 28dp out of
        // its 78dp size, so at most a 50dp by 50dp part shows in the corner.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 28.dp, y = 28.dp)
                .size(78.dp)
                .background(color.copy(alpha = if (Palette.isLight()) .20f else .24f), CircleShape),
        )
        // This sits in the corner covered by the circle, above it in draw order.
        Text(
            badge,
            fontSize = 22.sp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 9.dp, bottom = 8.dp),
        )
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
