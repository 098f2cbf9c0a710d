/*
 * Bundles a business ID with an optional router destination and a justCreated flag.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.service.BusinessRouter

data class OwnedOpen(
    val businessID: String,
    val destination: BusinessRouter.Destination?,
    val justCreated: Boolean,
)
