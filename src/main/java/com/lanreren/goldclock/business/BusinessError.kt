/*
 * Defines the business side's failures as a closed exception hierarchy and gives every case a
 * Hebrew or English user message. The message property reads LocalUser.isEnglish and passes it to
 * message(isEnglish), a when expression that covers each sealed case. Conflicts builds its text
 * from each ScheduleConflict's own message, and Chat looks up the companion's chatMessage code
 * table. The isRetryable and retryAfter properties then tell the UI whether to offer a retry and
 * how long to wait.
 */
package com.lanreren.goldclock.business

import com.lanreren.goldclock.business.model.ScheduleConflict
import kotlin.math.ceil

/**
 * A typed, localized domain error for the business side of the app.
 *
 * Every case has a Hebrew and an English message.
 */
sealed class BusinessError : Exception() {

    /** Signed-out user reached a business action. */
    object NotSignedIn : BusinessError()
    /**
     * Payload-free cases are singleton objects, so message() matches them by identity, with no is
     * check; only the data classes need is.
     */
    object PermissionDenied : BusinessError()
    object NotFound : BusinessError()
    object AlreadyExists : BusinessError()
    /**
     * Shown to the user as a storage quota overrun; it carries no amount, so the text cannot say
     * how far over the limit it is.
     */
    object Quota : BusinessError()
    /**
     * One of only three cases that isRetryable reports as true.
     */
    object Offline : BusinessError()
    /** Too many requests. Carries the suggested wait in seconds. */
    data class RateLimited(val retryAfterSeconds: Double) : BusinessError()
    /** The service was unreachable. */
    object ServiceUnavailable : BusinessError()
    /** Someone changed the same data concurrently. */
    object Conflict : BusinessError()
    /** Too many items in one operation. */
    object BatchTooLarge : BusinessError()

    /** "Some items could not be saved" — carries how many failed. */
    data class Partial(val failedCount: Int) : BusinessError()

    /** [detail] is shown verbatim. */
    data class InvalidInput(val detail: String) : BusinessError()

    /** Invalid or expired business code. */
    object InvalidCode : BusinessError()
    /**
     * Kept apart from InvalidCode so that an expired code can tell the user to ask the manager for
     * a new one, instead of the combined invalid-or-expired text.
     */
    object InviteExpired : BusinessError()
    /**
     * The message treats this as the case where a manager enters their own business's code, and
     * explains that staff use that code on their own phones.
     */
    object OwnBusiness : BusinessError()
    /** The business was closed by its manager. */
    object BusinessClosed : BusinessError()
    /**
     * NotMember covers a user who is not an approved member, while NotOwner covers a member trying
     * an owner-only action.
     */
    object NotMember : BusinessError()
    object NotOwner : BusinessError()

    // --- Shift-sign domain ---

    object RoleNotAllowed : BusinessError()
    /**
     * These cases report why a shift sign-up, or a release from a shift, was refused.
     */
    object DoublesNotAllowed : BusinessError()
    object ShiftNotOpen : BusinessError()
    object AlreadyAssigned : BusinessError()
    /**
     * The text says the slot was just taken. The case is not in the isRetryable list, so no retry
     * is offered.
     */
    object SlotFull : BusinessError()
    /** Self-release too close to the shift; [hours] is the cutoff. */
    data class TooLateToUnclaim(val hours: Double) : BusinessError()
    /** The request is out of date; refresh and retry. */
    object Stale : BusinessError()
    /** A chat call was rejected with [code]; see [chatMessage]. */
    data class Chat(val code: String) : BusinessError()

    /** "Role is used by upcoming shifts". */
    object RoleInUse : BusinessError()

    /** Schedule conflicts, one message line each. */
    data class Conflicts(val list: List<ScheduleConflict>) : BusinessError()
    /** Something that isn't available yet. */
    object Unavailable : BusinessError()
    /** Unmapped failure; [detail] is appended to the message. */
    data class Unknown(val detail: String) : BusinessError()

    /** Localized message in the user's language. */
    override val message: String
        get() = message(LocalUser.isEnglish)

    /**
     * The language comes only from the argument, so a caller can render either language whatever
     * LocalUser says. Because when is used as an expression over a sealed class, adding a case
     * without a branch stops compilation. TooLateToUnclaim truncates hours with toInt, so 1.9
     * shows as 1. Conflicts with an empty list yields an empty string.
     */
    fun message(isEnglish: Boolean): String = when (this) {
        // Each branch returns the English text when isEnglish is true and the Hebrew text
        // otherwise.
        NotSignedIn -> if (isEnglish) "Sign in to use the business side of the app."
            else "כדי להשתמש בצד העסקי של האפליקציה צריך להתחבר."
        // ServiceUnavailable means the service could not be reached. Unavailable, further down,
        // means the option does not exist yet.
        ServiceUnavailable ->
            if (isEnglish) "The service isn't reachable right now. Check the connection and try again in a moment."
            else "השירות לא זמין כרגע. בדוק את החיבור ונסה שוב בעוד רגע."

        PermissionDenied -> if (isEnglish) "You don't have permission for this action."
            else "אין לך הרשאה לפעולה זו."
        NotFound -> if (isEnglish) "This item no longer exists."
            else "הפריט כבר לא קיים."
        AlreadyExists -> if (isEnglish) "This already exists."
            else "הפריט כבר קיים."
        Quota -> if (isEnglish) "Storage quota exceeded."
            else "חריגה ממכסת האחסון."
        Offline -> if (isEnglish) "No internet connection. Check the connection and try again."
            else "אין חיבור לאינטרנט. בדוק את החיבור ונסה שוב."
        is RateLimited -> {
            // ceil rounds any fraction up so the wait is never understated: 2.3 becomes 3s, 3.0
            // stays 3s, and 0.0 gives 0s.
            val seconds = ceil(retryAfterSeconds).toInt()
            if (isEnglish) "The server is busy. Try again in ${seconds}s."
            else "השרת עמוס. נסה שוב בעוד $seconds שניות."
        }
        Conflict -> if (isEnglish) "Someone changed this at the same time. Please try again."
            else "מישהו שינה את זה במקביל. נסה שוב."
        BatchTooLarge -> if (isEnglish) "Too many items in one operation."
            else "יותר מדי פריטים בפעולה אחת."
        is Partial -> if (isEnglish) {
            // Only exactly 1 takes the singular. Zero or a negative count falls to the plural, for
            // example "0 items could not be saved."
            if (failedCount == 1) "1 item could not be saved. Try again in a moment."
            else "$failedCount items could not be saved. Try again in a moment."
        } else {
            // The Hebrew branch repeats the same check: 1 uses a fixed sentence, and any other
            // count is placed before the plural noun.
            if (failedCount == 1) "פריט אחד לא נשמר. נסה שוב בעוד רגע."
            else "$failedCount פריטים לא נשמרו. נסה שוב בעוד רגע."
        }
        is InvalidInput -> detail
        InvalidCode -> if (isEnglish) "Invalid or expired business code."
            else "קוד עסק לא תקין או שפג תוקפו."
        InviteExpired -> if (isEnglish) "This business code has expired. Ask your manager for a new one."
            else "תוקף קוד העסק פג. בקש מהמנהל קוד חדש."
        OwnBusiness -> if (isEnglish)
                "This is your own business's code: you already manage it. Your staff use this code on their own phones to join."
            else
                "זה הקוד של העסק שלך, ואת/ה כבר מנהל/ת אותו. העובדים מצטרפים עם הקוד הזה מהטלפון שלהם."
        BusinessClosed -> if (isEnglish) "This business was closed by its manager."
            else "העסק נסגר על ידי המנהל."
        NotMember -> if (isEnglish) "You are not an approved member of this business."
            else "אינך עובד מאושר בעסק הזה."
        NotOwner -> if (isEnglish) "Only the business owner can do this."
            else "רק בעל העסק יכול לבצע פעולה זו."
        RoleNotAllowed -> if (isEnglish) "This shift requires a role you don't have."
            else "המשמרת דורשת תפקיד שאין לך."
        DoublesNotAllowed -> if (isEnglish) "Double shifts need the manager's approval."
            else "משמרות כפולות רק באישור המנהל."
        ShiftNotOpen -> if (isEnglish) "This shift is not open for registration."
            else "המשמרת אינה פתוחה להרשמה."
        AlreadyAssigned -> if (isEnglish) "You are already on this shift."
            else "כבר נרשמת למשמרת הזו."
        SlotFull -> if (isEnglish) "Sorry, this slot was just taken."
            else "מצטערים, המשבצת נתפסה הרגע."
        is TooLateToUnclaim -> if (isEnglish)
                "Less than ${hours.toInt()} hours before the shift — send a drop request instead."
            else
                "נותרו פחות מ-${hours.toInt()} שעות למשמרת — שלח בקשת שחרור למנהל."
        Stale -> if (isEnglish) "This request is out of date. Refresh and try again."
            else "הבקשה כבר לא רלוונטית. רענן ונסה שוב."
        RoleInUse -> if (isEnglish) "This role is used by upcoming shifts and cannot be deleted."
            else "התפקיד בשימוש במשמרות עתידיות ולא ניתן למחוק אותו."
        is Conflicts -> list.joinToString("\n") { it.message(isEnglish) }
        // Used for an option that is not offered yet. Its text asks the user to try later, but it
        // is not marked retryable.
        Unavailable -> if (isEnglish) "This isn't available yet. Try again later."
            else "האפשרות הזו עוד לא זמינה. נסה שוב מאוחר יותר."
        is Chat -> chatMessage(code = code, en = isEnglish)
        is Unknown -> if (isEnglish) "Something went wrong: $detail"
            else "משהו השתבש: $detail"
    }

    /**
     * chatMessage sits in the companion so that it can be called without a BusinessError instance.
     * Codes must match exactly and are case-sensitive. Any other code is echoed into the generic
     * text, so "rate" becomes "Something went wrong (rate)." in English.
     */
    companion object {
        // Chat rejection codes -> localized messages; unknown codes get a generic one.
        fun chatMessage(code: String, en: Boolean): String = when (code) {
            "too_many_messages" -> if (en) "Too many messages in a minute. Wait a minute and try again."
                else "יותר מדי הודעות בדקה אחת. חכה דקה ונסה שוב."
            "blocked" -> if (en) "Messages between you and this person are blocked."
                else "ההודעות ביניך לבין האדם הזה חסומות."
            "empty_message" -> if (en) "The message is empty."
                else "ההודעה ריקה."
            "no_device" -> if (en) "Couldn't send from this device. Try again in a moment."
                else "לא הצלחנו לשלוח מהמכשיר הזה. נסה שוב בעוד רגע."
            "message_too_long" -> if (en) "A message can be up to 2,000 characters."
                else "הודעה יכולה להכיל עד 2,000 תווים."
            "too_long" -> if (en) "A suggestion can be up to 1,000 characters."
                else "הצעה יכולה להכיל עד 1,000 תווים."
            "too_short" -> if (en) "A few more words, so we understand what you mean."
                else "עוד כמה מילים, כדי שנבין למה הכוונה."
            "objectionable_content" -> if (en) "The message contains offensive language and wasn't sent."
                else "ההודעה כוללת מילים פוגעניות ולא נשלחה."
            "too_many_suggestions" -> if (en)
                    "Five suggestions a week is the limit — the rest of yours will be welcome next week."
                else
                    "חמש הצעות בשבוע זה המקסימום — נשמח לשאר בשבוע הבא."
            "reason_too_long" -> if (en) "The reason can be up to 500 characters."
                else "הסיבה יכולה להכיל עד 500 תווים."
            "author_is_owner" -> if (en)
                    "The writer owns this business and can't be removed from it. Delete the message instead."
                else
                    "הכותב/ת הוא/היא בעל/ת העסק, ואי אפשר להוציא אותו/ה ממנו. אפשר למחוק את ההודעה."
            "not_admin" -> if (en) "Only Money Clock's moderators can do this."
                else "רק מנהלי שעון הכסף יכולים לעשות את זה."
            "no_recipient" -> if (en)
                    "This person is no longer on the team, so the message can't be sent."
                else
                    "האדם הזה כבר לא בצוות, ולכן אי אפשר לשלוח לו הודעה."
            "no_report" -> if (en) "This report no longer exists."
                else "הדיווח הזה כבר לא קיים."
            "leaderboard_off" -> if (en) "The leaderboard is off for this business."
                else "טבלת המובילים כבויה בעסק הזה."
            else -> if (en) "Something went wrong ($code)." else "משהו השתבש ($code)."
        }
    }

    /** Whether the UI should offer a retry affordance. */
    val isRetryable: Boolean
        get() = when (this) {
            // Only Offline, RateLimited and Conflict return true; every other case,
            // ServiceUnavailable and Stale included, returns false. retryAfter is non-null only
            // for RateLimited, so a retryable Offline or Conflict carries no wait hint.
            Offline, is RateLimited, Conflict -> true
            else -> false
        }

    /** Suggested backoff (seconds) for rate-limited calls; null otherwise. */
    val retryAfter: Double?
        get() = (this as? RateLimited)?.retryAfterSeconds
}
