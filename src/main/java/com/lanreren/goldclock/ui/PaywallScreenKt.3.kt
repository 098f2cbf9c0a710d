package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One full-bleed paywall preview page for [page]; [en] picks English copy over Hebrew.
 *  Copy is brief so it fits the small preview. */
@Composable
internal fun PayScreen(page: PayPage, en: Boolean) {
    // The when covers every PayPage value, so adding a new page means adding a branch here.
    when (page) {
        PayPage.GLASS -> {
            // Liquid glass over a desert-night photo.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Box draws children in order, so the photo comes first, then the darkening
                // gradient, then the content on top. Reordering would hide the content behind the
                // photo.
                Photo("p.desertnight")
                // The gradient stops at 0.5, and the last stop carries on below it. The top half
                // fades from 45% to 5% black behind the top bar and card, and the bottom half
                // stays at 5%.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Black.copy(0.45f), 0.5f to Color.Black.copy(0.05f))))
                Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    MockTopBar()
                    // Translucent glass status card
                    Column(
                            Modifier.fillMaxWidth()
                                    .background(Color.White.copy(0.18f), RoundedCornerShape(18.dp))
                                    .border(1.dp, Color.White.copy(0.22f), RoundedCornerShape(18.dp))
                                    .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            Box(Modifier.size(6.dp).background(Color.Green, CircleShape))
                            // Each page's copy comes in English and Hebrew pairs chosen by en. A
                            // new string needs both.
                            Text(if (en) "Working" else "עובד/ת", color = Color.White.copy(0.9f), fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.weight(1f))
                            // Times and amounts on every page are wrapped in Ltr.
                            Ltr { Text("20:14", color = Color.White.copy(0.7f), fontSize = 9.sp) }
                        }
                        Ltr {
                            // This is the same amount and time as the LOCK page. Change both
                            // together or the two previews will disagree.
                            Text("₪1,151.58", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        }
                        WhiteBar(0.62f)
                    }
                    // Small glass summary boxes
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                        // Today and week figures repeat on the DESIGN page tiles. Keep them in
                        // step.
                        GlassTile(if (en) "Today" else "היום", "₪412", Modifier.weight(1f))
                        GlassTile(if (en) "This week" else "השבוע", "₪1,840", Modifier.weight(1f))
                    }
                    // The weighted spacer takes all leftover height, which pins the shift button
                    // to the bottom.
                    Spacer(Modifier.weight(1f))
                    Box(
                            Modifier.fillMaxWidth()
                                    .background(Color.White.copy(0.18f), CircleShape)
                                    .border(1.dp, Color.White.copy(0.25f), CircleShape)
                                    .padding(vertical = 11.dp),
                            contentAlignment = Alignment.Center,
                    ) {
                        Text(if (en) "Finish shift" else "סיום משמרת", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        PayPage.DESIGN -> {
            // Matrix rain behind bold green cards.
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
                MatrixRain(0.75f)
                // The FF prefix makes each colour fully opaque. Without it the alpha byte would be
                // zero and the colour invisible.
                val g = Color(0xFF00FF40); val soft = Color(0xFFD8FFE2); val dim = Color(0xFF6FBF83); val tileBg = Color(0xFF021002)
                Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The top bar is tinted with the same green as the cards and button.
                    MockTopBar(g)
                    // Bold green month hero card
                    Column(
                            Modifier.fillMaxWidth()
                                    .background(tileBg.copy(0.82f), RoundedCornerShape(22.dp))
                                    .border(1.dp, g.copy(0.55f), RoundedCornerShape(22.dp))
                                    .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(if (en) "This month" else "החודש", color = dim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Ltr { Text("₪6,240", color = soft, fontSize = 28.sp, fontWeight = FontWeight.Bold) }
                    }
                    // Two pop stat tiles
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                        PopTile("☀️", if (en) "Today" else "היום", "₪412", Modifier.weight(1f))
                        PopTile("📅", if (en) "Week" else "שבוע", "₪1,840", Modifier.weight(1f))
                    }
                    Spacer(Modifier.weight(1f))
                    Box(
                            Modifier.fillMaxWidth()
                                    .background(g, RoundedCornerShape(20.dp))
                                    .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                    ) {
                        // Dark text is used because light text would not stand out on the bright
                        // green button.
                        Text(if (en) "Start shift" else "התחלת משמרת", color = Color(0xFF001A06), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        PayPage.WALLPAPER -> {
            // Photo wallpaper: a status card over a photo, with more photos to pick from.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Photo("p.sand")
                // The overlay fades to transparent by mid-height, so only the callout pill and
                // status card get the darker backing.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Black.copy(0.28f), 0.5f to Color.Transparent)))
                Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // "Any photo" callout pill
                    Text(
                            if (en) "📷 Your own photo" else "📷 תמונה משלך",
                            color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.background(Color.Black.copy(0.35f), CircleShape)
                                    .border(1f.dp, Color.White.copy(0.3f), CircleShape)
                                    .padding(horizontal = 9.dp, vertical = 5.dp),
                    )
                    // Small status card over the photo
                    Column(
                            Modifier.fillMaxWidth()
                                    .background(Color.Black.copy(0.32f), RoundedCornerShape(18.dp))
                                    .border(1.dp, Color.White.copy(0.18f), RoundedCornerShape(18.dp))
                                    .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(if (en) "Good evening, Dana" else "ערב טוב, דנה", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Ltr { Text("₪412", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                        WhiteBar(0.45f)
                    }
                    // Wallpaper thumbnails strip
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                        // Each thumbnail takes an equal share of the row width at a fixed 44dp
                        // height.
                        listOf("p.clouds", "p.wave", "p.cityabove").forEach { r ->
                            Box(
                                    Modifier.weight(1f).height(44.dp)
                                            .clip(RoundedCornerShape(11.dp))
                                            .border(1f.dp, Color.White.copy(0.35f), RoundedCornerShape(11.dp)),
                                    contentAlignment = Alignment.TopStart,
                            ) { Photo(r) }
                        }
                    }
                }
            }
        }
        PayPage.REPORT -> {
            // Shift report card: header, shift rows, total, then a share button.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF1A1D24), Color(0xFF0B0D11)))), contentAlignment = Alignment.TopStart) {
                Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The spacers above and below the card weigh 1 and 2, so free height is split
                    // one third above and two thirds below. With 300dp free that is 100dp above
                    // and 200dp below, which places the card and button above centre.
                    Spacer(Modifier.weight(1f))
                    Column(
                            Modifier.fillMaxWidth()
                                    .background(Color(0xFFFAF8F3), RoundedCornerShape(12.dp))
                                    .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // Header
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(if (en) "Shift report" else "דוח משמרות", color = Color.Black.copy(0.75f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Text(if (en) "1–30 September · Dana Cohen" else "1–30 בספטמבר · דנה כהן", color = Color.Black.copy(0.45f), fontSize = 7.5.sp)
                            }
                            Spacer(Modifier.weight(1f))
                            // contentDescription is null, so accessibility services skip these
                            // purely decorative icons. The text beside them carries the meaning.
                            Icon(
                                    imageVector = Icons.Filled.Description,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = Color.Black.copy(0.35f),
                            )
                        }
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.Black.copy(0.12f)))
                        // The English and Hebrew lists must keep the same rows and amounts. The
                        // total below is not computed from them.
                        val rows = if (en) listOf(
                                Triple("Mon 1 Sep", "08:00–16:20", "₪334.00"),
                                Triple("Tue 2 Sep", "09:00–17:00", "₪320.00"),
                                Triple("Thu 4 Sep", "16:00–23:30", "₪300.00"),
                                Triple("Sun 7 Sep", "08:00–14:00", "₪240.00"),
                                Triple("Mon 8 Sep", "08:00–18:10", "₪428.50"),
                        ) else listOf(
                                Triple("ב׳ 1 בספט׳", "08:00–16:20", "₪334.00"),
                                Triple("ג׳ 2 בספט׳", "09:00–17:00", "₪320.00"),
                                Triple("ה׳ 4 בספט׳", "16:00–23:30", "₪300.00"),
                                Triple("א׳ 7 בספט׳", "08:00–14:00", "₪240.00"),
                                Triple("ב׳ 8 בספט׳", "08:00–18:10", "₪428.50"),
                        )
                        for ((day, hours, money) in rows) {
                            // Two equal spacers split the leftover width, which puts the hours
                            // midway between the day and the amount in each row.
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                Text(day, color = Color.Black.copy(0.6f), fontSize = 8.sp, fontWeight = FontWeight.Medium)
                                Spacer(Modifier.weight(1f))
                                Ltr { Text(hours, color = Color.Black.copy(0.45f), fontSize = 8.sp) }
                                Spacer(Modifier.weight(1f))
                                Ltr { Text(money, color = Color.Black.copy(0.7f), fontSize = 8.5.sp, fontWeight = FontWeight.SemiBold) }
                            }
                        }
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.Black.copy(0.12f)))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            // The escaped quote is part of the Hebrew abbreviation. Removing the
                            // backslash would end the string literal.
                            Text(if (en) "Total" else "סה\"כ", color = Color.Black.copy(0.7f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.weight(1f))
                            // This equals the sum of the row amounts: 334.00 + 320.00 + 300.00 +
                            // 240.00 + 428.50 = 1,622.50. Edit it whenever a row amount changes.
                            Ltr { Text("₪1,622.50", color = Color.Black.copy(0.85f), fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                    // Share button
                    Row(
                            Modifier.fillMaxWidth().background(Palette.gold, CircleShape).padding(vertical = 10.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                                imageVector = Icons.Filled.IosShare,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = Palette.onAccent,
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(if (en) "Send to your boss" else "שליחה לבוס", color = Palette.onAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // This is the larger bottom share of the 1:2 spacer split.
                    Spacer(Modifier.weight(2f))
                }
            }
        }
        PayPage.LOCK -> {
            // Lock screen: the working clock and earnings over a cityscape.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Photo("p.cityabove")
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(0.55f), Color.Black.copy(0.25f), Color.Black.copy(0.7f)))))
                // Only horizontal padding is applied here. Top spacing comes from the date's own
                // 30dp padding, and bottom spacing from the 16dp spacer.
                Column(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                            if (en) "Wednesday, 16 September" else "יום רביעי, 16 בספטמבר",
                            color = Color.White.copy(0.75f), fontSize = 10.sp, fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(top = 30.dp),
                    )
                    Ltr { Text("20:14", color = Color.White, fontSize = 58.sp, fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.weight(1f))
                    // Working live-activity pill with the clock glyph
                    Row(
                            Modifier.fillMaxWidth()
                                    .background(Color.White.copy(0.18f), RoundedCornerShape(16.dp))
                                    .border(1.dp, Color.White.copy(0.18f), RoundedCornerShape(16.dp))
                                    .padding(11.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The gold square with an onAccent icon repeats the colours of the REPORT
                        // share button.
                        Box(Modifier.size(26.dp).background(Palette.gold, RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
                            Icon(
                                    imageVector = Icons.Filled.Schedule,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = Palette.onAccent,
                            )
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(if (en) "Money Clock" else "שעון הכסף", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                            // maxLines keeps the pill one line tall in the narrow preview. Longer
                            // copy is cut off instead of pushing the amount down.
                            Text(if (en) "4h 36m · counting" else "4:36 · סופר", color = Color.White.copy(0.7f), fontSize = 9.sp, maxLines = 1)
                        }
                        // The amount keeps its natural width, and the weighted text column beside
                        // it absorbs any width change.
                        Ltr { Text("₪1,151.58", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    }
                    // This keeps the pill 16dp above the bottom edge, since the weighted spacer
                    // above it would otherwise push it flush.
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}
