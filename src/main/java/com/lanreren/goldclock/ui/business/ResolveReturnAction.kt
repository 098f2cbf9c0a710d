/*
 * Binds one shift request so that invoking the action resolves its return through the manager view
 * model.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest

class ResolveReturnAction(
    private val model: ManagerViewModel,
    private val request: ShiftRequest
) {
    suspend operator fun invoke() {
        model.resolveReturn(request, null)
    }
}
