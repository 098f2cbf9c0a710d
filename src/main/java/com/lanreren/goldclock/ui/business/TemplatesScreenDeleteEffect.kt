/*
 * Deletes the template it was built with through the view model whenever it is invoked from a
 * coroutine.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftTemplate

import kotlinx.coroutines.CoroutineScope

internal class TemplatesScreenDeleteEffect(
    private val model: ManagerViewModel,
    private val template: ShiftTemplate,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.deleteTemplate(template)
    }
}
