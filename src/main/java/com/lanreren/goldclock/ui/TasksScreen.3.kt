package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.RemoveCircle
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.TaskBox
import com.lanreren.goldclock.data.TaskItem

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
    val baseColor = hexColor(box.colorHex)
    // These states are keyed on box.id, so they reset when the card shows a different box. Within
    // one box they survive recomposition.
    var newTitle by remember(box.id) { mutableStateOf("") }
    var isTitleEditing by remember(box.id) { mutableStateOf(false) }
    var titleText by remember(box.id) { mutableStateOf(box.title) }
    // This flag is not keyed on the box, so it persists across box changes at this call site.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    
    // Open and done items are split here. Only open items are counted in the badge and can be
    // reordered by drag.
    val items = box.items.filter { !it.isDone }
    val completedItems = box.items.filter { it.isDone }
    var dragTotal by remember { mutableStateOf(0f) }
    // Item position tracking for drag-and-drop reordering
    val itemPositions = remember { mutableStateMapOf<String, Float>() }
    
    // The text field is cleared after handing the title to the model. Any checks on the title,
    // including an empty one, are left to addItem.
    fun commit() {
        model.addItem(newTitle, box)
        newTitle = ""
    }

    // Commit any open title edit when boxes are locked
    LaunchedEffect(isEditing) {
        // When editing is switched off while the title is still open, the typed text is saved
        // instead of dropped, and the field is closed.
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
                    // Restarting this detector is keyed on box.id, so a different box gets a fresh
                    // gesture handler. onBoxDrag receives the total vertical offset since the drag
                    // began, not the per-event delta.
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
                            onBoxDrag(dragTotal)
                        }
                    )
                },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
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
            
            // The title field only shows while boxes are editable. Locking the boxes hides it, and
            // the effect above saves its text.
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
                Text(
                    box.title,
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = isEditing) {
                            // The edit buffer is reseeded from the current title each time, so a
                            // rename made elsewhere is not overwritten by a stale value.
                            titleText = box.title
                            isTitleEditing = true
                        },
                    color = Palette.ivory,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // The badge counts only open items and is hidden when none are open.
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
            // The handle is dimmer when editing is off. Dragging itself is not gated on isEditing
            // here.
            Icon(
                Icons.Default.DragHandle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Palette.ivory.copy(alpha = if (isEditing) 0.45f else 0.15f)
            )
        }

        // This rule separates the header from the body, and another separates the body from the
        // input row, so both show even when the box is empty.
        Line(0.2f)

        // Body
        if (items.isEmpty() && completedItems.isEmpty()) {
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
                // Each row's y position within its parent is recorded by item id every time layout
                // places it.
                items.forEachIndexed { index, item ->
                    Box(
                        modifier = Modifier.onGloballyPositioned { coordinates ->
                            itemPositions[item.id] = coordinates.positionInParent().y
                        }
                    ) {
                        TaskItemRow(
                            item = item,
                            box = box,
                            color = baseColor,
                            model = model,
                            state = state,
                            isHighlighted = highlightedItemId == item.id,
                            onSelect = { onSelectItem(item.id) },
                            onDeselect = { onSelectItem(null) },
                            onDrag = { dragAmount ->
                                // Find the current index of the dragged item
                                val currentIndex = items.indexOfFirst { it.id == item.id }
                                if (currentIndex >= 0) {
                                    // Each 52 px of drag moves the item one slot, and toInt
                                    // truncates toward zero. A drag of 120 gives 2 steps down, -60
                                    // gives 1 step up, and anything between -51 and 51 gives no
                                    // move.
                                    val stepSize = 52f
                                    val steps = (dragAmount / stepSize).toInt()
                                    
                                    if (steps != 0) {
                                        // The target is clamped to the open list, so a long drag
                                        // past either end stops at the first or last item rather
                                        // than going out of range.
                                        val newIndex = (currentIndex + steps).coerceIn(0, items.lastIndex)
                                        
                                        if (newIndex != currentIndex) {
                                            // Reorder using the model's reorderItems method
                                            val coercedNewIndex = newIndex.coerceIn(0, items.size - 1)
                                            if (coercedNewIndex != currentIndex) {
                                                // The indices are positions within the open items
                                                // only, which were filtered out of box.items, so the
                                                // model receives the order of the not-done list.
                                                model.reorderItems(box, currentIndex, coercedNewIndex)
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }
                    // Separators go only between rows, never after the last one.
                    if (index != items.lastIndex) {
                        Line(0.1f, 52.dp)
                    }
                }

                if (completedItems.isNotEmpty()) {
                    // The divider before the done section appears only when open items sit above
                    // it.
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
                            Icon(
                                Icons.Default.Close,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(12.dp)
                                    .clickable { model.removeItem(item, box) },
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

        // This focus state is remembered without a key, so it only drives the add icon's tint.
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
                        // Losing focus also commits the typed text, so tapping away adds the task
                        // just as Done does.
                        isFocused.value = it.isFocused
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
                        // The hint shows only while the field is empty and sits behind the actual
                        // input.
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
        // The dialog sits outside the card's column but inside this composable, so it shows only
        // while this card is in composition.
        AppDialog(
            title = state.s("מחיקת קופסה", "Delete Box"),
            message = state.s(
                "האם אתה בטוח שאתה רוצה למחוק את הקופסה \"${box.title}\" וכל המשימות שבה?",
                "Are you sure you want to delete \"${box.title}\" and all its tasks?"
            ),
            buttons = listOf(
                DialogButton(
                    title = state.s("מחק", "Delete"),
                    isDestructive = true,
                    onClick = {
                        model.deleteBox(box)
                        showDeleteConfirm = false
                    }
                ),
                DialogButton(
                    title = state.s("ביטול", "Cancel"),
                    isCancel = true,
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
    val cleaned = hex.removePrefix("#")
    // toLong(16) throws NumberFormatException on an empty string or any non-hex character, so
    // colorHex must be valid hex.
    val colorLong = cleaned.toLong(16)
    
    // For 6-digit hex (RGB only), add full alpha (0xFF)
    // For 8-digit hex (AARRGGBB), use as-is
    val colorValue = if (cleaned.length == 6) {
        // A 6-digit RGB value gets an opaque alpha byte on top. For example, "1A2B3C" becomes
        // 0xFF1A2B3C.
        0xFF000000 or colorLong  // Add full alpha
    } else {
        // An 8-digit value already carries its alpha in the top byte, as AARRGGBB.
        colorLong  // Use full 8-digit value with alpha
    }
    
    // toInt keeps only the low 32 bits. An ARGB value above 0x7FFFFFFF becomes a negative Int with
    // the same bits, and that is the form Color(Int) reads.
    return Color(colorValue.toInt())
}

//endregion
