package com.lanreren.goldclock.business.model

/**
 * What one cell on the board shows.
 *
 *  - [Open] — open, with the count of [Open.slots] still free.
 *  - [Full] — every slot taken.
 *  - [Mine] — the signed-in user holds a slot; [Mine.started] tells whether it has begun.
 *  - [OtherRoles] — taken only by other roles.
 *  - [Cancelled] — cancelled.
 *  - [Closed] — closed.
 *  - [None] — nothing to show.
 */
sealed class BoardCellState {
    /**
     * Singletons carry no data, so a `when` over this sealed class can match them by identity and
     * must cover every case.
     */
    object None : BoardCellState()
    object Closed : BoardCellState()
    /**
     * Only Open and Mine hold values, so equal counts or flags compare equal.
     */
    data class Open(val slots: Int) : BoardCellState()
    object Full : BoardCellState()
    data class Mine(val started: Boolean) : BoardCellState()
    object OtherRoles : BoardCellState()
    object Cancelled : BoardCellState()
}
