package com.lanreren.goldclock.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel

/**
 * Draws a 1 dp bronze rule; start insets it from the leading edge.
 */
@Composable
private fun Line(alpha: Float, start: Dp = 0.dp) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = start)
            .height(1.dp)
            .background(Palette.bronze.copy(alpha = alpha))
    )
}

@Composable
fun NotesScreen(vm: EarningsViewModel, state: ClockState, onDone: () -> Unit) {
    // Seed the editor with the stored notes; they are saved back on Done or Back.
    val noteText = remember { mutableStateOf(state.settings.notes) }
    // Notes are written to the view model only here, not on every keystroke; onDone runs after the
    // save so the caller sees the stored value.
    val saveNotes = {
        vm.setNotes(noteText.value)
        onDone()
    }

    Sheet(
        title = state.s("הערות", "Notes"),
        onClose = null,
        actions = {
            Text(
                state.s("סגור", "Done"),
                modifier = Modifier.clickable(onClick = saveNotes),
                color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
            )
        }
    ) {
        // Back and Done both run saveNotes, so leaving the sheet either way persists the current
        // text. Without this handler, Back would close the sheet and drop unsaved edits.
        BackHandler(onBack = saveNotes)
        Box(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
            // The placeholder is drawn as a separate Text under the field, because BasicTextField
            // shows no hint of its own. It disappears as soon as any character is typed.
            if (noteText.value.isEmpty()) {
                Text(
                    state.s("כתוב כאן הערות, תזכורות...", "Write notes, reminders..."),
                    color = Palette.soft(0.25f), fontSize = 16.sp, modifier = Modifier.padding(start = 5.dp, top = 8.dp)
                )
            }
            // Declared after the placeholder so the field sits on top and receives taps across the
            // whole box.
            BasicTextField(
                value = noteText.value, onValueChange = { noteText.value = it },
                textStyle = TextStyle(color = Palette.ivory, fontSize = 16.sp),
                cursorBrush = SolidColor(Palette.gold),
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
