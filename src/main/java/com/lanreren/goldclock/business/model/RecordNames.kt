/*
 * Builds record name strings. New entities get a type prefix plus an uppercase random UUID.
 * Per-business records join a prefix, the business ID without its "biz_" prefix, and further keys
 * with underscores.
 */
package com.lanreren.goldclock.business.model

/** recordName generation. */
object RecordNames {

    /**
     * Each call gives a fresh name, so repeated calls never reuse one.
     */
    fun business(): String = "biz_" + java.util.UUID.randomUUID().toString().uppercase()
    fun shift(): String = "shift_" + java.util.UUID.randomUUID().toString().uppercase()
    fun request(): String = "req_" + java.util.UUID.randomUUID().toString().uppercase()
    fun template(): String = "tpl_" + java.util.UUID.randomUUID().toString().uppercase()

    fun invite(code: String): String = "invite_$code"

    /**
     * Through uuidPart, "biz_X" and plain "X" give the same name, so callers may pass either form.
     */
    fun joinRequest(businessID: String, userRecordName: String): String =
        "join_${uuidPart(businessID)}_$userRecordName"

    fun member(businessID: String, userRecordName: String): String =
        "member_${uuidPart(businessID)}_$userRecordName"

    fun schedule(businessID: String, weekKey: String): String =
        "schedule_${uuidPart(businessID)}_$weekKey"

    /**
     * The week key and user name are inserted verbatim.
     */
    fun availability(businessID: String, weekKey: String, userRecordName: String): String =
        "avail_${uuidPart(businessID)}_${weekKey}_$userRecordName"

    /** "biz_AAA-BBB" → "AAA-BBB" */
    fun uuidPart(businessID: String): String =
        if (businessID.startsWith("biz_")) businessID.removePrefix("biz_") else businessID
}
