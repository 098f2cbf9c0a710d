package com.lanreren.goldclock.ui.business

/**
 * One person in the room — a teammate in the team chat.
 */
data class ChatPerson(
    /** The UserRecord name, lowercased. */
    val id: String,
    val name: String,
    /** Whether this person runs the business. */
    val isOwner: Boolean = false,
    /** Whether this person is a manager. */
    val isManager: Boolean = false,
)
