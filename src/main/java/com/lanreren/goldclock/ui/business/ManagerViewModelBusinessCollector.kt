package com.lanreren.goldclock.ui.business

import kotlinx.coroutines.flow.FlowCollector

// Reloads the model from cache whenever its own business ID is emitted.
internal class ManagerViewModelBusinessCollector(
    private val model: ManagerViewModel
) : FlowCollector<String> {
    /**
     * Emissions for any other business are ignored, so one shared flow can feed every manager
     * model.
     */
    override suspend fun emit(value: String) {
        if (value == model.businessID) model.reloadFromCache()
    }
}
