package com.lanreren.goldclock.business.model

import java.security.SecureRandom
import java.time.Instant
import java.util.Locale

import kotlinx.serialization.Serializable

/**
 * A business invite or share-link, identified by its 6-digit code.
 *
 *   - isLink                  optional - share-link vs direct invite
 *   - creatorUserRecordName   optional
 */
@Serializable
data class Invite(
    val code: String,
    val businessID: String,
    val businessName: String,
    val category: String,
    @Serializable(with = IsoInstantSerializer::class)
    val expiresAt: Instant,
    val isRevoked: Boolean,
    @Serializable(with = IsoInstantSerializer::class)
    val createdAt: Instant,
    val creatorUserRecordName: String? = null,
    val isLink: Boolean? = null,
) {
    // Stable id, the invite code.
    val id: String get() = code
    /**
     * A missing isLink (null) counts as a direct invite, not a share-link.
     */
    val isLinkInvite: Boolean get() = isLink == true

    val recordName: String get() = RecordNames.invite(code)

    /**
     * An invite is still unexpired at the exact instant of expiresAt; it expires only after it.
     */
    val isExpired: Boolean get() = expiresAt.isBefore(Instant.now())

    /**
     * An expiresAt decoded from a blank or unparseable value becomes Instant.EPOCH, so that invite
     * is never usable.
     */
    val isUsable: Boolean get() = !isRevoked && !isExpired

    companion object {
        const val codeLength = 6
        const val defaultValidityDays = 30

        /**
         * Used by randomCode: nextInt(1_000_000) yields 0..999999, and "%06d" pads it, so 42
         * becomes "000042".
         */
        private val codeRandom = SecureRandom()

        /**
         * Strips spaces and hyphens (ASCII and non-breaking) from a code and
         * maps any decimal digits to ASCII digits (leading zeroes preserved).
         * Other characters are kept as they are.
         */
        fun normalizeCode(raw: String): String {
            return buildString {
                for (ch in raw) {
                    when {
                        ch == ' ' -> {} // ignore
                        ch == '-' || ch == '\u2011' -> {} // ignore non-breaking + ascii hyphen
                        // Any Unicode decimal digit is appended as its ASCII value, so a
                        // full-width '7' becomes "7".
                        Character.isDigit(ch) -> append(Character.digit(ch, 10))
                        else -> append(ch) // let isValidCode() reject it
                    }
                }
            }
        }

        fun isValidCode(raw: String): Boolean {
            val n = normalizeCode(raw)
            // The "- '0' < 10" test keeps only ASCII digits; other characters left by
            // normalizeCode fail here.
            return n.length == codeLength && n.all { it.isDigit() && it - '0' < 10 }
        }

        /** Always returns a freshly random 6-digit code, leading zeroes preserved. */
        fun randomCode(): String = String.format(Locale.US, "%06d", codeRandom.nextInt(1_000_000))
    }
}
