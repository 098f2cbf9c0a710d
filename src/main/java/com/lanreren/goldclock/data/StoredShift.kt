/*
 * Converts shift records to and from a serializable form that stores times as epoch-millisecond
 * longs, with from building the stored form and toRecord rebuilding the record. Properties with
 * defaults may be absent when decoding with kotlinx.serialization, and they then take those
 * defaults.
 */
package com.lanreren.goldclock.data

import com.lanreren.goldclock.pay.ShiftRecord
import java.time.Instant
import kotlinx.serialization.Serializable

/** Persisted shift history entry, stored as milliseconds since epoch
 *  so [Instant] stays out of the serialized type. */
@Serializable
data class StoredShift(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val duration: Double,
    val earnings: Double,
    val currencyCode: String,
    val profileName: String? = null,
    val isEarlyRelease: Boolean = false,
    val earlyReleaseTopUp: Double = 0.0,
    val isVacationDay: Boolean = false,
    val hourlyWage: Double = 0.0,
    val plannedShiftID: String? = null,
    val lastModifiedMs: Long? = null,
) {
    /**
     * Each millisecond value becomes an Instant, so startMs 0 gives 1970-01-01T00:00:00Z; a null
     * lastModifiedMs stays null. Other fields are copied unchanged.
     */
    fun toRecord() = ShiftRecord(
        id = id,
        startDate = Instant.ofEpochMilli(startMs),
        endDate = Instant.ofEpochMilli(endMs),
        duration = duration,
        earnings = earnings,
        currencyCode = currencyCode,
        profileName = profileName,
        isEarlyRelease = isEarlyRelease,
        earlyReleaseTopUp = earlyReleaseTopUp,
        isVacationDay = isVacationDay,
        hourlyWage = hourlyWage,
        plannedShiftID = plannedShiftID,
        lastModified = lastModifiedMs?.let { Instant.ofEpochMilli(it) },
    )

    companion object {
        // toEpochMilli drops anything finer than a millisecond, so a start 1.5 ms past a second is
        // stored as 1 ms, and toRecord returns the truncated time.
        fun from(r: ShiftRecord) = StoredShift(
            id = r.id,
            startMs = r.startDate.toEpochMilli(),
            endMs = r.endDate.toEpochMilli(),
            duration = r.duration,
            earnings = r.earnings,
            currencyCode = r.currencyCode,
            profileName = r.profileName,
            isEarlyRelease = r.isEarlyRelease,
            earlyReleaseTopUp = r.earlyReleaseTopUp,
            isVacationDay = r.isVacationDay,
            hourlyWage = r.hourlyWage,
            plannedShiftID = r.plannedShiftID,
            lastModifiedMs = r.lastModified?.toEpochMilli(),
        )
    }
}
