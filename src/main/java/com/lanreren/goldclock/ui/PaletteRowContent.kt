/*
 * Shows one row of compact palette buttons, taken from chooserPreview over AppPalettes.all with a
 * current-key predicate and 5, and passes each click to pickPalette.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.premium.PremiumFeature

@Composable
internal fun PaletteRowContent(en: Boolean, designUnlocked: Boolean, onOpenPaywall: (PremiumFeature) -> Unit, vm: EarningsViewModel): Unit {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The predicate is remembered without keys, yet it reads Palette.palette on every call, so
        // it stays current.
        chooserPreview(AppPalettes.all, remember { { it: AppPalette -> it.key == Palette.palette.key } }, 5).forEach { p ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Premium marking applies only while design is locked; the click lambda is rebuilt
                // whenever any of its four captured values changes.
                PaletteButton(
                    palette = p,
                    compact = true,
                    detailed = en,
                    premium = p.isPremium && !designUnlocked,
                    onClick = remember(p, designUnlocked, vm, onOpenPaywall) { { pickPalette(designUnlocked, onOpenPaywall, vm, p) } }
                )
            }
        }
    }
}
