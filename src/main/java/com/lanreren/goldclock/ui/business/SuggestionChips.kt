/*
 * Draws one tappable rounded chip per suggested role name inside the caller's flow row, each with
 * a plus icon before its text. Tapping a chip launches a coroutine in the given scope that asks
 * the view model to add that exact name as a role. The result of addRole is ignored here, so no
 * input is cleared and no message is shown. Chips stop responding while the manager state reports
 * busy.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SuggestionChips(
    suggestions: List<String>, scope: CoroutineScope, vm: ManagerViewModel,
    msDelegate: State<ManagerState>,
) {
    for (s in suggestions) {
        // Clip comes before background and clickable so the fill and the touch ripple both follow
        // the rounded shape. Padding comes last, so the padded area is clickable too.
        Row(
            modifier = Modifier.clip(RoundedCornerShape(size =  12.dp)).background(color =  Palette.fill(0.08f)).clickable(enabled =  !msDelegate.value.isBusy, onClick = {
                scope.launch { vm.addRole(s) }
            }).padding(horizontal =  12.dp, vertical =  8.dp),
            verticalAlignment = Alignment. CenterVertically, horizontalArrangement = Arrangement. spacedBy(space =  4.dp)
        ) {
            // The icon has no content description because the text beside it names the chip.
            Icon(imageVector =  Icons. Default. Add, contentDescription = null, modifier = Modifier.size(size =  11.dp), tint = Palette.ivory)
            Text(text =  s, color = Palette.ivory, fontSize =  13.sp, fontWeight = FontWeight.Medium)
        }
    }
}
