/*
 * Shows savings goals measured against ClockState's running total, and lets the user edit one goal
 * or the whole list. GoalDetailScreen lists each goal with a percentage or check mark, a progress
 * bar, a time estimate and the target amount. GoalEditSingleScreen and GoalEditAllScreen keep
 * their edits in local Compose state. They pass the result out through onSave only when Save is
 * tapped, so Cancel discards the edits. All three screens use Sheet for the background, inset
 * padding and a header with a left action, a centered title and a trailing slot.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.data.Goal
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import com.lanreren.goldclock.pay.formatMoney
import java.util.Locale
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.lanreren.goldclock.pay.plainNumber
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape

/**
 * The header's plus icon calls onAdd, and tapping a row calls onEdit with that row's goal. Rows
 * are rebuilt from state.goals on each composition without keys, so they follow the list's current
 * order.
 */
@Composable
fun GoalDetailScreen(state: ClockState, onClose: () -> Unit, onAdd: () -> Unit, onEdit: (Goal) -> Unit) {
    Sheet(state.s("\u05d4\u05d9\u05e2\u05d3\u05d9\u05dd \u05e9\u05dc\u05d9", "My Goals"), state.s("\u05e1\u05d2\u05d5\u05e8", "Close") to onClose,
        trailing = {
            Icon(Icons.Filled.Add, null, Modifier.size(22.dp).clickable { onAdd() }, tint = Palette.gold)
        }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            for (goal in state.goals) {
                GoalDetailRow(goal, state) { onEdit(goal) }
            }
        }
    }
}

@Composable
private fun GoalDetailRow(goal: Goal, state: ClockState, onClick: () -> Unit) {
    // Every goal is measured against the same cumulativeTotal, and the ratio is capped but not
    // floored. For example, a total of 750 against a target of 1000 gives 0.75, while a total of
    // 1500 gives 1.5, which is capped to 1.0.
    val progress = (state.cumulativeTotal / goal.targetAmount).coerceAtMost(1.0)
    // This is true only when the cap was reached, so any total at or above the target counts as
    // done.
    val done = progress >= 1.0
    Column(
        Modifier.fillMaxWidth()
            .background(Palette.card, RoundedCornerShape(18.dp))
            .border(1.dp, (if (done) Palette.ok else Palette.bronze).copy(alpha = if (done) 0.35f else 0.2f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (done) Icon(Icons.Filled.CheckCircle, null, Modifier.size(22.dp), tint = Palette.ok)
            else Ltr { Text("%.1f%%".format(Locale.US, progress * 100), color = Palette.ivory.copy(alpha = 0.55f), fontSize = 15.sp, fontFamily = FontFamily.Monospace) }
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(goal.name, color = if (done) Palette.soft(0.45f) else Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(goal.emoji, fontSize = 22.sp)
            }
        }
        // Bar clamps the value again, so the fill never exceeds the track.
        Bar(progress, if (done) Palette.ok else Palette.gold)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (done) {
                Text(state.s("הושלם! 🎉", "Done! 🎉"), color = Palette.ok.copy(alpha = 0.8f), fontSize = 15.sp)
            } else if (state.perHour > 0) {
                Ltr { Text(hoursText(state.hoursRemaining(goal), state.isEnglish), color = Palette.soft(0.4f), fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
            }
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Ltr { Text(formatMoney(goal.targetAmount, state.symbol, 0), color = Palette.soft(0.45f), fontSize = 13.sp, fontFamily = FontFamily.Monospace) }
                Icon(Icons.Filled.Edit, null, Modifier.size(11.dp), tint = Palette.bronze.copy(alpha = 0.6f))
            }
        }
    }
}

/**
 * The hours are split by truncation, not rounding. For example, 2.5 hours gives h=2 and m=30,
 * which reads "~2h 30m left". A value of 3.07 gives m=4, so the minutes are dropped and it reads
 * "~3h left". A value of 0.4 takes the under-an-hour branch and reads "~24m left".
 */
private fun hoursText(hours: Double, english: Boolean): String {
    // Infinite or NaN estimates show nothing
    if (!hours.isFinite()) return ""
    val h = hours.toInt()
    val m = ((hours - h) * 60).toInt()
    // Under one hour, only whole minutes are shown. Leftover minutes below 5 are omitted, so short
    // remainders read as whole hours in both languages.
    return if (english) if (hours < 1) "~${(hours * 60).toInt()}m left" else if (m < 5) "~${h}h left" else "~${h}h ${m}m left"
    else if (hours < 1) "נותרו ~${(hours * 60).toInt()} דק'" else if (m < 5) "נותרו ~${h} שע'" else "נותרו ~${h} שע' $m דק'"
}

/**
 * The fields start from the goal's values. onSave receives a copy of the goal with only name,
 * targetAmount and emoji changed, so the id and all other fields are carried over.
 */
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

    // The state is keyed on goal.id. Opening a different goal resets the fields, while recomposing
    // the same goal keeps what the user has typed.
    var name by remember(goal.id) { mutableStateOf(goal.name) }
    // The amount is edited as text, starting from plainNumber's rendering of the current target.
    var amount by remember(goal.id) { mutableStateOf(plainNumber(goal.targetAmount)) }
    var emoji by remember(goal.id) { mutableStateOf(goal.emoji) }
    // English names align to the start, and Hebrew names align to the end.
    val textAlign = if (isEnglish) TextAlign.Start else TextAlign.End

    // Arguments are passed by position after the named ones: the third is actionColor and the
    // trailing lambda is the Save button.
    Sheet(
        title = s("\u05e2\u05e8\u05d9\u05db\u05ea \u05d9\u05e2\u05d3", "Edit Goal"),
        action = s("\u05d1\u05d9\u05d8\u05d5\u05dc", "Cancel") to onCancel,
        Palette.ivory.copy(alpha = 0.6f),
        {
            Text(
                s("\u05e9\u05de\u05d5\u05e8", "Save"),
                color = Palette.gold,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable {
                    // A comma is treated as a decimal point, so "12,5" becomes 12.5. Text that
                    // does not parse, such as "1,000.5", which turns into "1.000.5", falls back to
                    // the current target and leaves the amount unchanged.
                    val a = amount.replace(",", ".").toDoubleOrNull() ?: goal.targetAmount
                    // A zero or negative amount makes the Save tap do nothing, and the screen
                    // stays open. The name is trimmed before saving.
                    if (a > 0) onSave(
                        goal.copy(
                            name = name.trim(),
                            targetAmount = a,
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
                // lastGrapheme keeps only the most recent visible character. Typing a second emoji
                // replaces the first rather than appending to it.
                PlainField(
                    value = emoji,
                    onValueChange = { emoji = lastGrapheme(it) },
                    placeholder = "\ud83d\ude00",
                    modifier = Modifier.width(56.dp).background(Palette.card, RoundedCornerShape(14.dp)).padding(12.dp),
                    textAlign = TextAlign.Center,
                    fontSize = 22.sp
                )
                PlainField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = s("\u05e9\u05dd \u05d4\u05d9\u05e2\u05d3", "Goal name"),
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
                // The amount is always end-aligned, whatever the language.
                PlainField(
                    value = amount,
                    onValueChange = { amount = it },
                    placeholder = s("\u05e1\u05db\u05d5\u05dd", "Amount"),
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
                // Tapping anywhere on the bordered row calls onDelete directly. No confirmation
                // step happens on this screen.
                Icon(Icons.Filled.Delete, null, modifier = Modifier.size(16.dp), tint = Palette.red)
                Spacer(Modifier.width(6.dp))
                Text(s("\u05de\u05d7\u05e7 \u05d9\u05e2\u05d3", "Delete Goal"), color = Palette.red, fontSize = 15.sp)
            }
        }
    }
}

/**
 * This screen edits a working copy of the list. Removals and additions reach the caller only
 * through onSave, as the full list.
 */
@Composable
fun GoalEditAllScreen(
    initialGoals: List<Goal>,
    symbol: String,
    isEnglish: Boolean,
    onSave: (List<Goal>) -> Unit,
    onCancel: () -> Unit
) {
    // The list is filled from initialGoals once, when the screen enters composition. Later changes
    // to initialGoals are not reflected while the screen stays shown.
    val editable = remember { mutableStateListOf<Goal>().apply { addAll(initialGoals) } }
    var showAddForm by remember { mutableStateOf(false) }
    var newEmoji by remember { mutableStateOf("🎯") }
    var newName by remember { mutableStateOf("") }
    var newAmount by remember { mutableStateOf("") }
    val tAlign = if (isEnglish) TextAlign.Start else TextAlign.End

    // Save passes toList(), a plain snapshot, so the caller does not keep a reference to this
    // screen's mutable state list.
    Sheet(localized(isEnglish, "עריכת יעדים", "Edit Goals"),
        localized(isEnglish, "ביטול", "Cancel") to onCancel,
        Palette.ivory.copy(alpha = 0.5f),
        trailing = {
            Text(localized(isEnglish, "שמור", "Save"), modifier = Modifier.clickable { onSave(editable.toList()) },
                color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The loop reads the snapshot state list, so a removal or addition recomposes the
            // rows.
            for (g in editable) {
                Row(Modifier.fillMaxWidth().background(Palette.card, RoundedCornerShape(14.dp)).padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.RemoveCircle, null, modifier = Modifier.size(22.dp).clickable {
                        // Removal matches by id, so every entry sharing that id is removed.
                        editable.removeAll { it.id == g.id }
                    }, tint = Palette.red)
                    Text(g.emoji, fontSize = 20.sp)
                    // Name and amount are end-aligned inside the row whatever the language, unlike
                    // the add-form fields, which use tAlign.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                        Text(g.name, color = Palette.ivory, fontSize = 15.sp)
                        Ltr { Text("${ formatNumber(g.targetAmount) } $symbol") }
                    }
                }
            }
            // The add form and its typed values live only in this screen's local state.
            if (showAddForm) {
                Column(Modifier.fillMaxWidth().appChip(radius = 16).border(1.dp, Palette.bronze.copy(alpha = 0.3f), RoundedCornerShape(16.dp)).padding(16.dp),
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
                            // Text that does not parse becomes 0.0, so the check below rejects it.
                            // For example, "abc" gives 0.0 and nothing is added.
                            val a = newAmount.replace(",", ".").toDoubleOrNull() ?: 0.0
                            // A goal is added only when both conditions hold. Otherwise the form
                            // stays open with the input intact.
                            if (newName.isNotEmpty() && a > 0) {
                                // Only name, target and emoji are set here, so every other Goal
                                // property takes its constructor default. A cleared emoji field
                                // falls back to the target emoji.
                                editable.add(Goal(name = newName, targetAmount = a, emoji = newEmoji.ifEmpty { "🎯" }))
                                // After a successful add, the fields are reset to defaults and the
                                // form closes, ready for the next goal.
                                newName = ""; newAmount = ""; newEmoji = "🎯"; showAddForm = false
                            }
                        }.padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center) {
                        Text(localized(isEnglish, "הוסף", "Add"), color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            // This row toggles the add form. Closing it does not clear newName, newAmount or
            // newEmoji, so reopening it shows what was typed before.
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

/**
 * The header is a Box with three aligned children, so the title stays centered regardless of how
 * wide the action or trailing content is. Content runs in a ColumnScope, so callers can use weight
 * and similar modifiers.
 */
@Composable
fun Sheet(title: String, action: Pair<String, () -> Unit>?, actionColor: Color = Palette.gold, trailing: @Composable () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // The background is composed first, so it is drawn underneath the column.
        AppBackground()
        // The status bar, navigation bar and keyboard insets are applied to the whole column. When
        // the keyboard opens, the content area shrinks instead of being covered.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                // Passing a null action leaves the start side of the header empty.
                if (action != null) Text(action.first, Modifier.align(Alignment.CenterStart).clickable { action.second() }, color = actionColor, fontSize = 16.sp)
                Text(title, Modifier.align(Alignment.Center), color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The trailing slot is always composed, and its default empty lambda draws
                // nothing.
                Box(Modifier.align(Alignment.CenterEnd)) { trailing() }
            }
            content()
        }
    }
}

/** The last character as the eye sees it (one emoji, flags and skin tones included), or "" for "". */
internal fun lastGrapheme(text: String): String {
    // A character BreakIterator finds boundaries between user-perceived characters, not between
    // Kotlin chars, so surrogate pairs and combined sequences stay whole.
    val it = java.text.BreakIterator.getCharacterInstance()
    it.setText(text)
    // last() returns the final boundary, which is the text length, and previous() steps back one
    // character. For "ab😀", the emoji takes two chars, so end=4 and start=2, and the result is
    // "😀". For "", previous() returns DONE and the result is "".
    val end = it.last()
    val start = it.previous()
    return if (start == java.text.BreakIterator.DONE) "" else text.substring(start, end)
}

/** English when [isEnglish], Hebrew otherwise. */
internal fun localized(isEnglish: Boolean, he: String, en: String): String = if (isEnglish) en else he

/** An amount without decimals when it is whole. */
internal fun formatNumber(value: Double): String = plainNumber(value)

/** A rounded progress bar, [progress] from 0 to 1. */
@Composable
private fun Bar(progress: Double, color: Color) {
    // The fill is drawn as a fraction of the track's width. For example, 0.75 fills three
    // quarters, and values outside 0 to 1 are clamped, so 1.3 draws a full bar and a negative
    // value draws none.
    Box(Modifier.fillMaxWidth().height(8.dp).background(Palette.fill(0.1f), CircleShape)) {
        Box(Modifier.fillMaxWidth(progress.toFloat().coerceIn(0f, 1f)).height(8.dp).background(color, CircleShape))
    }
}
