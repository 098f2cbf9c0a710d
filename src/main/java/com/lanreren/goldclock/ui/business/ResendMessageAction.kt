/*
 * Callback that, when invoked, stores its local message in the shared failedTarget state and
 * replaces any earlier value.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState
import com.lanreren.goldclock.business.model.LocalChatMessage

private class ResendMessageAction(
    private val message: LocalChatMessage,
    private val failedTarget: MutableState<LocalChatMessage?>
) : Function0<Unit> {
    override operator fun invoke() {
        failedTarget.value = message
    }
}
