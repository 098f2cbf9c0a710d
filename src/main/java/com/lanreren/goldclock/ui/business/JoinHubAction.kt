/*
 * Wraps hub.join as a suspend function object that is invoked from coroutines.
 */
package com.lanreren.goldclock.ui.business

internal class JoinHubAction(private val hub: BusinessHubViewModel) : suspend () -> Unit {
    override suspend operator fun invoke() {
        hub.join()
    }
}
