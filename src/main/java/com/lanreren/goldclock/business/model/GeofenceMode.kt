/*
 * Geofence modes, each carrying an Int code that is serialized as-is.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

/** 0 = OFF, 1 = WARN, 2 = REQUIRED */
@Serializable(with = GeofenceModeSerializer::class)
enum class GeofenceMode(val raw: Int) {
    OFF(0), WARN(1), REQUIRED(2);

    companion object {
        /**
         * Unknown codes, such as 5 or -1, fall back to OFF.
         */
        fun of(raw: Int): GeofenceMode = entries.firstOrNull { it.raw == raw } ?: OFF
    }
}
