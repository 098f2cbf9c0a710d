// STAND-IN for ML Kit's code scanner (play-services-code-scanner): the device's QR scanner, which
// needs a camera and Play services, is a device feature and is not rebuilt here. It has only what
// the join screen calls, and hands back the payload of the code "in front of the camera": whatever
// was last put in [GmsBarcodeScanning.inView] (on a device, a scan). With nothing in view the scan
// fails, as a scanner with no code does.
package com.google.mlkit.vision.codescanner

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource

object GmsBarcodeScanning {
    /** The QR payload the camera sees, or null when no code is in view. */
    @Volatile var inView: String? = null

    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()
}

class GmsBarcodeScannerOptions {
    class Builder {
        fun setBarcodeFormats(format: Int) = this
        fun build() = GmsBarcodeScannerOptions()
    }
}

class GmsBarcodeScanner {
    /** A done task: the QR code in view, or a failure when there is none. */
    fun startScan(): Task<Barcode> = GmsBarcodeScanning.inView?.let { Tasks.forResult(Barcode(QrInView(it))) }
        ?: Tasks.forException(IllegalStateException("No code in view"))
}

/** The code in view as the real [Barcode] reads it: a QR code whose raw and shown value is [payload]. */
private class QrInView(val payload: String) : BarcodeSource {
    override fun getFormat() = Barcode.FORMAT_QR_CODE
    override fun getValueType() = Barcode.TYPE_UNKNOWN
    override fun getRawValue() = payload
    override fun getDisplayValue() = payload
    override fun getRawBytes(): ByteArray? = null
    override fun getBoundingBox(): Rect? = null
    override fun getCornerPoints(): Array<Point>? = null
    override fun getCalendarEvent(): Barcode.CalendarEvent? = null
    override fun getContactInfo(): Barcode.ContactInfo? = null
    override fun getDriverLicense(): Barcode.DriverLicense? = null
    override fun getEmail(): Barcode.Email? = null
    override fun getGeoPoint(): Barcode.GeoPoint? = null
    override fun getPhone(): Barcode.Phone? = null
    override fun getSms(): Barcode.Sms? = null
    override fun getUrl(): Barcode.UrlBookmark? = null
    override fun getWifi(): Barcode.WiFi? = null
}
