/*
 * Request outcomes, serialized as lowercase names.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RequestStatus {
    @SerialName("pending") PENDING,
    @SerialName("approved") APPROVED,
    @SerialName("rejected") REJECTED,
    @SerialName("cancelled") CANCELLED;

    /**
     * Lowercasing the name matches each SerialName, e.g. APPROVED gives "approved".
     */
    val raw: String get() = name.lowercase()
}
