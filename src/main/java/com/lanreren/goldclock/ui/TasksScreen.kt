package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.TaskBox
import kotlinx.coroutines.delay

// Parses an RGB hex string as an opaque colour, falling back to gold on bad input.
private fun hexColor(hex: String): Color =
    runCatching { Color(("FF" + hex).toLong(16)) }.getOrDefault(Palette.gold)

@Composable
fun TasksScreen(
    vm: EarningsViewModel,
    state: ClockState,
    onClose: () -> Unit,
) {
    var editing by remember { mutableStateOf(false) }
    var showAddBox by remember { mutableStateOf(false) }
    var newBoxTitle by remember { mutableStateOf("") }
    var showNotes by remember { mutableStateOf(false) }
    var showDragHint by remember { mutableStateOf(false) }
    var draggingBoxID by remember { mutableStateOf<String?>(null) }
    var draggingItemID by remember { mutableStateOf<String?>(null) }

    // Returns before the effects and layout below are composed, so while notes are open the hint
    // timer is cancelled and restarts from the beginning on return.
    if (showNotes) {
        NotesScreen(vm = vm, state = state, onClose = { showNotes = false })
        return
    }

    // Show the drag-to-reorder hint once, briefly, until it has been seen
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into the composition; a hint already seen
        // never shows, and one not yet seen waits 600 ms, then stays up to 5 s.
        if (state.settings.tasksHintSeen) return@LaunchedEffect
        delay(600)
        showDragHint = true
        delay(5000)
        // Only the timeout path marks the hint seen here; if a tap or drag already hid it, that
        // path has already called markTasksHintSeen, so this check keeps it from being called
        // twice.
        if (showDragHint) {
            showDragHint = false
            vm.markTasksHintSeen()
        }
    }

    // Starting a drag dismisses the hint
    LaunchedEffect(draggingItemID, draggingBoxID) {
        // Either kind of drag counts, since a box drag clears draggingItemID and an item drag sets
        // it; the showDragHint check keeps drags after the hint is gone from calling the view
        // model again.
        if ((draggingItemID != null || draggingBoxID != null) && showDragHint) {
            showDragHint = false
            vm.markTasksHintSeen()
        }
    }

    Box(Modifier.fillMaxSize()) {
        AppBackground()
        // imePadding keeps the scrolling list above the keyboard when a field in a card is
        // focused.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            // Top bar
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(
                    text = state.s("סגור", "Close"),
                    fontSize = 16.sp,
                    color = Palette.gold,
                    modifier = Modifier.align(Alignment.CenterStart).clickable {
                        // Leaving edit mode before closing means the screen reopens out of edit
                        // mode if this composition is kept.
                        editing = false
                        onClose()
                    },
                )
                Text(
                    text = state.s("משימות", "Tasks"),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Palette.ivory,
                    modifier = Modifier.align(Alignment.Center),
                )
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Description, contentDescription = state.s("הערות", "Notes"), tint = Palette.gold,
                        modifier = Modifier.size(22.dp).clickable { showNotes = true })
                    Icon(Icons.Filled.Add, contentDescription = state.s("קופסה חדשה", "New Box"), tint = Palette.gold,
                        modifier = Modifier.size(22.dp).clickable { showAddBox = true })
                    Text(
                        text = state.s(
                            if (editing) "סיום" else "ערוך",
                            if (editing) "Done" else "Edit",
                        ),
                        fontSize = 16.sp, fontWeight = if (editing) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (editing) Palette.ivory else Palette.gold,
                        modifier = Modifier.clickable { editing = !editing },
                    )
                }
            }

            // Keyed by box id and filled both from layout (positionInParent, relative to the
            // scrolling column) and from the drag callback's raw y, so the latest writer wins for
            // a given box.
            val boxOffsets = remember { mutableStateMapOf<String, Float>() }

            // The bottom padding stacks with the 16 dp around it, leaving room so the last box
            // isn't hidden beneath the hint card.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .padding(bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                for (box in state.boxes) {
                    Box(
                        modifier = Modifier.onGloballyPositioned { coords ->
                            boxOffsets[box.id] = coords.positionInParent().y
                        },
                    ) {
                        TaskBoxCard(
                            box, vm, state, editing,
                            draggingBoxID == box.id,
                            {
                                // Starting a box drag clears any item drag so only one drag is
                                // tracked at a time.
                                draggingBoxID = box.id
                                draggingItemID = null
                            },
                            { rawY -> boxOffsets[box.id] = rawY },
                            { draggingBoxID = null },
                            draggingItemID,
                            { id -> draggingItemID = id },
                        )
                    }
                }
            }
        }

        // Drag-to-reorder hint
        if (showDragHint) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 16.dp)
                    .fillMaxWidth()
                    .background(Palette.card, RoundedCornerShape(20.dp))
                    .clickable {
                        // Tapping the hint is the third way to dismiss it, alongside the timeout
                        // and starting a drag.
                        showDragHint = false
                        vm.markTasksHintSeen()
                    }
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(46.dp).background(Palette.gold.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.SwapVert, contentDescription = null, tint = Palette.gold,
                        modifier = Modifier.size(26.dp))
                }
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(state.s("סידור משימות", "Reorder Tasks"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.ivory)
                    Text(
                        state.s("לחיצה ארוכה וגרירה כדי לשנות סדר", "Long press and drag to reorder"),
                        fontSize = 12.sp,
                        color = Palette.ivory.copy(alpha = 0.6f),
                    )
                }
            }
        }
    }

    // Add box dialog
    if (showAddBox) {
        // Shared by the outside-tap dismissal and the Cancel button so both discard the typed
        // title.
        val onDismiss: () -> Unit = { showAddBox = false; newBoxTitle = "" }
        Dialog(onDismissRequest = onDismiss) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Palette.card, RoundedCornerShape(22.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(state.s("קופסה חדשה", "New Box"), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Palette.ivory)
                PlainField(
                    newBoxTitle,
                    { newBoxTitle = it },
                    state.s("שם הקופסה", "Box name"),
                    Modifier.fillMaxWidth().background(Palette.cardRaised, RoundedCornerShape(12.dp)).padding(12.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f).clickable { onDismiss() }.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                        Text(state.s("ביטול", "Cancel"), fontSize = 15.sp, color = Palette.soft)
                    }
                    Box(Modifier.weight(1f).background(Palette.cardRaised, RoundedCornerShape(12.dp)).clickable {
                        val t = newBoxTitle.trim()
                        // Kotlin parses this as three statements: only addBox is guarded by the
                        // empty check, so the field is cleared and the dialog closed even for a
                        // blank or whitespace-only title, which adds nothing.
                        if (t.isNotEmpty()) vm.addBox(t); newBoxTitle = ""; showAddBox = false
                    }.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                        Text(state.s("הוסף", "Add"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.gold)
                    }
                }
            }
        }
    }
}
