/*
 * Forwards the deactivate request straight to the given ManagerViewModel and adds no checks of its
 * own.
 */
package com.lanreren.goldclock.ui.business

    internal suspend fun deactivateBusinessAction(model: ManagerViewModel) {
        model.deactivate()
    }
