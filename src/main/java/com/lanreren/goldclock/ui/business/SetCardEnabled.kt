/*
 * Passes an enabled flag to LeaderboardStore and writes any returned BusinessError into Compose
 * state; as a suspend function it must run inside a coroutine.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.service.LeaderboardStore

suspend fun setCardEnabled(enabled: Boolean, business: Business, error: MutableState<BusinessError?>) {
    val result = LeaderboardStore.setEnabled(enabled, business)
    // A null result means success; an earlier error already held in state is left in place, not
    // cleared.
    if (result != null) {
        error.value = result
    }
}
