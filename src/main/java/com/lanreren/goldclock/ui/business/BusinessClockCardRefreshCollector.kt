/*
 * Counts emissions of a String flow into a Compose Int state so that readers of that state
 * recompose on each one; the emitted text is ignored.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class BusinessClockCardRefreshCollector(
    private val refreshDelegate: MutableState<Int>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val current = getBusinessClockCardRefresh(refreshDelegate)
        // Reading and then writing back adds one, so 3 becomes 4.
        setBusinessClockCardRefresh(refreshDelegate, current + 1)
    }
}

private fun getBusinessClockCardRefresh(state: MutableState<Int>): Int = state.value

private fun setBusinessClockCardRefresh(state: MutableState<Int>, n: Int) {
    state.value = n
}
