/*
 * Passes the role name unchanged to the model's deleteRole and does no validation.
 */
package com.lanreren.goldclock.ui.business

    internal suspend fun deleteRoleAction(model: ManagerViewModel, role: String) {
        model.deleteRole(role)
    }
