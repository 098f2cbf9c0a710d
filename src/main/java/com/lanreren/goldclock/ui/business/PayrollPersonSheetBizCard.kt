/*
 * Lists one person's pay line day by day, in reverse of the order of line.days, with one row per
 * day inside the caller's column. Each row pairs a left column (day label, worked hours, an
 * overtime chip per tier with hours, and "still on the clock" or "forgot to clock out" notes) with
 * the day's pay on the right. ClockState supplies the bilingual strings and money formatting, and
 * the view model's calendar supplies the day label. Rows are separated by hairlines.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.PayLine
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import kotlin.math.roundToInt

/**
 * The en flag is passed only to the day label; the other texts take their language from state.s.
 */
class PayrollPersonSheetBizCard(
    private val line: PayLine,
    private val state: ClockState,
    private val model: ManagerViewModel,
    private val en: Boolean
) {
    @Composable
    fun ColumnScope.BizCard() {
        // Reversing flips the display order, so days [d1, d2, d3] are shown as d3, d2, d1; the
        // hairline check below uses indexes into this reversed list.
        val days = line.days.reversed()
        days.forEachIndexed { index, day ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // weight(1f) gives this column whatever width the pay text leaves, so long status
                // notes wrap here instead of pushing the amount out of the row.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        model.cal.dayLabel(day.dayKey, en), color = Palette.ivory,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // hours are converted to seconds for WorkClock.text
                        LTRText(WorkClock.text(day.hours * 3600), 12, color = Palette.ivory.copy(alpha = 0.7f))
                        // A tier's chip appears only when it has more than zero hours, so a day
                        // without overtime shows just its total hours.
                        if (day.tier1 > 0) {
                            // The rate is shown as a rounded percent, so a firstRate of 1.25 reads
                            // "125%", and 2 tier hours are passed to WorkClock.text as 7200
                            // seconds.
                            OtChip("${(line.rules.firstRate * 100).roundToInt()}% · ${WorkClock.text(day.tier1 * 3600)}")
                        }
                        if (day.tier2 > 0) {
                            OtChip("${(line.rules.secondRate * 100).roundToInt()}% · ${WorkClock.text(day.tier2 * 3600)}")
                        }
                        if (day.isRunning) {
                            Text(
                                state.s("עדיין בשעון", "Still on the clock"), color = Palette.ok,
                                fontSize = 11.sp
                            )
                        }
                        if (day.hasForgotten) {
                            Text(
                                state.s("לא יצא/ה מהשעון?", "Forgot to clock out?"), color = Palette.warn,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
                // When pay returns null for the day, the elvis branch shows a warning in the
                // amount's place, so the row never shows an empty amount.
                line.pay(day)?.let {
                    LTRText(payrollMoney(state, it), 14, weight = FontWeight.SemiBold, color = Palette.goldSoft)
                } ?: Text(
                    state.s("אין תעריף ליום הזה", "No rate for this day"), color = Palette.warn,
                    fontSize = 11.sp, fontWeight = FontWeight.SemiBold
                )
            }
            // A separator is drawn only between rows, so three days get two hairlines and a single
            // day gets none.
            if (index < days.size - 1) {
                Hairline(inset = 10)
            }
        }
    }
}

/** An overtime tier of a day: its rate and its hours. */
@Composable
private fun OtChip(text: String) = BizChip(text, Palette.warn)
