/*
 * Forwards a reinforcement request for the assignment's user to the manager view model, suspending
 * until it returns.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Assignment
import com.lanreren.goldclock.business.model.Shift
import java.time.Instant

internal suspend fun applyReinforcement(model: ManagerViewModel, assignment: Assignment, instant: Instant, shift: Shift) {
    model.setReinforcement(assignment.userID, instant, shift)
}
