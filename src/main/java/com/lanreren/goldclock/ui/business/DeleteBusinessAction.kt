/*
 * Calls onDeleted only when the model's deleteBusiness returns true.
 */
package com.lanreren.goldclock.ui.business

    internal suspend fun deleteBusinessAction(model: ManagerViewModel, onDeleted: () -> Unit) {
        if (model.deleteBusiness()) onDeleted()
    }
