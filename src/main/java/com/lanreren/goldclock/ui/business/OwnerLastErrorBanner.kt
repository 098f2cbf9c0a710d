/*
 * Composable that shows the current business error in a banner with a retry action, which launches
 * a bootstrap of business sync with true in the caller's scope.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.OwnerLastErrorBanner(
    scope: CoroutineScope,
    lastError: State<BusinessError?>,
) {
    // Callers must compose this only while lastError holds an error, or the assertion throws.
    val error = lastError.value!!
    // Keyed on scope, so the same retry lambda is reused across recompositions until the scope
    // changes.
    val retry = remember(scope) {
        {
            // Retry forces a fresh bootstrap of the business sync
            scope.launch {
                BusinessSyncCoordinator.bootstrapIfNeeded(true)
            }
            // Makes the lambda return Unit instead of the launched Job.
            Unit
        }
    }
    BizErrorBanner(error, retry)
}
