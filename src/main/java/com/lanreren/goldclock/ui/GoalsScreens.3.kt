package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.data.Goal
import com.lanreren.goldclock.pay.plainNumber

@Composable
fun GoalEditSingleScreen(
    goal: Goal,
    symbol: String,
    isEnglish: Boolean,
    onSave: (Goal) -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    // Picks the Hebrew or English text for the current language.
    fun s(he: String, en: String): String = if (isEnglish) en else he

    // State is keyed on goal.id, so opening a different goal resets these drafts, while a
    // recomposition with the same id keeps the user's unsaved edits.
    var name by remember(goal.id) { mutableStateOf(goal.name) }
    var amount by remember(goal.id) { mutableStateOf(plainNumber(goal.targetAmount)) }
    var emoji by remember(goal.id) { mutableStateOf(goal.emoji) }
    // Only the name field follows the language direction; the amount field is always end-aligned.
    val textAlign = if (isEnglish) TextAlign.Start else TextAlign.End

    Sheet(
        title = s("\u05e2\u05e8\u05d9\u05db\u05ea \u05d9\u05e2\u05d3", "Edit Goal"),
        leading = s("\u05d1\u05d9\u05d8\u05d5\u05dc", "Cancel") to onCancel,
        Palette.ivory.copy(alpha = 0.6f),
        {
            Text(
                s("\u05e9\u05de\u05d5\u05e8", "Save"),
                color = Palette.gold,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable {
                    onSave(
                        goal.copy(
                            name = name.trim(),
                            targetAmount = amount.toDoubleOrNull() ?: goal.targetAmount,
                            emoji = emoji
                        )
                    )
                }
            )
        }
    ) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Row 1: emoji + full-width name
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                PlainField(
                    value = emoji,
                    onValueChange = { emoji = lastGrapheme(it) },
                    label = "\ud83d\ude00",
                    modifier = Modifier.width(56.dp).background(Palette.card, RoundedCornerShape(14.dp)).padding(12.dp),
                    textAlign = TextAlign.Center,
                    fontSize = 22.sp
                )
                PlainField(
                    value = name,
                    onValueChange = { name = it },
                    label = s("\u05e9\u05dd \u05d4\u05d9\u05e2\u05d3", "Goal name"),
                    modifier = Modifier.weight(1f).background(Palette.card, RoundedCornerShape(14.dp)).padding(14.dp),
                    textAlign = textAlign
                )
            }

            // Row 2: amount + suffix
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().background(Palette.card, RoundedCornerShape(14.dp)).padding(14.dp)
            ) {
                // KeyboardType.Decimal only picks the keyboard and does not filter input, which is
                // why the save handler must parse the text defensively.
                PlainField(
                    value = amount,
                    onValueChange = { amount = it },
                    label = s("\u05e1\u05db\u05d5\u05dd", "Amount"),
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Decimal,
                    textAlign = TextAlign.End
                )
                Spacer(Modifier.width(8.dp))
                Text(symbol, color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            // Delete section
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).border(1.dp, Palette.red.copy(alpha = 0.35f), RoundedCornerShape(14.dp)).clickable(onClick = onDelete).padding(vertical = 14.dp)
            ) {
                // The content description is null because the "Delete Goal" text beside the icon
                // already labels the row.
                Icon(Icons.Filled.Delete, null, modifier = Modifier.size(16.dp), tint = Palette.red)
                Spacer(Modifier.width(6.dp))
                Text(s("\u05de\u05d7\u05e7 \u05d9\u05e2\u05d3", "Delete Goal"), color = Palette.red, fontSize = 15.sp)
            }
        }
    }
}
