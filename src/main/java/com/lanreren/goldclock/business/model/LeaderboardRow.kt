/*
 * Models one leaderboard entry decoded from JSON, with the user ID read through a custom
 * serializer and hours and bar read through a flexible double serializer. Either of hours or bar
 * may be missing, and the computed getters fill in values for them. The make factory builds rows
 * in code, lowercasing the ID and rounding hours itself.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardRow(
    val place: Int? = null,
    val rank: Int? = null,
    @SerialName("user_id") @Serializable(with = LowercaseSerializer::class) val userID: String,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("worked_seconds") val workedSeconds: Long = 0L,
    // `hours` falls back to worked_seconds / 3600 when absent; `bar` is clamped to 0..1.
    @SerialName("hours") @Serializable(with = FlexibleDoubleSerializer::class) private val hoursRaw: Double? = null,
    @SerialName("bar") @Serializable(with = FlexibleDoubleSerializer::class) private val barRaw: Double? = null,
    @SerialName("is_me") val isMe: Boolean = false,
    @SerialName("hidden") val hidden: Boolean = false,
    @SerialName("ranked_count") val rankedCount: Int = 0,
    @SerialName("month") val month: String = ""
) {
    val id: String
        get() = userID

    /**
     * With no hours field, 5400 worked seconds gives 1.5.
     */
    val hours: Double
        get() = hoursRaw ?: (workedSeconds / 3600.0)

    /**
     * A missing bar reads as 0.0, and 1.4 reads as 1.0.
     */
    val bar: Double
        get() = (barRaw ?: 0.0).coerceIn(0.0, 1.0)

    companion object {
        // Hours keep two decimals: 4000 s / 36 is about 111.1, which rounds to 111 and becomes
        // 1.11. The bar is stored as given and is only clamped when read.
        fun make(
            place: Int?,
            rank: Int?,
            userID: String,
            displayName: String,
            workedSeconds: Long,
            bar: Double,
            isMe: Boolean = false,
            hidden: Boolean = false,
            rankedCount: Int,
            month: String
        ): LeaderboardRow = LeaderboardRow(
            place = place, rank = rank,
            userID = userID.lowercase(),
            displayName = displayName,
            workedSeconds = workedSeconds,
            hoursRaw = (Math.round(workedSeconds / 36.0)) / 100.0,
            barRaw = bar,
            isMe = isMe, hidden = hidden, rankedCount = rankedCount, month = month
        )
    }
}
