/*
 * Serializable row holding an hourly wage and the date string it takes effect from.
 */
package com.lanreren.goldclock.business.supabase

import kotlinx.serialization.Serializable

@Serializable
data class GCMyWageRow(
    val effective_from: String,
    val hourly: Double
)
