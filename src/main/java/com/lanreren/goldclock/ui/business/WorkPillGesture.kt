/*
 * Follows one pointer from press to release, summing x and y travel and flagging an upward pull in
 * shared state while it moves, then decides whether to call onOpen.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// A tap or an upward swipe on the pill opens it.
private suspend fun AwaitPointerEventScope.workPillGesture(
    onOpen: () -> Unit,
    pullingUp: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var previous = down.position
    var dx = 0f
    var upwardY = 0f
    val pointerId = down.id
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        // Ends tracking if the pressed pointer no longer appears in the event.
        val change = event.changes.firstOrNull { it.id == pointerId } ?: break
        val current = change.position
        dx += current.x - previous.x
        upwardY += current.y - previous.y
        previous = current
        // Negative y is upward, so a net rise of more than 4 px marks pulling.
        setWorkPillPullingUp(pullingUp, upwardY < -4f)
        if (!change.pressed) {
            break
        }
    }
    setWorkPillPullingUp(pullingUp, false)
    val drag = maxOf(abs(upwardY), abs(dx))
    // E.g. 8 dp sideways counts as a tap; 20 dp up passes 16 dp and opens, but 20 dp down does
    // not.
    if (drag < 12.dp.toPx() ||
        upwardY < -16.dp.toPx()
    ) {
        onOpen()
    }
}

private fun setWorkPillPullingUp(pullingUp: MutableState<Boolean>, value: Boolean) {
    pullingUp.value = value
}
