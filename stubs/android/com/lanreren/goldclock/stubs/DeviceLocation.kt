package com.lanreren.goldclock.stubs

import android.location.Location

/**
 * STAND-IN for the device's own position fix. On a phone the fused location provider of Google
 * Play services answers; there is no such device here, so a caller sets the position this returns
 * (null: no fix, and the real provider is asked). Not a location service.
 */
object DeviceLocation {
    @Volatile var position: Location? = null

    /** A fix at [latitude], [longitude] with [accuracy] metres. */
    fun set(latitude: Double, longitude: Double, accuracy: Float = 10f) {
        position = Location("stand-in").apply {
            this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy
            time = System.currentTimeMillis()
        }
    }
}
