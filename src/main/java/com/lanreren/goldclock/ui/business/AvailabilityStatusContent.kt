/*
 * Shows whether the constraints deadline has passed, using an icon, a headline and the deadline's
 * day and time. The class is itself a composable lambda over ColumnScope, so an instance can be
 * passed wherever such content is expected, but it never uses the scope. Every shown value comes
 * from the constructor, and the passed flag alone picks the icon, tint and headline.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import java.time.Instant

/**
 * All fields are fixed at construction, so a new deadline or passed value needs a new instance.
 */
class AvailabilityStatusContent(
    private val passed: Boolean,
    private val state: ClockState,
    private val calendar: BusinessCalendar,
    private val deadline: Instant,
    private val en: Boolean,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // When passed is true the icon is a red Cancel, otherwise a gold Schedule. The
            // description is null, so screen readers skip it and rely on the text beside it.
            Icon(
                imageVector = if (passed) Icons.Default.Cancel else Icons.Default.Schedule,
                contentDescription = null,
                tint = if (passed) Palette.red else Palette.gold,
                modifier = Modifier.size(20.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    state.s(
                        if (passed) "הדדליין להגשת אילוצים עבר" else "דדליין להגשת אילוצים",
                        if (passed) "The constraints deadline has passed" else "Constraints deadline",
                    ),
                    color = Palette.ivory,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Only dayLabel receives the en flag; timeString gets just the deadline.
                LTRText(
                    calendar.dayLabel(deadline, en) + " " + calendar.timeString(deadline),
                    12,
                    color = Palette.ivory.copy(alpha = 0.6f),
                )
            }
        }
    }
}
