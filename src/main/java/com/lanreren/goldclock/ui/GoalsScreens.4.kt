package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.data.Goal

@Composable
fun GoalEditAllScreen(
    initialGoals: List<Goal>,
    symbol: String,
    isEnglish: Boolean,
    onSave: (List<Goal>) -> Unit,
    onCancel: () -> Unit
) {
    // Seeded once from initialGoals; since remember has no key, later changes to initialGoals are
    // ignored while this screen stays in composition. Edits here never touch the caller's list
    // until Save.
    val editable = remember { mutableStateListOf<Goal>().apply { addAll(initialGoals) } }
    var showAddForm by remember { mutableStateOf(false) }
    var newEmoji by remember { mutableStateOf("🎯") }
    var newName by remember { mutableStateOf("") }
    var newAmount by remember { mutableStateOf("") }
    // Hebrew text aligns to End and English to Start for the name and amount fields.
    val tAlign = if (isEnglish) TextAlign.Start else TextAlign.End

    Sheet(localized(isEnglish, "עריכת יעדים", "Edit Goals"),
        localized(isEnglish, "ביטול", "Cancel") to onCancel,
        Palette.ivory.copy(alpha = 0.5f),
        confirm = {
            Text(localized(isEnglish, "שמור", "Save"), modifier = Modifier.clickable { onSave(editable.toList()) },
                color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (g in editable) {
                Row(Modifier.fillMaxWidth().background(Palette.card, RoundedCornerShape(14.dp)).padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.RemoveCircle, null, modifier = Modifier.size(22.dp).clickable {
                        // Removal matches on id rather than position, so every entry sharing g's
                        // id is removed at once.
                        editable.removeAll { it.id == g.id }
                    }, tint = Palette.red)
                    Text(g.emoji, fontSize = 20.sp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                        Text(g.name, color = Palette.ivory, fontSize = 15.sp)
                        Ltr { Text("${ formatNumber(g.targetAmount) } $symbol") }
                    }
                }
            }
            if (showAddForm) {
                Column(Modifier.fillMaxWidth().appChip(corner = 16).border(1.dp, Palette.bronze.copy(alpha = 0.3f), RoundedCornerShape(16.dp)).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        PlainField(newEmoji, { newEmoji = lastGrapheme(it) }, placeholder = "😀",
                            modifier = Modifier.width(50.dp).background(Palette.card, RoundedCornerShape(10.dp)).padding(10.dp),
                            textAlign = TextAlign.Center)
                        PlainField(newName, { newName = it }, placeholder = localized(isEnglish, "שם היעד", "Goal name"),
                            modifier = Modifier.weight(1f).background(Palette.card, RoundedCornerShape(10.dp)).padding(10.dp),
                            textAlign = tAlign)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PlainField(newAmount, { newAmount = it }, placeholder = localized(isEnglish, "סכום", "Amount"),
                            modifier = Modifier.weight(1f).background(Palette.card, RoundedCornerShape(10.dp)).padding(10.dp),
                            keyboardType = KeyboardType.Decimal, textAlign = tAlign)
                        Spacer(Modifier.width(8.dp))
                        Text(symbol, color = Palette.gold, fontSize = 16.sp)
                    }
                    Box(modifier = Modifier.fillMaxWidth().background(Palette.gold, RoundedCornerShape(14.dp))
                        .clickable {
                            // A comma is read as a decimal point, so "12,5" gives 12.5, but
                            // "1,000.5" becomes "1.000.5", which fails to parse. Unparseable text
                            // falls to 0.0 and is then rejected below.
                            val a = newAmount.replace(",", ".").toDoubleOrNull() ?: 0.0
                            // The name must be non-empty (whitespace-only passes) and the amount
                            // above zero. On rejection nothing happens: the form stays open and
                            // keeps its input.
                            if (newName.isNotEmpty() && a > 0) {
                                // A cleared emoji field falls back to the default target emoji.
                                editable.add(Goal(name = newName, targetAmount = a, emoji = newEmoji.ifEmpty { "🎯" }))
                                // Reset the fields to their starting values and close the form,
                                // ready for the next entry.
                                newName = ""; newAmount = ""; newEmoji = "🎯"; showAddForm = false
                            }
                        }.padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center) {
                        Text(localized(isEnglish, "הוסף", "Add"), color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            // Closing the form here only hides it; the typed emoji, name and amount survive and
            // reappear on reopening, since only a successful Add resets them.
            Row(modifier = Modifier.fillMaxWidth().border(1.dp, if (showAddForm) Palette.bronze.copy(alpha = 0.3f) else Palette.gold.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                    .clickable { showAddForm = !showAddForm }.padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Icon(if (showAddForm) Icons.Filled.RemoveCircleOutline else Icons.Filled.AddCircleOutline, null, modifier = Modifier.size(16.dp),
                    tint = if (showAddForm) Palette.ivory.copy(alpha = 0.5f) else Palette.gold)
                Spacer(Modifier.width(6.dp))
                Text(if (showAddForm) localized(isEnglish, "ביטול", "Cancel") else localized(isEnglish, "הוסף יעד חדש", "Add New Goal"),
                    color = if (showAddForm) Palette.ivory.copy(alpha = 0.5f) else Palette.gold, fontSize = 15.sp)
            }
        }
    }
}
