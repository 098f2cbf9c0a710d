/*
 * Retract does nothing beyond calling AttendanceService.flush, the same call save makes.
 */
package com.lanreren.goldclock.business.service

suspend fun retract() {
    AttendanceService.flush()
}
