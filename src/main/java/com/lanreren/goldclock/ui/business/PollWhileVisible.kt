package com.lanreren.goldclock.ui.business

import kotlinx.coroutines.delay

// Runs block immediately, then again after every periodMillis.
private suspend fun pollWhileVisible(block: suspend () -> Unit, periodMillis: Long) {
    block()
    // This never returns normally; only cancellation or an exception from block ends it.
    while (true) {
        delay(periodMillis)
        block()
    }
}
