/*
 * Draws the task screen: a scrolling list of coloured boxes, each holding active and completed
 * task items, under a top bar that closes the screen, opens notes, adds a box and toggles edit
 * mode. TasksScreen owns the state shared across boxes, such as edit mode, open dialogs and the
 * dragged box and item ids, and hands it with callbacks to TaskBoxCard, which passes item
 * callbacks on to TaskItemRow. Every change goes through EarningsViewModel, while the lists drawn
 * here are read from ClockState. These changes are adding, renaming, toggling, deleting and
 * reordering boxes and items, saving notes, and recording that the reorder hint was seen.
 * Long-press drags report a running total, which the screen and card turn into single moves:
 * measured y offsets decide for boxes, a fixed step decides for items, and distance already used
 * by earlier moves is subtracted each time.
 */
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import com.lanreren.goldclock.data.TaskItem
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Check
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.Dp

/**
 * Holds one dragged-box id and one dragged-item id, so starting a box drag clears any item
 * highlight. The Close action switches edit mode off before calling onClose.
 */
@Composable
fun TasksScreen(
    vm: EarningsViewModel,
    state: ClockState,
    onClose: () -> Unit,
) {
    // editing is passed to every TaskBoxCard. It shows the delete and rename controls, and
    // switching it off makes each card save an open title edit.
    var editing by remember { mutableStateOf(false) }
    var showAddBox by remember { mutableStateOf(false) }
    var newBoxTitle by remember { mutableStateOf("") }
    var showNotes by remember { mutableStateOf(false) }
    var showDragHint by remember { mutableStateOf(false) }
    // The box id only feeds the card's dimmed alpha and the hint dismissal below. The item id is
    // passed down as highlightedItemId.
    var draggingBoxID by remember { mutableStateOf<String?>(null) }
    var draggingItemID by remember { mutableStateOf<String?>(null) }

    // While notes are open, the screen returns here, before the effects and layout below. The hint
    // effect and all cards leave composition, so after onDone the hint timer starts again from its
    // first delay if the hint is still unseen.
    if (showNotes) {
        NotesScreen(vm = vm, state = state, onDone = { showNotes = false })
        return
    }

    // Show the drag-to-reorder hint once, briefly, until it has been seen
    LaunchedEffect(Unit) {
        // Once settings record the hint as seen, nothing runs. Otherwise the hint appears after
        // 600 ms and stays for up to 5 s.
        if (state.settings.tasksHintSeen) return@LaunchedEffect
        delay(600)
        showDragHint = true
        delay(5000)
        // This check avoids a second markTasksHintSeen when a tap or a drag has already hidden the
        // hint within those 5 s.
        if (showDragHint) {
            showDragHint = false
            vm.markTasksHintSeen()
        }
    }

    // Starting a drag dismisses the hint
    LaunchedEffect(draggingItemID, draggingBoxID) {
        // Keyed on both ids, so it reruns when a drag starts or ends. Only a start while the hint
        // is up hides it and records it as seen.
        if ((draggingItemID != null || draggingBoxID != null) && showDragHint) {
            showDragHint = false
            vm.markTasksHintSeen()
        }
    }

    Box(Modifier.fillMaxSize()) {
        AppBackground()
        // System bar and keyboard insets are padded here, so the top bar, list and add fields stay
        // clear of the status bar, navigation bar and soft keyboard.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            // Top bar
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(
                    text = state.s("סגור", "Close"),
                    fontSize = 16.sp,
                    color = Palette.gold,
                    modifier = Modifier.align(Alignment.CenterStart).clickable {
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
                    // The label, weight and colour all follow editing, so the same text toggles
                    // edit mode on and off.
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

            // Maps each box id to the top y of its wrapper within the scrolling column, refreshed
            // on every layout. moveBoxOnDrag compares these values, and a box not laid out yet has
            // no entry.
            val boxOffsets = remember { mutableStateMapOf<String, Float>() }
            // Where the dragged box stood when the drag began: the drag's total counts from there,
            // not from the place the box has since moved to.
            var boxDragFrom by remember { mutableStateOf(0f) }

            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .padding(bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // key(box.id) ties each card's remembered state (title edit, new item text, drag
                // totals) to its box. That state then follows the box when the list is reordered,
                // instead of staying with a slot.
                for (box in state.boxes) key(box.id) {
                    // Positions are measured relative to the column's content, so scrolling
                    // doesn't change them. Only a reorder or a size change does.
                    Box(
                        modifier = Modifier.onGloballyPositioned { coords ->
                            boxOffsets[box.id] = coords.positionInParent().y
                        },
                    ) {
                        // The drag callback subtracts the distance the box has already moved since
                        // the drag began. Example: the box starts at y 100 and the finger has gone
                        // 150 down; after one swap the box sits at 220, so moveBoxOnDrag gets 150
                        // − 120 = 30, counted from 220.
                        TaskBoxCard(
                            box, vm, state, editing,
                            draggingBoxID == box.id,
                            {
                                // Drag start records which box moves and its offset at that
                                // moment, and clears any item highlight.
                                draggingBoxID = box.id
                                boxDragFrom = boxOffsets[box.id] ?: 0f
                                draggingItemID = null
                            },
                            { dy -> moveBoxOnDrag(boxOffsets, box, state, vm, dy - ((boxOffsets[box.id] ?: 0f) - boxDragFrom)) },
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
            // The hint floats over the bottom of the list. Tapping it hides it and records it as
            // seen, just as the timeout and a drag do.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 16.dp)
                    .fillMaxWidth()
                    .background(Palette.card, RoundedCornerShape(20.dp))
                    .clickable {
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
        // Cancel, a tap outside and the back button all go through onDismiss. It also clears the
        // typed name, so the next dialog opens empty.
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
                        // The name is trimmed first, so "  Work " is added as "Work".
                        val t = newBoxTitle.trim()
                        // Only addBox is guarded by the if. Clearing the name and closing the
                        // dialog always run, so a blank name closes the dialog without adding a
                        // box.
                        if (t.isNotEmpty()) vm.addBox(t); newBoxTitle = ""; showAddBox = false
                    }.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                        Text(state.s("הוסף", "Add"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.gold)
                    }
                }
            }
        }
    }
}

/**
 * These MutableState wrappers only read or write value, with no checks of their own.
 */
private fun MutableState<Boolean>.isSheetOpen(): Boolean = value

private fun MutableState<Boolean>.setSheetOpen(open: Boolean) {
    value = open
}

private fun MutableState<Boolean>.isEditing(): Boolean = value

private fun MutableState<Boolean>.setEditing(editing: Boolean) {
    value = editing
}

private fun MutableState<String>.getText(): String = value

private fun MutableState<Boolean>.isPicking(): Boolean = value

private fun MutableState<Boolean>.setPicking(picking: Boolean) {
    value = picking
}

private fun MutableState<Boolean>.isConfirming(): Boolean = value

private fun MutableState<Boolean>.setConfirming(confirming: Boolean) {
    value = confirming
}

private fun MutableState<String>.getSelectedId(): String = value

private fun MutableState<String>.getPendingId(): String = value

/**
 * Closes the sheet state before calling onDismiss, so the callback already sees it closed.
 */
private fun dismissWith(onDismiss: () -> Unit, sheetOpen: MutableState<Boolean>) {
    sheetOpen.setSheetOpen(false)
    onDismiss()
}

/**
 * Clears the pending id first, which setPendingId stores as an empty string, then selects the
 * box's id.
 */
private fun selectBox(
    box: TaskBox,
    pendingId: MutableState<String>,
    selectedId: MutableState<String>,
) {
    setPendingId(pendingId, null)
    setSelectedId(selectedId, box.id)
}

// Swaps the dragged box with the first other box whose offset the drag crosses.
private fun moveBoxOnDrag(
    offsets: SnapshotStateMap<String, Float>,
    box: TaskBox,
    clockState: ClockState,
    viewModel: EarningsViewModel,
    delta: Float,
) {
    // A box with no measured offset counts as 0, the top of the list.
    val current = offsets[box.id] ?: 0f
    // Boxes are scanned in list order, and the first match wins, not the nearest one. Down from
    // 100 by 250, with others at 0, 220 and 340, this picks 220. Up from 340 by −300, with others
    // at 0, 100 and 220, it picks 100, skipping 220.
    val target = clockState.boxes.firstOrNull { other ->
        if (other.id == box.id) return@firstOrNull false
        val otherOffset = offsets[other.id] ?: return@firstOrNull false
        // A zero delta takes the else branch, whose two tests can't both hold, so no box is
        // picked.
        if (delta > 0f) {
            otherOffset > current && current + delta > otherOffset
        } else {
            otherOffset < current && current + delta < otherOffset
        }
    }
    // At most one move per drag event. The next event recomputes delta from the box's new offset
    // once layout has run again.
    if (target != null) {
        viewModel.moveBox(box.id, target.id)
    }
}

/**
 * Closes the confirming state, then records the hint as seen.
 */
private fun dismissTasksHint(viewModel: EarningsViewModel, confirming: MutableState<Boolean>) {
    confirming.setConfirming(false)
    viewModel.markTasksHintSeen()
}

/**
 * Draws one box: a header with drag, rename and delete controls, active items that can be dragged
 * into a new order, completed items that can only be deleted, and a field that adds items. Which
 * box or item is being dragged lives in TasksScreen and comes back as isDragging and
 * highlightedItemId.
 */
@Composable
private fun TaskBoxCard(
    box: TaskBox,
    model: EarningsViewModel,
    state: ClockState,
    isEditing: Boolean,
    isDragging: Boolean,
    onBoxDragStart: () -> Unit,
    onBoxDrag: (Float) -> Unit,
    onBoxDragEnd: () -> Unit,
    highlightedItemId: String?,
    onSelectItem: (String?) -> Unit
) {
    // Derived from the box's stored hex string on every composition; see hexColor for the formats
    // it accepts.
    val baseColor = hexColor(box.colorHex)
    // Keyed on box.id, so these reset if this card is composed for a different box.
    var newTitle by remember(box.id) { mutableStateOf("") }
    var isTitleEditing by remember(box.id) { mutableStateOf(false) }
    var titleText by remember(box.id) { mutableStateOf(box.title) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    
    // Split once per composition. Only the active list is reorderable, and the item drag code
    // below uses indexes into it, not into box.items.
    val items = box.items.filter { !it.isDone }
    val completedItems = box.items.filter { it.isDone }
    // Running sum of vertical drag since the long press, reset at each start. The box drag
    // callback always gets this total, never a single event's step.
    var dragTotal by remember { mutableStateOf(0f) }
    // The header's gesture outlives the recompositions a move causes, so it calls the latest
    // onBoxDrag, which sees the boxes in their new order.
    val currentOnBoxDrag by rememberUpdatedState(onBoxDrag)
    // The part of an item's drag already spent on the slots it has moved, so the rest counts
    // from where the item now is.
    var dragSpent by remember { mutableStateOf(0f) }
    // Item position tracking for drag-and-drop reordering
    val itemPositions = remember { mutableStateMapOf<String, Float>() }
    
    // Sends newTitle to the model as typed and empties the field. Clearing it keeps the same text
    // from being sent again when Done is followed by losing focus.
    fun commit() {
        model.addItem(box.id, newTitle)
        newTitle = ""
    }

    // Commit any open title edit when boxes are locked
    LaunchedEffect(isEditing) {
        // The title field exists only while edit mode is on. Switching edit mode off would
        // otherwise drop a rename in progress, so this saves it through renameBox and closes the
        // editor.
        if (!isEditing && isTitleEditing) {
            model.renameBox(box, titleText)
            isTitleEditing = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isDragging) 0.9f else 1f)
            .background(Palette.card, RoundedCornerShape(18.dp)),
        verticalArrangement = Arrangement.Top
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .pointerInput(box.id) {
                    // The long-press drag works whether or not edit mode is on; only the handle's
                    // brightness changes. change.consume() keeps the scrolling column from also
                    // acting on the movement.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { 
                            dragTotal = 0f
                            onBoxDragStart()
                        },
                        onDragEnd = {
                            onBoxDragEnd()
                        },
                        onDragCancel = {
                            onBoxDragEnd()
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragTotal += dragAmount.y
                            currentOnBoxDrag(dragTotal)
                        }
                    )
                },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This icon only opens the confirmation. The box is removed only by the dialog's
            // Delete button.
            if (isEditing) {
                Icon(
                    Icons.Default.RemoveCircle,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .clickable { showDeleteConfirm = true },
                    tint = Palette.red
                )
            }
            Box(modifier = Modifier.size(9.dp).background(baseColor, CircleShape))
            
            // Shown only while both edit mode and the rename flag are on. The keyboard's Done
            // saves through renameBox and closes the field.
            if (isEditing && isTitleEditing) {
                BasicTextField(
                    value = titleText,
                    onValueChange = { titleText = it },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        model.renameBox(box, titleText)
                        isTitleEditing = false
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(Palette.gold)
                )
            } else {
                // In edit mode, a tap reseeds titleText from the current title, because the
                // remembered value was set at first composition and can lag behind a later rename.
                Text(
                    box.title,
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = isEditing) {
                            titleText = box.title
                            isTitleEditing = true
                        },
                    color = Palette.ivory,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // The badge counts only unfinished items and is hidden at zero.
            if (items.isNotEmpty()) {
                Text(
                    "${items.size}",
                    modifier = Modifier
                        .background(baseColor.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = baseColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Brighter in edit mode. The drag itself doesn't depend on edit mode.
            Icon(
                Icons.Default.DragHandle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Palette.ivory.copy(alpha = if (isEditing) 0.45f else 0.15f)
            )
        }

        Line(0.2f)

        // Body
        if (items.isEmpty() && completedItems.isEmpty()) {
            // Shown only when the box has no items at all, done or not.
            Text(
                state.s("ריק — הוסף משימה למטה", "Empty — add below"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 14.dp),
                color = Palette.soft(0.28f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        } else {
            Column {
                // key(item.id) keeps each row's remembered drag state with its item across
                // reorders. Each wrapper writes the row's y within the list into itemPositions.
                items.forEachIndexed { index, item -> key(item.id) {
                    Box(
                        modifier = Modifier.onGloballyPositioned { coordinates ->
                            itemPositions[item.id] = coordinates.positionInParent().y
                        }
                    ) {
                        // Drag start resets dragSpent and reports the item to TasksScreen, which
                        // passes it back as highlightedItemId to dim the row.
                        TaskItemRow(
                            item = item,
                            box = box,
                            color = baseColor,
                            model = model,
                            state = state,
                            dragging = highlightedItemId == item.id,
                            onDragStart = { dragSpent = 0f; onSelectItem(item.id) },
                            onDragEnd = { onSelectItem(null) },
                            onDrag = { dragAmount ->
                                // Find the current index of the dragged item
                                val currentIndex = items.indexOfFirst { it.id == item.id }
                                if (currentIndex >= 0) {
                                    // Each 52 units of vertical drag, in the pointer's pixel
                                    // units, count as one slot.
                                    val stepSize = 52f
                                    // toInt truncates toward zero, so partial steps wait. A total
                                    // of 130 with nothing spent gives 2; after that move dragSpent
                                    // is 104, so a total of 140 leaves 36 and gives 0, and 160
                                    // gives 1. Upward, −60 gives −1.
                                    val steps = ((dragAmount - dragSpent) / stepSize).toInt()
                                    
                                    if (steps != 0) {
                                        // Clamped to the active list, so a drag past either end
                                        // stops at the first or last item. Example: index 3 with
                                        // lastIndex 4 and 2 steps moves to 4.
                                        val newIndex = (currentIndex + steps).coerceIn(0, items.lastIndex)
                                        
                                        if (newIndex != currentIndex) {
                                            // Reorder through the model's moveItem
                                            val coercedNewIndex = newIndex.coerceIn(0, items.size - 1)
                                            if (coercedNewIndex != currentIndex) {
                                                // moveItem gets the id of the item now at the target
                                                // index, along with the box id.
                                                model.moveItem(item.id, items[coercedNewIndex].id, box.id)
                                                // Only the slots actually moved are added; in the
                                                // clamped example that is 52. Any surplus stays in
                                                // the remainder, and the next event counts from the
                                                // item's new slot.
                                                dragSpent += (coercedNewIndex - currentIndex) * stepSize
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }
                    // Dividers go only between active rows, inset 52 dp from the start.
                    if (index != items.lastIndex) {
                        Line(0.1f, 52.dp)
                    }
                } }

                // Completed items follow the active ones, with a divider only when both exist.
                // They have no checkbox or drag, only a delete cross.
                if (completedItems.isNotEmpty()) {
                    if (items.isNotEmpty()) {
                        Line(0.15f)
                    }
                    completedItems.forEachIndexed { index, item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Default.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = baseColor.copy(alpha = 0.4f)
                            )
                            Text(
                                item.title,
                                modifier = Modifier.weight(1f),
                                color = Palette.soft(0.3f),
                                fontSize = 15.sp,
                                textDecoration = TextDecoration.LineThrough
                            )
                            // Deletes the completed item outright, without confirmation.
                            Icon(
                                Icons.Default.Close,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(12.dp)
                                    .clickable { model.deleteItem(item, box.id) },
                                tint = Palette.soft(0.3f)
                            )
                        }
                        if (index != completedItems.lastIndex) {
                            Line(0.08f, 52.dp)
                        }
                    }
                }
            }
        }

        Line(0.2f)

        // Focus is tracked only to colour the add icon, which takes the box colour while the field
        // is focused.
        val isFocused = remember { mutableStateOf(false) }

        // Input
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.AddCircle,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (isFocused.value) baseColor else Palette.soft(0.22f)
            )
            BasicTextField(
                value = newTitle,
                onValueChange = { newTitle = it },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged {
                        isFocused.value = it.isFocused
                        // Losing focus commits, so tapping elsewhere after typing still adds the
                        // item.
                        if (!it.isFocused) {
                            commit()
                        }
                    },
                textStyle = TextStyle(color = Palette.ivory, fontSize = 15.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { commit() }),
                singleLine = true,
                cursorBrush = SolidColor(baseColor),
                decorationBox = { innerTextField ->
                    Box {
                        // The placeholder is drawn under the field only while it is empty.
                        if (newTitle.isEmpty()) {
                            Text(
                                state.s("הוסף משימה...", "Add task..."),
                                color = Palette.dim,
                                fontSize = 15.sp
                            )
                        }
                        innerTextField()
                    }
                }
            )
        }
    }
    
    // Show delete confirmation dialog
    if (showDeleteConfirm) {
        // Delete removes the box through deleteBox, then hides the dialog. Cancel and an outside
        // dismiss only hide it.
        AppDialog(
            title = state.s("מחיקת קופסה", "Delete Box"),
            body = state.s(
                "האם אתה בטוח שאתה רוצה למחוק את הקופסה \"${box.title}\" וכל המשימות שבה?",
                "Are you sure you want to delete \"${box.title}\" and all its tasks?"
            ),
            buttons = listOf(
                DialogButton(
                    label = state.s("מחק", "Delete"),
                    destructive = true,
                    onClick = {
                        model.deleteBox(box)
                        showDeleteConfirm = false
                    }
                ),
                DialogButton(
                    label = state.s("ביטול", "Cancel"),
                    cancel = true,
                    onClick = {
                        showDeleteConfirm = false
                    }
                )
            ),
            onDismiss = {
                showDeleteConfirm = false
            }
        )
    }
}

//region Helpers

private fun hexColor(hex: String): Color {
    // Only one leading # is removed. The rest must be hex digits, since toLong(16) throws
    // NumberFormatException otherwise.
    val cleaned = hex.removePrefix("#")
    val colorLong = cleaned.toLong(16)
    
    // For 6-digit hex (RGB only), add full alpha (0xFF)
    // For 8-digit hex (AARRGGBB), use as-is
    val colorValue = if (cleaned.length == 6) {
        // Example: "#336699" parses to 0x336699 and becomes 0xFF336699, fully opaque.
        0xFF000000 or colorLong  // Add full alpha
    } else {
        // Any length other than 6 is used as is. An 8-digit AARRGGBB value keeps its alpha; a
        // shorter one such as "ABC" becomes 0x00000ABC, with alpha 0.
        colorLong  // Use full 8-digit value with alpha
    }
    
    // toInt keeps the low 32 bits, which Color(Int) reads as ARGB. 0xFF336699 becomes a negative
    // Int with the same bits.
    return Color(colorValue.toInt())
}

//endregion

private fun readTaskBoxInput(state: MutableState<String>): String = state.value

private fun isRenaming(state: MutableState<Boolean>): Boolean = state.value

private fun setRenaming(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readName(state: MutableState<String>): String = state.value

private fun isDeleteConfirmShown(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleteConfirmShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOffset(state: MutableState<Float>): Float = state.value

private fun setOffset(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Trims and skips blank text. The field is cleared only when an item was added, so whitespace-only
 * input stays in the field.
 */
private fun commitTaskBoxInput(model: EarningsViewModel, box: TaskBox, state: MutableState<String>) {
    val text = readTaskBoxInput(state).trim()
    if (text.isNotEmpty()) {
        model.addItem(box.id, text)
        setTaskBoxInput(state, "")
    }
}

private fun onRenameDone(
    model: EarningsViewModel,
    box: TaskBox,
    state: MutableState<String>,
    state1: MutableState<Boolean>,
    scope: KeyboardActionScope,
) {
    // Renames with the text held in state, then clears the renaming flag.
    model.renameBox(box, readName(state))
    setRenaming(state1, false)
}

private fun onItemSelected(function: (String) -> Unit, item: TaskItem) {
    function(item.id)
}

// Moves the dragged item next to the first other item whose offset it passed while dragging.
private fun onItemDropped(
    map: SnapshotStateMap<String, Float>,
    item: TaskItem,
    list: List<TaskItem>,
    model: EarningsViewModel,
    box: TaskBox,
    f: Float,
) {
    // An item with no recorded offset counts as 0.
    val dragged = map[item.id] ?: 0f
    var target: TaskItem? = null
    // Scans in list order and stops at the first item crossed, so, as with boxes, an upward drag
    // past several items targets the topmost one crossed. A zero drag crosses nothing.
    for (other in list) {
        if (other.id == item.id) {
            continue
        }
        val otherOffset = map[other.id] ?: continue
        val crossed = when {
            f > 0 -> otherOffset > dragged && dragged + f > otherOffset
            f < 0 -> otherOffset < dragged && dragged + f < otherOffset
            else -> false
        }
        if (crossed) {
            target = other
            break
        }
    }
    if (target != null) {
        model.moveItem(item.id, target.id, box.id)
    }
}

private fun onItemDeleted(model: EarningsViewModel, item: TaskItem, box: TaskBox) {
    model.deleteItem(item, box.id)
}

private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Hides the confirmation before the box is deleted.
 */
private fun onDeleteBoxConfirmed(model: EarningsViewModel, box: TaskBox, state: MutableState<Boolean>) {
    setDeleteConfirmShown(state, false)
    model.deleteBox(box)
}

// ── Item row ──────────────────────────────────────────────────────────────────

@Composable
private fun TaskItemRow(
    item: TaskItem,
    box: TaskBox,
    color: Color,
    model: EarningsViewModel,
    state: ClockState,
    dragging: Boolean,
    onDragStart: () -> Unit,
    onDrag: (totalDy: Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    // Reset at each long press. onDrag receives the running total since the press, and TaskBoxCard
    // subtracts dragSpent from it.
    var dragTotal by remember { mutableStateOf(0f) }
    // The gesture outlives the recompositions a move causes, so it calls the latest onDrag, which
    // sees the list in its new order.
    val currentOnDrag by rememberUpdatedState(onDrag)
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (dragging) 0.9f else 1f)
            .padding(horizontal = 16.dp, vertical = 11.dp)
            .pointerInput(item.id) {
                // Requiring a long press first lets plain taps reach the checkbox and delete icon.
                // Consuming each change keeps the column from scrolling during the drag.
                detectDragGesturesAfterLongPress(
                    onDragStart = { _ -> dragTotal = 0f; onDragStart() },
                    onDragEnd = { onDragEnd() },
                    onDragCancel = { onDragEnd() },
                    onDrag = { change, offset ->
                        change.consume()
                        dragTotal += offset.y
                        currentOnDrag(dragTotal)
                    },
                )
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Checkbox
        Box(
            modifier = Modifier
                .size(26.dp)
                .border(1.5.dp, color.copy(alpha = 0.55f), CircleShape)
                .background(if (item.isDone) color else Color.Transparent, CircleShape)
                .clickable { model.toggleItem(item, box.id) },
            contentAlignment = Alignment.Center,
        ) {
            // The check mark appears only for done items, on a circle filled with the box colour.
            if (item.isDone) {
                Icon(Icons.Filled.Check, contentDescription = null,
                    modifier = Modifier.size(12.dp), tint = Palette.ink)
            }
        }

        // Title
        Text(
            text = item.title,
            modifier = Modifier.weight(1f),
            color = Palette.ivory.copy(alpha = if (item.isDone) 0.35f else 0.9f),
            fontSize = 15.sp,
            textDecoration = if (item.isDone) TextDecoration.LineThrough else null,
        )

        // Delete
        Icon(Icons.Filled.Close, contentDescription = state.s("מחק", "Delete"),
            modifier = Modifier
                .size(14.dp)
                .clickable { model.deleteItem(item, box.id) },
            tint = Palette.ivory.copy(alpha = 0.18f))

        // Drag handle indicator
        Icon(Icons.Filled.DragHandle, contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Palette.ivory.copy(alpha = if (dragging) 0.5f else 0.18f))
    }
}

/**
 * A 1 dp rule in bronze at the given alpha, inset from the start by start, used as a divider
 * between rows and sections.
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

/**
 * A full-screen notes editor. Text is written to the model only when leaving, by Done or by the
 * back button, and both then call onDone.
 */
@Composable
fun NotesScreen(vm: EarningsViewModel, state: ClockState, onDone: () -> Unit) {
    // Seed the editor with the stored notes; they are saved back on Done or Back.
    val noteText = remember { mutableStateOf(state.settings.notes) }
    // Saving happens before onDone, so the model has the text before TasksScreen hides this
    // editor.
    val saveNotes = {
        vm.setNotes(noteText.value)
        onDone()
    }

    Sheet(
        title = state.s("הערות", "Notes"),
        action = null,
        trailing = {
            Text(
                state.s("סגור", "Done"),
                modifier = Modifier.clickable(onClick = saveNotes),
                color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
            )
        }
    ) {
        // The back button runs the same save-and-close as Done.
        BackHandler(onBack = saveNotes)
        Box(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
            // The placeholder is drawn before the field, so it sits behind it in the Box and shows
            // only while the text is empty.
            if (noteText.value.isEmpty()) {
                Text(
                    state.s("כתוב כאן הערות, תזכורות...", "Write notes, reminders..."),
                    color = Palette.soft(0.25f), fontSize = 16.sp, modifier = Modifier.padding(start = 5.dp, top = 8.dp)
                )
            }
            BasicTextField(
                value = noteText.value, onValueChange = { noteText.value = it },
                textStyle = TextStyle(color = Palette.ivory, fontSize = 16.sp),
                cursorBrush = SolidColor(Palette.gold),
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

private fun setTaskBoxInput(state: MutableState<String>, value: String) { state.value = value }

/**
 * null is stored as an empty string, since the state holds a non-null String.
 */
private fun setPendingId(state: MutableState<String>, value: String?) { state.value = value ?: "" }

private fun setSelectedId(state: MutableState<String>, value: String) { state.value = value }
