/*
 * Serializable row of a business's string-keyed wage rates and optional overtime values.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.WageEntry
import com.lanreren.goldclock.business.model.WagesSerializer
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing rates field becomes an empty map and a missing overtime field becomes
 * null.
 */
@Serializable
data class GCPayrollRow(
    val business_id: String,
    @Serializable(with = WagesSerializer::class)
    val rates: Map<String, List<WageEntry>> = emptyMap(),
    val overtime: Map<String, Double>? = null
)
