/*
 * Names each database table once as a compile-time constant, so every query uses the same
 * spelling. Some constant names differ from their table names; for example, members is
 * business_members and joins is join_requests.
 */
package com.lanreren.goldclock.business.supabase

object GCTable {
    const val businesses = "businesses"
    const val profiles = "profiles"
    const val members = "business_members"
    const val invites = "invites"
    const val joins = "join_requests"
    const val templates = "shift_templates"
    const val schedules = "schedules"
    const val assignments = "shift_assignments"
    const val availability = "availability"
    const val requests = "shift_requests"
    const val workSessions = "work_sessions"
    const val payroll = "payroll_settings"
    const val shifts = "shifts"
    const val deviceTokens = "device_tokens"
}
