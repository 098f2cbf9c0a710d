package com.lanreren.goldclock.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.premium.PremiumStore

/**
 * Settings row for the background picture plus the backdrop grid. Both the photo picker and the
 * backdrops need PremiumFeature.BACKGROUNDS. Without it, a tap calls onPremium instead, and does
 * nothing when onPremium is null.
 */
@Composable
fun WallpaperRow(
    vm: EarningsViewModel,
    state: ClockState,
    onPremium: ((PremiumFeature) -> Unit)? = null,
) {
    val english = state.isEnglish
    // Read once per composition. It decides both the picker gate and the locked look of every
    // backdrop button.
    val themed = PremiumStore.allows(PremiumFeature.BACKGROUNDS)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showingAll by remember { mutableStateOf(false) }
    // Registered on every composition so the result can be delivered. The uri is null when the
    // picker is dismissed without a choice.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri -> wallpaperPicked(scope, state, vm, context, uri) }

    Column(
        Modifier.fillMaxWidth().appChip(radius = 18).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Wallpaper.image?.let {
                Image(it, null, Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
            } ?: Box(
                Modifier.size(44.dp).background(Brush.linearGradient(listOf(Palette.mesh[0], Palette.mesh[2])), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Image, null, Modifier.size(16.dp), tint = Palette.onAccent.copy(alpha = 0.9f)) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(if (english) "Background picture" else "תמונת רקע",
                    color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (Wallpaper.isSet) {
                        if (english) "Your own photo" else "תמונה משלך"
                    } else if (english) "The palette's own colours" else "הצבעים של הערכה",
                    color = Palette.soft(0.5f), fontSize = 12.sp,
                )
            }
            if (Wallpaper.isSet) {
                Icon(
                    Icons.Filled.Delete, null,
                    Modifier.size(34.dp).clickable { Wallpaper.clear(); vm.designDidChange() }.padding(9.dp),
                    tint = Palette.red,
                )
            }
            Text(
                if (Wallpaper.isSet) (if (english) "Change" else "החלף") else (if (english) "Choose" else "בחר"),
                Modifier.appChip(radius = 14).clickable {
                    if (themed) launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    else onPremium?.invoke(PremiumFeature.BACKGROUNDS)
                }.padding(horizontal = 14.dp, vertical = 8.dp),
                color = Palette.gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // Collapsed shows only the first 5, exactly one row. The 5 here, in chunked(5) and in the
        // size check below must stay equal.
        val visibleBackdrops = if (showingAll) AppBackdrops.all else AppBackdrops.all.take(5)
        // For example, 12 backdrops expanded give rows of 5, 5 and 2.
        visibleBackdrops.chunked(5).forEach { rowBackdrops ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                rowBackdrops.forEach { backdrop ->
                    BackdropButton(
                        backdrop = backdrop,
                        english = english,
                        locked = !themed,
                    ) {
                        selectBackdrop(backdrop, themed, onPremium, scope, context, state, vm)
                    }
                }
                // Only the last row can be short. The weighted Spacer takes the unused width
                // there.
                if (rowBackdrops.size < 5) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            modifier = Modifier.clickable { showingAll = !showingAll },
        ) {
            val text = if (showingAll) {
                if (english) "Fewer" else "פחות"
            } else {
                // The label shows the total count, not the number hidden. With 12 backdrops it
                // reads "All 12 backgrounds".
                val count = AppBackdrops.all.size
                if (english) "All $count backgrounds" else "כל $count הרקעים"
            }
            Text(text, color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(14.dp).rotate(if (showingAll) 180f else 0f),
                tint = Palette.gold,
            )
        }
    }
}
