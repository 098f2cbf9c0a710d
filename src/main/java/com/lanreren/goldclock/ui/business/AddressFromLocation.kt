/*
 * Builds a short place label from a device location, choosing the geocoder language from the en
 * flag.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context
import android.location.Geocoder
import android.location.Location

import java.util.Locale

// Reverse-geocodes the location into "street number, city"; null when nothing is found or lookup fails.
internal fun addressFromLocation(context: Context, en: Boolean, location: Location): String? =
    runCatching {
        val geocoder = Geocoder(context, if (en) Locale.US else Locale("he"))
        // The synchronous list-returning lookup is deprecated but still used here.
        @Suppress("DEPRECATION")
        val address = geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        if (address == null) null else {
            // The house number is kept only alongside a street name, giving "Main 5".
            val street = address.thoroughfare?.let { listOfNotNull(it, address.subThoroughfare).joinToString(" ") }
            val city = address.locality
            // When neither street nor city is known, the joined text is empty and becomes null.
            listOfNotNull(street, city).joinToString(", ").ifEmpty { null }
        }
    }.getOrNull()
