package com.lanreren.goldclock.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.TaskBox
import com.lanreren.goldclock.data.TaskItem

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

private fun commitTaskBoxInput(model: EarningsViewModel, box: TaskBox, state: MutableState<String>) {
    // Whitespace-only input adds nothing and leaves the field text as it is.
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
    // The name is passed untrimmed, and rename mode ends whatever the model does with it.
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
    // An item with no recorded offset is treated as sitting at 0.
    val dragged = map[item.id] ?: 0f
    var target: TaskItem? = null
    for (other in list) {
        if (other.id == item.id) {
            continue
        }
        // Items without a recorded offset can never become the drop target.
        val otherOffset = map[other.id] ?: continue
        // The sign of f picks the direction. With dragged 100 and f 60, an item at 140 is crossed
        // because 140 > 100 and 160 > 140. A zero drag never moves anything.
        val crossed = when {
            f > 0 -> otherOffset > dragged && dragged + f > otherOffset
            f < 0 -> otherOffset < dragged && dragged + f < otherOffset
            else -> false
        }
        if (crossed) {
            target = other
            // The first crossed item in list order wins, not the nearest one.
            break
        }
    }
    // If no item was crossed, the order stays unchanged.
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

private fun onDeleteBoxConfirmed(model: EarningsViewModel, box: TaskBox, state: MutableState<Boolean>) {
    setDeleteConfirmShown(state, false)
    model.deleteBox(box)
}
