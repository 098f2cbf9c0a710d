package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Goal row preview: an emoji chip, a label with its percentage, and a progress bar.
@Composable
private fun PopPreviewGoal(emoji: String, label: String, progress: Float) {
    Row(
        modifier = Modifier.fillMaxWidth().appCard(corner = 18.dp, padH = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(Palette.popChip, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(emoji, fontSize = 17.sp) }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(label, color = Palette.ivory, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Taking the leftover width pushes the percentage to the row's end edge.
                Spacer(modifier = Modifier.weight(1f))
                // The percentage is truncated, not rounded: 0.999 shows as 99% and 0.5 as 50%.
                // Values outside 0..1 are shown as given, with no clamping.
                Text("${(100 * progress).toInt()}%", color = Palette.gold, fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold)
            }
            // The bar always fills from left to right, whatever the layout direction.
            Ltr {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .background(Palette.popChip, CircleShape),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .background(
                                Brush.verticalGradient(listOf(Palette.goldSoft, Palette.gold)),
                                CircleShape,
                            ),
                    )
                }
            }
        }
    }
}
