package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessMember
import java.text.Collator
import java.util.Locale

/**
 * The handles a chat needs to talk to the named room — who the viewer is and who is who.
 * Computed once from the named [business].
 */
data class ChatContext(
    val business: Business,
    /** The viewer's UserRecord name. */
    val me: String,
    /** Whether the viewer runs the business. */
    val isOwner: Boolean,
    /** Whether the viewer is a manager. */
    val isManager: Boolean,
    /** The members, sorted by name. */
    val people: List<ChatPerson>,
) {
    val businessID: String get() = business.id

    /** Find a person by UserRecord name, case-insensitively. */
    fun person(id: String): ChatPerson? = people.firstOrNull { it.id == id.lowercase() }

    companion object {
        /**
         * Build the roster once, sorted by name. Every approved member is listed, except the
         * viewer; the owner is added even when missing from the members.
         */
        fun people(members: List<BusinessMember>, business: Business, me: String, nameOf: (String) -> String): List<ChatPerson> {
            val my = me.lowercase()
            val entries = mutableListOf<ChatPerson>()
            // Seeding the set with the viewer keeps them off the list, even as an approved member
            // or as the owner.
            val seenIDs = mutableSetOf<String>(my) // never list myself
            val ownerID = business.ownerUserRecordName.lowercase()

            // The team — every approved member, each once.
            for (m in members) {
                if (!m.isApproved) continue
                val mid = m.userRecordID.lowercase()
                // The first approved entry for an ID wins; later duplicates are skipped.
                if (!seenIDs.add(mid)) continue
                val name = nameOf(m.userRecordID).ifEmpty { m.displayName }
                entries.add(ChatPerson(mid, name, mid == ownerID, m.isManager))
            }
            // If the owner is not among the members, put them on anyway, with a fallback name.
            if (ownerID.isNotEmpty() && seenIDs.add(ownerID)) {
                val ownerName = nameOf(business.ownerUserRecordName).ifEmpty {
                    if (LocalUser.isEnglish) "The owner" else "בעל/ת העסק"
                }
                entries.add(ChatPerson(ownerID, ownerName, true, true)) // the owner is the boss, by definition
            }

            // The collator uses the default locale, so names sort by language rules rather than by
            // code point.
            val collator = Collator.getInstance()
            return entries.sortedWith { a, b -> collator.compare(a.name, b.name) }
        }
    }
}
