package com.lanreren.goldclock.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.TaskBox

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

private fun dismissWith(onDismiss: () -> Unit, sheetOpen: MutableState<Boolean>) {
    // The sheet state is cleared before the callback runs, so onDismiss already sees the sheet
    // closed.
    sheetOpen.setSheetOpen(false)
    onDismiss()
}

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
    // A box with no recorded offset is treated as sitting at 0.
    val current = offsets[box.id] ?: 0f
    // Picks the first match in list order, not the nearest box, so a long drag crossing several
    // offsets swaps with whichever comes first in clockState.boxes.
    val target = clockState.boxes.firstOrNull { other ->
        if (other.id == box.id) return@firstOrNull false
        // Boxes with no recorded offset can never be swap targets.
        val otherOffset = offsets[other.id] ?: return@firstOrNull false
        if (delta > 0f) {
            // With current 100 and delta 30, a box at 120 is crossed (130 > 120), but a box at 150
            // is not.
            otherOffset > current && current + delta > otherOffset
        } else {
            otherOffset < current && current + delta < otherOffset
        }
    }
    if (target != null) {
        viewModel.moveBox(box.id, target.id)
    }
}

private fun dismissTasksHint(viewModel: EarningsViewModel, confirming: MutableState<Boolean>) {
    confirming.setConfirming(false)
    viewModel.markTasksHintSeen()
}
