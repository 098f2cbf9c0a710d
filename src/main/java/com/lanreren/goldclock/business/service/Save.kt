package com.lanreren.goldclock.business.service

/** Flushes the attendance service's pending writes. */
suspend fun save() {
    // Suspends until the attendance service finishes flushing its pending writes.
    AttendanceService.flush()
}
