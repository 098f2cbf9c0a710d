package com.lanreren.goldclock.clock

import com.lanreren.goldclock.business.service.AttendanceService

/**
 * Pushes pending attendance records out through the attendance service on refresh.
 */
private suspend fun refreshAttendanceFlush() { AttendanceService.flush() }
