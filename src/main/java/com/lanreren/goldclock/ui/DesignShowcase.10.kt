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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sample home screen body: greeting, balance card, stat row, monthly card and goal rows,
// in English or Hebrew.
@Composable
private fun PopPreviewBody(english: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Greeting + date
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                if (english) "Good evening, Noa" else "ערב טוב, נועה",
                color = Palette.ivory, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold
            )
            Text(
                if (english) "Wednesday, 16 September" else "יום רביעי, 16 בספטמבר",
                color = Palette.dim, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold
            )
        }
        // Hero balance card with 3D bottom shadow
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Drawn first so it sits behind the card. matchParentSize takes the card's size, and
            // the 5dp top padding pushes its top edge down, so a 5dp strip shows under the card's
            // bottom edge as the 3D shadow. Moving it after the Column would cover the card.
            Box(
                Modifier
                    .matchParentSize()
                    .padding(top = 5.dp)
                    .background(Palette.mix(Palette.gold, Color.Black, 0.20f), RoundedCornerShape(22.dp))
            )
            // clip comes before both backgrounds so the gold and the white-to-transparent sheen
            // stay inside the rounded corners. The second background paints over the first.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Palette.gold)
                    .background(Brush.linearGradient(listOf(Color.White.copy(alpha = 0.24f), Color.Transparent)))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Every text, pill and progress colour on the gold card is taken from onAccent,
                // with alpha setting the emphasis.
                val onAcc = Palette.onAccent
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier
                            .background(onAcc.copy(alpha = 0.16f), CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Box(Modifier.size(6.dp).background(Color(0xFF69DB7C), CircleShape))
                        Text(
                            if (english) "Working" else "במשמרת",
                            color = onAcc, fontSize = 9.5.sp, fontWeight = FontWeight.Bold
                        )
                    }
                    // The weighted Spacer takes all free width, pushing the clock text to the far
                    // end of the row.
                    Spacer(Modifier.weight(1f))
                    Ltr {
                        Text("03:47", color = onAcc.copy(alpha = 0.9f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Ltr {
                        Text(
                            buildAnnotatedString {
                                // The amount is two spans on one line: "₪182.45" at 32sp, then
                                // "30" at 17sp and 55% alpha. maxLines = 1 keeps them from
                                // wrapping apart.
                                withStyle(SpanStyle(color = onAcc, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)) {
                                    append("₪182.45")
                                }
                                withStyle(SpanStyle(color = onAcc.copy(alpha = 0.55f), fontSize = 17.sp, fontWeight = FontWeight.Bold)) {
                                    append("30")
                                }
                            },
                            maxLines = 1
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    Text("💸", fontSize = 26.sp)
                }
                Ltr {
                    Box(
                        Modifier.fillMaxWidth().height(7.dp).background(onAcc.copy(alpha = 0.22f), CircleShape),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The fill covers 62% of the track width, anchored at the start edge, the
                        // same 0.62f as the first goal row.
                        Box(Modifier.fillMaxWidth(0.62f).fillMaxHeight().background(onAcc, CircleShape))
                    }
                }
            }
        }
        // Stat cards
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            PopPreviewStat(
                if (english) "Today" else "היום", "₪412", "☀️", Color(0xFFFFA94D), Modifier.weight(1f)
            )
            PopPreviewStat(
                if (english) "This week" else "השבוע", "₪1,840", "🗓️", Color(0xFF4DABF7), Modifier.weight(1f)
            )
        }
        // Wide app card
        Row(
            Modifier.fillMaxWidth().appCard(18, padding = 10),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .background(
                        Color(0xFF51CF66).copy(alpha = if (Palette.isLight) 0.18f else 0.22f), CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) { Text("💰", fontSize = 18.sp) }
            // Weight 1f gives the labels the leftover width, so the monthly amount stays at the
            // row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    if (english) "This month" else "החודש",
                    color = Palette.ivory, fontSize = 12.5.sp, fontWeight = FontWeight.ExtraBold
                )
                Text(
                    if (english) "September" else "ספטמבר",
                    color = Palette.dim, fontSize = 10.sp, fontWeight = FontWeight.SemiBold
                )
            }
            Ltr {
                Text(
                    "₪5,210", color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold
                )
            }
        }
        // Goal rows
        PopPreviewGoal("✈️", if (english) "Trip abroad" else "טיסה לחו״ל", 0.62f)
        PopPreviewGoal("📱", if (english) "New iPhone" else "אייפון חדש", 0.37f)
    }
}
