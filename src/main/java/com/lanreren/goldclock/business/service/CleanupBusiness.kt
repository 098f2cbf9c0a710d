/*
 * Removes a business's local side effects: its pending calendar events, its shift reminders and
 * its geofence exit alerts.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business

private fun cleanupBusiness(business: Business, pendingKeys: List<String>) {
    CalendarExportService.removeEvents(pendingKeys)
    ShiftReminderService.remove(business)
    GeofenceService.setExitAlertsEnabled(false, business.id)
}
