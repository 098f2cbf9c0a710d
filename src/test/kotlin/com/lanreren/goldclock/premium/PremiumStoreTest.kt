/*
 * Checks PremiumStore's gating: with no billing service under Robolectric, nothing premium opens,
 * and decide maps its three flags to a feature's access.
 */
package com.lanreren.goldclock.premium

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PremiumStoreTest {
    @Test
    fun withoutPlayBillingEverythingPremiumStaysLocked() {
        PremiumStore.start(ApplicationProvider.getApplicationContext())
        // Runs whatever start posted to the main looper before the checks.
        ShadowLooper.idleMainLooper()
        assertFalse(PremiumStore.isPremium())
        PremiumFeature.entries.forEach { assertFalse(PremiumStore.allows(it)) }
    }

    @Test
    fun businessOpensPdfOnlyAndRunningOneOpensAll() {
        // With only the last flag set, PDF_EXPORT opens but BACKGROUNDS does not; with only the
        // second flag set, DESIGN opens.
        assertTrue(PremiumStore.decide(PremiumFeature.PDF_EXPORT, false, false, true))
        assertFalse(PremiumStore.decide(PremiumFeature.BACKGROUNDS, false, false, true))
        assertTrue(PremiumStore.decide(PremiumFeature.DESIGN, false, true, false))
    }
}
