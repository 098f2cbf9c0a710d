package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.LeaderboardRow
import com.lanreren.goldclock.business.model.MemberPrefs
import kotlinx.serialization.Serializable

/** Everything the leaderboard surface needs. */
@Serializable
data class LeaderboardState(
    val prefs: MemberPrefs = MemberPrefs(),
    val rows: List<LeaderboardRow> = emptyList(),
    val lastMonthWinners: List<LeaderboardRow> = emptyList(),
    val month: String = "",
    val lastMonth: String = "",
    val loadedAt: Long? = null,
) {
    /** Your own row on the board, if there is one. */
    val me: LeaderboardRow? get() = rows.firstOrNull { it.isMe }

    /** The rows that hold a place. */
    val ranked: List<LeaderboardRow> get() = rows.filter { it.place != null }

    /** The ranked count carried by the first row, or 0 when there are no rows. */
    val rankedCount: Int get() = rows.firstOrNull()?.rankedCount ?: 0
}
