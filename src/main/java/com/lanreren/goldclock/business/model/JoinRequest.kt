/*
 * Holds a user's serializable request to join a business, with timestamps encoded by
 * IsoInstantSerializer and its record name built from the business and user IDs.
 */
package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The three trailing fields default to null, so input lacking them still decodes.
 */
@Serializable
data class JoinRequest(
    val businessID: String,
    val userRecordID: String,
    val displayName: String,
    val phone: String,
    val requestedRoles: List<String>,
    val status: JoinStatus,
    val inviteCode: String,
    @Serializable(with = IsoInstantSerializer::class) val requestedAt: Instant,
    @Serializable(with = IsoInstantSerializer::class) val updatedAt: Instant,
    val creatorUserRecordName: String? = null,
    val lastModifiedUserRecordName: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val modificationDate: Instant? = null,
) {
    /**
     * Both properties are computed on each read, so requests for the same business and user share
     * one id.
     */
    val id: String get() = recordName
    val recordName: String get() = RecordNames.joinRequest(businessID, userRecordID)
}
