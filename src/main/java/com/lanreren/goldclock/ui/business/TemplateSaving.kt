/*
 * Saves a template through the view model and calls onClose only if saveTemplate returns true, so
 * a failed save does not close anything.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftTemplate

internal suspend fun saveTemplateAndClose(
    model: ManagerViewModel,
    template: ShiftTemplate,
    onClose: () -> Unit,
) {
    if (model.saveTemplate(template)) onClose()
}
