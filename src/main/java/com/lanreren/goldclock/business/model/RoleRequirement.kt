/*
 * A serializable pair of a role name and its count.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleRequirement(
    val role: String,
    val count: Int,
)
