/*
 * Orders join requests by requestedAt, earliest first.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.JoinRequest

internal class PendingJoinsComparator : Comparator<JoinRequest> {
	override fun compare(o1: JoinRequest, o2: JoinRequest): Int {
		// compareValues sorts any null timestamp first.
		return compareValues(o1.requestedAt, o2.requestedAt)
	}
}
