/*
 * Forwards each emitted user id, including null, to the coordinator's userDidChange.
 */
package com.lanreren.goldclock.business.service

import kotlinx.coroutines.flow.FlowCollector

internal object UserIdCollector : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        BusinessSyncCoordinator.userDidChange(value)
    }
}
