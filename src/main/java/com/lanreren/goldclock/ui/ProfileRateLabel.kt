/*
 * Shows a profile's pay rate as small text at half-opacity ivory. Monthly profiles show their
 * monthly salary with a per-month suffix, and other profiles show their hourly wage with a
 * per-hour suffix. Both amounts go through formatMoney with the state's currency symbol.
 */
package com.lanreren.goldclock.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.data.StoredProfile
import com.lanreren.goldclock.pay.formatMoney

private class ProfileRateLabel(
    private val profile: StoredProfile,
    private val state: ClockState,
) {
    @Composable
    operator fun invoke() {
        // Only the amount that matches profile.monthly is read, so a stale value in the other
        // field never shows up here.
        Text(
            text = if (profile.monthly) {
                "${formatMoney(
                    profile.monthlySalary,
                    state.symbol,
                    0
                )} ${state.s("/ חודש", "/ mo")}"
            } else {
                "${formatMoney(
                    profile.hourlyWage,
                    state.symbol,
                    0
                )} ${state.s("לשעה", "/ hr")}"
            },
            color = Palette.ivory.copy(alpha = 0.5f),
            fontSize = 12.sp,
        )
    }
}
