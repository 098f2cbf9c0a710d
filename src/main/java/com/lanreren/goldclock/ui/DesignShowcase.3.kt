package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BrightnessChooser(english: Boolean, onBack: () -> Unit, onChange: (Boolean) -> Unit) {
    // Two cards, one for Light and one for Dark, each showing up to four accent
    // swatches from that family; tapping a card reports the chosen brightness.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // Paired with the equal-weight spacer above Back, this splits the leftover height evenly,
        // so the heading and cards sit midway between the top and the Back label.
        Spacer(Modifier.weight(1f))
        Text(if (english) "Which colours do you prefer?" else "איזה צבעים אתה מעדיף?", color = Palette.ivory,
            fontSize = 18.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 18.dp))
        Text(if (english) "You can see them all either way — this only decides the order."
            else "אפשר לראות את כולם בכל מקרה — זה רק קובע את הסדר.",
            color = Palette.dim, fontSize = 12.5.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 30.dp))
        Row(Modifier.padding(horizontal = 22.dp).padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // The list order sets the card order: Light comes first, Dark second.
            for (light in listOf(true, false)) {
                // The filter keeps AppPalettes.all order, so the swatches are that family's first
                // palettes. A family with fewer than four shows fewer dots, and one with none
                // shows an empty row.
                val palettes = AppPalettes.all.filter { it.isLight == light }.take(4)
                // Modifier order matters here. Clickable comes after cardSurface but before
                // padding, so a tap anywhere in the card, padding included, reports the choice.
                // Equal weights give both cards the same width, and the minimum height keeps them
                // level unless their text runs longer.
                Column(
                    Modifier.weight(1f).heightIn(min = 250.dp).cardSurface(26.dp)
                        .clickable { onChange(light) }
                        .padding(horizontal = 10.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // No content description is given because the title below names the card. The
                    // tint is fixed per family, not taken from the current Palette.
                    Icon(
                        if (light) Icons.Filled.WbSunny else Icons.Filled.NightsStay,
                        null, modifier = Modifier.size(34.dp),
                        tint = Color(if (light) 0xFFE0A93B else 0xFF8FA6E8)
                    )
                    Text(
                        if (light) (if (english) "Light" else "בהירים") else (if (english) "Dark" else "כהים"),
                        color = Palette.ivory, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text(
                        if (light)(if (english) "White surfaces, open and airy" else "משטחים לבנים, אווריריים")
                        else (if (english) "Deep surfaces, easy at night" else "משטחים עמוקים, נוחים בלילה"),
                        color = Palette.dim, fontSize = 11.5.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 6.dp))
                    // Accent colours of the first palettes in this family, taken
                    // straight from AppPalettes.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        palettes.forEach { p ->
                            Box(Modifier.size(14.dp).background(p.accent, CircleShape)
                                .border(1.dp, Palette.fill(0.18f), CircleShape))
                        }
                    }
                }
            }
        }
        Spacer(Modifier.weight(1f))
        // Padding sits inside clickable, so its margin is part of the tap area.
        Text(if (english) "Back" else "חזרה", color = Palette.dim, fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.clickable(onClick = onBack).padding(top = 6.dp, bottom = 18.dp))
    }
}
