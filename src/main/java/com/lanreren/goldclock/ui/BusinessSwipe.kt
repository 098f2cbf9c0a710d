/*
 * Follows one pointer from its first press until it lifts or drops out of the event list, adding
 * up its net movement. It then calls nav.business() only if that movement is upward by more than
 * 70dp and larger vertically than horizontally.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp

/**
 * An upward swipe of more than 70dp, mostly vertical, opens the Business section.
 */
internal suspend fun AwaitPointerEventScope.detectBusinessSwipe(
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
    // Screen y grows downward, so upward travel is negative. At density 2, 70dp is 140px, so a net
    // y of -200px passes.
    val upSwipe = vertical < -70.dp.toPx()
    val dominantVertical = kotlin.math.abs(vertical) > kotlin.math.abs(horizontal)
    if (upSwipe && dominantVertical) {
        nav.business()
    }
}
