/*
 * Provides a full-width strip mapping the opening hours to horizontal positions and lets the user
 * drag split points along it. A touch grabs the nearest split within 48dp, and each drag event
 * converts the pointer position back to a minute, snaps it to 30 minutes and reports it through
 * onMove with the split's index. The splits list is only read, so handles move only when the
 * caller passes updated splits.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.business.model.OpeningHours

import kotlin.math.abs
import kotlin.math.roundToLong

@Composable
private fun ShiftSplitTimeline(
    hours: OpeningHours,
    splits: List<Int>,
    rtl: Boolean,
    onMove: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The width is updated by onSizeChanged and read inside the gesture lambdas to convert between
    // minutes and pixels.
    var widthPx by remember { mutableStateOf(0f) }
    // This holds the index of the held split, or null between drags and when a touch reached no
    // handle.
    var dragging by remember { mutableStateOf<Int?>(null) }
    // pointerInput restarts only when hours or rtl change, so this keeps onDragStart reading the
    // latest splits.
    val currentSplits by rememberUpdatedState(splits)

    // Horizontal position of a minute on the timeline, mirrored for RTL.
    fun x(minute: Int, width: Float): Float {
        // For example, with open at 1080, extendedClose at 1560 and a width of 400, minute 1200
        // gives a fraction of 0.25, which is x 100 in LTR or 300 in RTL.
        val fraction = (minute - hours.open).toFloat() / (hours.extendedClose - hours.open)
        return if (rtl) width * (1f - fraction) else width * fraction
    }

    // Minute under a horizontal position, mirrored for RTL.
    fun minuteAt(px: Float, width: Float): Int {
        // This inverts x: in RTL with a width of 400, px 300 gives (400 - 300) / 400 = 0.25, which
        // is 1080 + 120 = 1200.
        val fraction = (if (rtl) width - px else px) / width
        return hours.open + (fraction * (hours.extendedClose - hours.open)).toInt()
    }

    Box(
        modifier
            .fillMaxWidth()
            .onSizeChanged { widthPx = it.width.toFloat() }
            .pointerInput(hours, rtl) {
                // The delta argument is ignored, so the handle follows the absolute pointer
                // position.
                detectHorizontalDragGestures(
                    onDragStart = { start ->
                        // Pick the nearest split handle, if it is within reach of the touch.
                        val positions = currentSplits.map { x(it, widthPx) }
                        dragging = positions
                            .withIndex()
                            .minByOrNull { abs(it.value - start.x) }
                            ?.takeIf { abs(it.value - start.x) < 48.dp.toPx() }
                            ?.index
                    },
                    onDragEnd = { dragging = null },
                    onDragCancel = { dragging = null },
                ) { change, _ ->
                    val split = dragging ?: return@detectHorizontalDragGestures
                    // The event is consumed only while a handle is held, so drags that missed
                    // every handle stay available to other handlers.
                    change.consume()
                    // 1214 / 30 ≈ 40.47 rounds to 40, giving 1200, while 1215 gives 40.5, which
                    // rounds to 41 and 1230; any range limit is left to onMove.
                    val minute = minuteAt(change.position.x, widthPx)
                    // Snap to half hours.
                    onMove(split, ((minute / 30.0).roundToLong() * 30).toInt())
                }
            }
    )
}
