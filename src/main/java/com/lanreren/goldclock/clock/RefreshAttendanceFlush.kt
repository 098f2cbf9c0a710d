/*
 * Flushes the attendance service, suspending until the flush call returns.
 */
package com.lanreren.goldclock.clock

import com.lanreren.goldclock.business.service.AttendanceService

internal suspend fun refreshAttendanceFlush() { AttendanceService.flush() }
