package com.lanreren.goldclock.ui.business

import kotlinx.coroutines.flow.FlowCollector

/** Rebuilds from the cache whenever it emits this view model's business id. */
private class EmployeeViewModelCollector<T>(private val viewModel: EmployeeViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Emissions for any other business id are ignored, so one shared cache flow serves every
        // view model.
        if (value == viewModel.businessID) viewModel.reloadFromCache()
    }
}
