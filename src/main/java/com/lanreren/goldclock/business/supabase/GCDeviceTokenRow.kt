/*
 * Serializable row pairing a device token with its user, platform and language.
 */
package com.lanreren.goldclock.business.supabase

import kotlinx.serialization.Serializable

@Serializable
data class GCDeviceTokenRow(
    val token: String,
    val user_id: String,
    val platform: String,
    val language: String
)
