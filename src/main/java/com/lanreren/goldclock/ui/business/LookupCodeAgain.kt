/*
 * A second suspend wrapper that forwards straight to hub.lookupCode, the same as LookupCodeAction.
 */
package com.lanreren.goldclock.ui.business

internal class LookupCodeAgain(private val hub: BusinessHubViewModel) : suspend () -> Unit {
    override suspend operator fun invoke() {
        hub.lookupCode()
    }
}
