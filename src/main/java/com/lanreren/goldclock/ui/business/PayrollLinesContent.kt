/*
 * Draws one clickable row per payroll line inside the caller's column, with rows separated by
 * hairlines. Each row uses the view model to look up the member's name and record by userID. The
 * row shows an avatar, the name, worked time, a day count, an overtime chip, a running indicator
 * and either the pay amount or a wage prompt. Tapping a row writes that userID into the shared
 * selected state through selectPayrollMember.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.PayLine
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

/** Card content listing each staff member's payroll line; tapping a row selects that member. */
internal class PayrollLinesContent(
    private val lines: List<PayLine>,
    private val vm: ManagerViewModel,
    private val selected: MutableState<String?>,
    private val state: ClockState,
    private val en: Boolean,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // The index is used only to decide whether a separator follows the row. An empty list
        // draws nothing at all.
        lines.forEachIndexed { index, line ->
            val n = vm.name(line.userID)
            val member = vm.member(line.userID)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(line) { { selectPayrollMember(selected, line.userID) } },
                    )
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The avatar colour comes from the member's level. When vm.member finds no member,
                // it falls back to gold.
                MemberAvatar(n, 38, member?.let { BizUI.levelColor(it.level) } ?: Palette.gold)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        n.ifEmpty { state.s("עובד/ת", "Team member") },
                        color = Palette.ivory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The hours are multiplied by 3600 before formatting, so 2 hours is passed
                        // as 7200.
                        LTRText(WorkClock.text(line.hours * 3600), 12, color = Palette.ivory.copy(alpha = 0.7f))
                        Text(
                            "· " + bizCount(line.workDays, "יום אחד", "ימים", "day", "days", en),
                            color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp
                        )
                        // The overtime chip appears only for a positive value, so zero hides it.
                        if (line.overtime > 0) {
                            Text(
                                state.s("נוספות", "OT") + " " + WorkClock.text(line.overtime * 3600),
                                Modifier
                                    .background(Palette.warn.copy(alpha = 0.12f), CircleShape)
                                    .padding(horizontal = 6.dp, vertical = 1.dp),
                                color = Palette.warn, fontSize = 11.sp, fontWeight = FontWeight.SemiBold
                            )
                        }
                        // A small green dot shows when at least one of the line's days is still
                        // running.
                        if (line.days.any { it.isRunning }) {
                            Box(
                                Modifier.size(7.dp).background(Palette.ok, CircleShape)
                            )
                        }
                    }
                }
                // A null pay shows a "Set wage" pill in place of an amount.
                line.pay?.let {
                    LTRText(
                        payrollMoney(state, it),
                        17,
                        FontWeight.SemiBold,
                        Palette.goldSoft,
                    )
                } ?: Text(
                    state.s("הגדר שכר", "Set wage"),
                    Modifier
                        .background(Palette.gold.copy(alpha = 0.12f), CircleShape)
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
            }
            // A hairline goes between rows but not after the last one. With three lines,
            // separators follow indexes 0 and 1 only.
            if (index < lines.size - 1) Hairline(10)
        }
    }

}
