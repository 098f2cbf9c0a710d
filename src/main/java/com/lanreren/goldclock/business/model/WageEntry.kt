package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

/**
 * `from` is the start of the date range this wage applies to, in "yyyy-mm-dd" format. A sentinel
 * of "0000-01-01" means "always", used for the synthesized entry created from a legacy flat hourly.
 */
@Serializable
data class WageEntry(val from: String, val hourly: Double): Comparable<WageEntry> {
	/**
	 * Plain string comparison orders correctly only because dates are zero-padded "yyyy-mm-dd", so
	 * lexical order matches chronological order; the sentinel sorts before every real date.
	 */
	override fun compareTo(other: WageEntry): Int = from.compareTo(other.from)

	companion object {
		// Stored in JSON as a literal value, so changing it would stop older saved entries from
		// being recognized as the "always" wage.
		const val always = "0000-01-01"
	}
}
