package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.TaskBox
import com.lanreren.goldclock.data.TaskItem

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
    // Running vertical offset since the current drag began, in pixels. The callback receives this
    // total rather than per-event deltas, e.g. moves of 10, 12 and -4 report 10, 22 and 18. It is
    // reset to zero on each drag start, so a new drag never continues from the last one.
    var dragTotal by remember { mutableStateOf(0f) }
    // Row lays out checkbox, title, delete and handle in that order. The title takes weight(1f),
    // so the three icons keep their fixed sizes and long titles wrap inside the remaining width.
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (dragging) 0.9f else 1f)
            .padding(horizontal = 16.dp, vertical = 11.dp)
            .pointerInput(item.id) {
                // Dragging starts only after a long press, so taps on the checkbox and delete icon
                // still reach their click handlers. The gesture block is keyed on item.id, so it
                // restarts when the row shows a different item but not when only title or isDone
                // changes.
                detectDragGesturesAfterLongPress(
                    onDragStart = { _ -> dragTotal = 0f; onDragStart() },
                    onDragEnd = { onDragEnd() },
                    onDragCancel = { onDragEnd() },
                    onDrag = { change, offset ->
                        change.consume()
                        dragTotal += offset.y
                        onDrag(dragTotal)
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
            // The check is drawn in Palette.ink over the filled circle. It is shown only when
            // done, and an open item leaves the circle empty.
            if (item.isDone) {
                // The circle's filled state already conveys done/not-done, so the icon has no
                // description of its own.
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
