package com.lanreren.goldclock.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat

import com.lanreren.goldclock.clock.ClockState

// ===========================================================================
// Design screen.
// ===========================================================================

@Composable
fun AppDesignRow(state: ClockState, onOpen: () -> Unit) {
    val l = state.isEnglish()
    val current = "${Palette.style.name(l)} · ${Palette.palette.name(l)}"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .appCard(16.dp)
            .clickable(onClick = { onOpen() }),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Palette,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Palette.gold,
        )
        // Weight 1 takes the remaining width, keeping the swatch and chevron at the trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                state.s("עיצוב האפליקציה", "App design"),
                color = Palette.ivory,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(current, color = Palette.dim, fontSize = 12.sp)
        }
        PaletteSwatch(Palette.palette, Palette.isGlass, 34)
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Palette.soft(0.4f),
        )
    }
}

/** Row showing a style and palette name between the two swatches of a pair. */
@Composable
private fun FanEdge.ChevronRight() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PaletteSwatch(fanA.palette, fanA.isGlass, 44)
        Column(
            modifier = Modifier
                .weight(1f)
                .height(54.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                styleName,
                color = Palette.ivory,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // Takes the leftover height, so the style name sits at the top and the palette name at
            // the bottom.
            Spacer(Modifier.weight(1f))
            Text(
                paletteName,
                color = Palette.dim,
                fontSize = 15.sp,
                fontFamily = titleFont,
            )
        }
        PaletteSwatch(fanB.palette, fanB.isGlass, 44)
        // With the row's 16dp spacing on both sides, this leaves 16 + 12 + 16 = 44dp between the
        // second swatch and the chevron.
        Spacer(Modifier.width(12.dp))
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Palette.soft(0.45f),
        )
    }
}

// ---------------------------------------------------------------------------
// Simulator — renders the shared ClockFace with a sample time.
// ---------------------------------------------------------------------------

@Composable
private fun LiveTickingPreview(
    layout: String,
    accessory: String,
    palette: String,
    locale: Locale,
    config: String = "",
) {
    // The sample is rebuilt only when one of these five inputs changes; otherwise the face keeps
    // the date captured on first composition.
    val sim = remember(layout, accessory, palette, locale, config) {
        var t = Time.now()
            .copy(power = true, dayWeek = 2, month = 5, day = 16, intensity = 100)
            .parsedConfig(config)
        // The sample clock values are copied after parsedConfig, so they override any time the
        // config string sets.
        t = if (layout == ClockFaceLayout.SEGMENTED) {
            // The segmented layout gets its own sample time.
            t.copy(hour = 9, minute = 89, second = 37)
        } else {
            t.copy(hour = 7, minute = 42, second = 13)
        }
        // Segmented layouts show "AM/PM" in both languages; other layouts show a PM marker in the
        // locale's language.
        if (layout.hasAmPmMarker()) {
            val pmEn = if (layout == ClockFaceLayout.SEGMENTED) "AM/PM" else "PM"
            val pmHe = if (layout == ClockFaceLayout.SEGMENTED) "AM/PM" else "אחה״צ"
            t = t.copy(
                flag3Text = if (locale.isEnglish) pmEn else pmHe,
            )
        }
        // Runs after the time and marker are set, so the accessory sees the finished sample.
        t = t.applyAccessory(
            accessory,
            locale,
            if (palette == "pride_sample") ColorMode.RAINBOW else null,
        )
        // The day/date at the top of the face — a real short date.
        val fmt = SimpleDateFormat("dd.MM EEE", locale)
        // topTexts is replaced with a single formatted date, dropping whatever earlier steps put
        // there.
        t.copy(topTexts = listOf(fmt.format(java.util.Date())))
    }
    ClockFace(
        time = sim,
        modifier = Modifier.fillMaxSize(),
        bare = true,
        interactive = false,
        localOverride = sim.paletteOverride(),
        styleOverride = layout,
    )
}

/**
 * Calls with only text and color resolve here (10sp, centred, padded); calls with more named
 * arguments go to the material3 Text.
 */
@Composable
private fun Text(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(horizontal = 12.dp),
    )
}
