/*
 * Geocodes a free-text query into addresses, returning null rather than throwing when the lookup
 * fails.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale

fun findLocationAddresses(context: Context, en: Boolean, q: String): List<Address>? = runCatching {
    val geocoder = Geocoder(context, if (en) Locale.US else Locale("he"))
    // Up to 6 results inside the box 29.4,34.2 – 33.4,35.9 (lower-left / upper-right lat, lon)
    @Suppress("DEPRECATION")
    val res = geocoder.getFromLocationName(q, 6, 29.4, 34.2, 33.4, 35.9)
    // A null geocoder result becomes an empty list, so null signals only failure.
    res ?: emptyList()
}.getOrNull()
