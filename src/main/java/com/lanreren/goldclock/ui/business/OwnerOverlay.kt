package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.premium.PremiumFeature

/** Which full-screen business overlay is up; [None] when no overlay is shown. */
sealed class OwnerOverlay {
    /**
     * Objects carry no data; only Paywall holds state.
     */
    object None : OwnerOverlay()
    object Guide : OwnerOverlay()
    object Hub : OwnerOverlay()
    object Showcase : OwnerOverlay()
    object Settings : OwnerOverlay()

    /** Design studio. */
    object Design : OwnerOverlay()

    /** Paywall for the gated [feature]. */
    data class Paywall(val feature: PremiumFeature?) : OwnerOverlay()
}
