/*
 * Shows the edit and delete entries of one template's dropdown menu. Each entry first closes the
 * menu by clearing menuFor, then writes its own caller-owned state. Edit stores the pair true to
 * the template in editor. Delete stores the template in toDelete and leaves the caller to act on
 * it. The labels come from clockState, and both entries share the same padding, typography and
 * font.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.toFontFamily
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.clock.ClockState

// Edit/delete entries of a template's dropdown menu
@Composable
internal fun ColumnScope.TemplatesScreenMenuContent(
    t: ShiftTemplate,
    clockState: ClockState,
    menuFor: MutableState<String?>,
    editor: MutableState<Pair<Boolean, ShiftTemplate?>?>,
    toDelete: MutableState<ShiftTemplate?>,
) {
    // remember(t) keeps the same click lambda across recompositions until the template changes.
    // Setting menuFor to null hides the menu before the editor state opens.
    DropdownMenuItem(onClick = remember(t) { { menuFor.value = null; editor.value = true to t } }, text = { Text(text = TemplatesScreenEditLabel(clockState = clockState), modifier = Modifier.padding(start = 10.dp), style = androidx.compose.material3.MaterialTheme.typography.bodyMedium, fontFamily = Font(com.lanreren.goldclock.R.font.ajacked_font_family).toFontFamily()) }, leadingIcon = { Icon(imageVector = Icons.Default.Edit, contentDescription = "") })

    // This click only marks the template for deletion. Nothing is removed until the caller reads
    // toDelete.
    DropdownMenuItem(onClick = remember(t) { { menuFor.value = null; toDelete.value = t } }, text = { Text(text = TemplatesScreenDeleteLabel(clockState = clockState), modifier = Modifier.padding(start = 10.dp), style = androidx.compose.material3.MaterialTheme.typography.bodyMedium, fontFamily = Font(com.lanreren.goldclock.R.font.ajacked_font_family).toFontFamily()) }, leadingIcon = { Icon(imageVector = Icons.Default.Delete, contentDescription = "") })
}
