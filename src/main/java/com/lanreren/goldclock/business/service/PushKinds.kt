/*
 * Holds the string tags that label push notifications by kind. Most share a dotted prefix for
 * their area, such as chat., shift., work., swap. or req., while a few, like member and join, are
 * single words.
 */
package com.lanreren.goldclock.business.service

/** Push notification kind identifiers. */
object PushKinds {
    // Chat.
    const val chatDirect = "chat.dm"
    const val chatTeam = "chat.team"
    const val chatModerated = "chat.moderated"
    const val chatReport = "chat.report"
    /**
     * Extends the chat.report value with an .admin suffix.
     */
    const val chatReportAdmin = "chat.report.admin"

    const val membership = "member"

    const val payChanged = "pay.changed"

    // Shifts.
    const val shiftAssigned = "shift.assign"
    const val shiftCancelled = "shift.cancel"
    const val shiftEdited = "shift.edit"
    const val shiftSilent = "shift.silent"
    /**
     * The silent kinds for shifts, claims, work and availability all end in .silent.
     */
    const val shiftClaimedSilent = "shift.claim.silent"
    const val shiftUnclaimed = "shift.unclaim"
    const val shiftUnassigned = "shift.unassign"
    const val shiftReinforce = "shift.reinforce"
    const val shiftReopened = "shift.reopen"

    // Join requests.
    const val joinRequests = "join"

    // Change-approval flow.
    const val requestsPending = "req"
    const val requestApproved = "req.ok"
    const val requestRejected = "req.no"
    const val scheduleNew = "sched.new"
    const val scheduleUpdated = "sched.upd"

    // Work proofs.
    const val workApproved = "work.approved"
    const val workRejected = "work.rejected"
    const val workEdited = "work.edited"
    const val workUnplanned = "work.unplanned"
    const val workSilent = "work.silent"

    // Swaps.
    const val swapIncoming = "swap.in"
    /**
     * Listed with swaps but carries the req. prefix of the change-approval kinds.
     */
    const val shiftReturned = "req.return"

    const val businessClosed = "biz.closed"
    const val availabilitySilent = "avail.silent"
}
