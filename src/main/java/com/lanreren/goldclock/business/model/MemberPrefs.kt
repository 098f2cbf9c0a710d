/*
 * Holds three per-member flags serialized under snake_case keys; each defaults to false, so a
 * missing key decodes as false.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemberPrefs(
    @SerialName("leaderboard_enabled")
    val leaderboardEnabled: Boolean = false,
    @SerialName("leaderboard_hidden")
    val leaderboardHidden: Boolean = false,
    @SerialName("team_chat_muted")
    val teamChatMuted: Boolean = false,
)
