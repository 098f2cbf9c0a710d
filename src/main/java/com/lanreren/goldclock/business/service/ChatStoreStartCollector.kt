/*
 * For each user-change emission it calls ChatStore.forgetMemory and ignores the emitted string.
 */
package com.lanreren.goldclock.business.service

import kotlinx.coroutines.flow.FlowCollector

internal val userChangeCollector = object : FlowCollector<String> {
    override suspend fun emit(value: String) {
        ChatStore.forgetMemory()
    }
}
