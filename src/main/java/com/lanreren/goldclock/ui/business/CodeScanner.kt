// STAND-IN: the device's QR code scanner (Google's ML Kit code scanner, which needs a camera and
// Play services) is a device feature and is not rebuilt here. This plain stand-in hands the join
// screen the payload of the code "in front of the camera": whatever was last put in [inView]
// (on a device, a scan). With nothing in view the scan fails, as a scanner with no code does.
package com.lanreren.goldclock.ui.business

/** Stand-in for the ML Kit code scanner client, with the same success/failure listener shape. */
object CodeScanner {
    /** The QR payload the camera sees, or null when no code is in view. */
    @Volatile var inView: String? = null

    class Scan internal constructor(private val raw: String?) {
        fun addOnSuccessListener(listener: (String?) -> Unit): Scan = apply { if (raw != null) listener(raw) }
        fun addOnFailureListener(listener: (Exception) -> Unit): Scan =
            apply { if (raw == null) listener(IllegalStateException("No code in view")) }
    }

    fun startScan(): Scan = Scan(inView)
}
