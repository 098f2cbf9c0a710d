/*
 * Follows one pointer from its first press until it lifts or drops out of the event list, adding
 * up its net movement. A net move to the right opens History and a net move to the left opens
 * Settings. The swipe counts only when horizontal travel exceeds 60dp and is more than 1.5 times
 * the vertical travel.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp

/**
 * Horizontal swipe gesture:
 *  swipe RIGHT → opens History
 *  swipe LEFT → opens Settings
 * The swipe must be mostly horizontal and longer than 60dp.
 */
internal suspend fun AwaitPointerEventScope.detectHistorySettingsSwipe(
    nav: ClockNav,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var last = down.position
    var total = androidx.compose.ui.geometry.Offset.Zero
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        total += change.position - last
        last = change.position
        if (!change.pressed) break
    }
    val horizontal = total.x
    val vertical = total.y
    val totalDistance = kotlin.math.abs(horizontal)
    // For example, 100px across and 60px down passes because 100 > 90, while 100px across and 70px
    // down fails.
    val dominantHorizontal = totalDistance > kotlin.math.abs(vertical) * 1.5
    val exceedsSwipeSlop = totalDistance > 60.dp.toPx()
    if (dominantHorizontal && exceedsSwipeSlop) {
        if (horizontal > 0) nav.history() else nav.settings()
    }
}
