/*
 * A serializable profile record whose JSON keys are its property names as written; only id is
 * required, and the other fields default to null.
 */
package com.lanreren.goldclock.business.supabase

import kotlinx.serialization.Serializable

@Serializable
data class GCProfileRow(
    val id: String,
    val display_name: String? = null,
    val phone: String? = null,
    val language: String? = null
)
