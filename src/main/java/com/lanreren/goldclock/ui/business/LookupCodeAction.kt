/*
 * Wraps hub.lookupCode as a suspend function object that is invoked from coroutines.
 */
package com.lanreren.goldclock.ui.business

internal class LookupCodeAction(private val hub: BusinessHubViewModel) : suspend () -> Unit {
    override suspend operator fun invoke() {
        hub.lookupCode()
    }
}
