package com.lanreren.goldclock.business.service

import java.time.Instant
import java.time.format.DateTimeFormatter

/** Instant -> DateTimeISOString 值 */
fun iso(t: Instant): String = DateTimeFormatter.ISO_INSTANT.format(t)
