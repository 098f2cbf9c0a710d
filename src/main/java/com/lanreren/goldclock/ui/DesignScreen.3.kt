package com.lanreren.goldclock.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.premium.PremiumFeature

/** Applies a style, or reports the locked design feature when it is premium and not owned. */
fun pickStyle(owned: Boolean, onLocked: (PremiumFeature) -> Unit, model: EarningsViewModel, style: AppStyle) {
    // Locked premium styles return before the model is touched. Non-premium styles apply whether
    // or not the feature is owned.
    if (style.isPremium && !owned) {
        onLocked(PremiumFeature.DESIGN)
        return
    }
    model.setStyle(style.key)
}

/** Applies a palette, or reports the locked design feature when it is premium and not owned. */
fun pickPalette(owned: Boolean, onLocked: (PremiumFeature) -> Unit, model: EarningsViewModel, palette: AppPalette) {
    // Same rule as styles: a locked premium palette never reaches the model.
    if (palette.isPremium && !owned) {
        onLocked(PremiumFeature.DESIGN)
        return
    }
    model.setTheme(palette.key)
}

/** Leaves the design screen, telling the model first if the palette generation moved. */
private fun leaveAppDesignScreen(brokerGeneration: Int, model: EarningsViewModel, onBack: () -> Unit) {
    // Notify the model only if the palette changed while this screen was open.
    if (Palette.generation != brokerGeneration) {
        model.designDidChange()
    }
    // This runs after the notification, so the model already knows of the palette change when the
    // screen is left.
    onBack()
}

/** A box with a tappable header row (icon, title, value, arrow) above either
 *  the collapsed header content or, when open, the controls. */
@Composable
private fun ChooserBox(
    icon: ImageVector,
    title: String,
    value: String,
    open: Boolean,
    onToggle: () -> Unit,
    header: @Composable () -> Unit,
    controls: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appChip(radius = 18)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The whole header row is the toggle target, not just the arrow.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onToggle() },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                icon, contentDescription = null, tint = Palette.gold,
                modifier = Modifier.size(18.dp),
            )
            // The weight takes the leftover width, pushing the arrow to the far end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    title, color = Palette.ivory,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                // Kept to one line so long values do not change the header's height.
                Text(
                    value, color = Palette.soft(0.50f), fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            // A 180 degree turn points the arrow up while the box is open.
            Icon(
                Icons.Filled.KeyboardArrowDown, contentDescription = null,
                tint = Palette.soft(0.40f),
                modifier = Modifier
                    .size(18.dp)
                    .rotate(if (open) 180f else 0f),
            )
        }

        // Only one of the two slots is composed at a time, so the header content disappears while
        // the controls are open.
        if (open) controls() else header()
    }
}

/** Reads the first design screen flag. */
private fun appDesignFlagA(state: MutableState<Boolean>): Boolean = state.value

/** Writes the first design screen flag. */
private fun setAppDesignFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Writes the second design screen flag. */
private fun setAppDesignFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Reads the second design screen flag. */
private fun appDesignFlagB(state: MutableState<Boolean>): Boolean = state.value

/** Reads the third design screen flag. */
private fun appDesignFlagC(state: MutableState<Boolean>): Boolean = state.value

/** Writes the third design screen flag. */
private fun setAppDesignFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Clears the pending flag, then runs the result callback if the outcome was positive. */
private fun appDesignResult(result: (() -> Unit)?, pending: MutableState<Boolean>, enabled: Boolean) {
    // The flag is cleared first and on every path, even when the outcome is negative or no
    // callback was given, so nothing stays pending.
    setAppDesignFlagC(pending, false)
    if (enabled) result?.invoke()
}
