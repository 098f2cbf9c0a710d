/*
 * Defines four fixed tab choices as enum constants.
 */
package com.lanreren.goldclock.ui.business

/**
 * Declaration order sets each ordinal, starting at zero for SCHEDULE.
 */
enum class EmployeeTab { SCHEDULE, MINE, REQUESTS, AVAILABILITY }
