/*
 * Pairs a section title with the shift records shown under it.
 */
package com.lanreren.goldclock.ui

import com.lanreren.goldclock.pay.ShiftRecord

internal class HistorySection(val title: String, val shifts: List<ShiftRecord>)
