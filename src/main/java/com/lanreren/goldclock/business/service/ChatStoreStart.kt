/*
 * Passes each userDidChange emission to userChangeCollector, suspending the caller while
 * collection runs.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BusinessEvents

suspend fun watchUserDidChange() {
        BusinessEvents.userDidChange.collect(userChangeCollector)
    }
