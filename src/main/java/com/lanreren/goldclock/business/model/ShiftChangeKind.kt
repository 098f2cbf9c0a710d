package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a recorded shift change represents. */
@Serializable
enum class ShiftChangeKind {
    @SerialName("create") CREATE,
    @SerialName("publish") PUBLISH,
    @SerialName("managerEdit") MANAGER_EDIT,
    @SerialName("cancel") CANCEL,
    @SerialName("assign") ASSIGN,
    @SerialName("unassign") UNASSIGN,
    @SerialName("claim") CLAIM,
    @SerialName("unclaim") UNCLAIM,
    @SerialName("swap") SWAP,
    @SerialName("reopen") REOPEN;

    /** camelCase raw value, the same as the serial name. */
    val raw: String
        get() = when (this) {
            // Written out by hand because MANAGER_EDIT's serial name is camelCase and can't be
            // derived from the enum name; keep this in step with the SerialName annotations.
            CREATE -> "create"; PUBLISH -> "publish"; MANAGER_EDIT -> "managerEdit"
            CANCEL -> "cancel"; ASSIGN -> "assign"; UNASSIGN -> "unassign"
            CLAIM -> "claim"; UNCLAIM -> "unclaim"; SWAP -> "swap"; REOPEN -> "reopen"
        }

    /**
     * An unknown or empty raw value quietly becomes CREATE, so a bad stored value reads as a
     * creation rather than failing.
     */
    companion object {
        /** Unknown raw values fall back to [CREATE]. */
        fun of(raw: String): ShiftChangeKind =
            entries.firstOrNull { it.raw == raw } ?: CREATE
    }
}
