/*
 * Answers location questions for the shift clock: a one-off fix with a timeout and fallback, a
 * snapshot of whether the user is inside a business's work radius, and a single system geofence
 * that fires when they leave it. currentLocation feeds presence. startExitMonitoring registers the
 * region with a broadcast PendingIntent whose events reach ExitReceiver. That receiver posts a
 * reminder whose "still here" action goes to ActionReceiver and whose "finish shift" action opens
 * MainActivity. The monitored business ID lives in a StateFlow, while its display name is kept in
 * shared preferences, which is where the receiver reads it from.
 */
package com.lanreren.goldclock.business.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.lanreren.goldclock.MainActivity
import com.lanreren.goldclock.R
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.RecordNames
import com.lanreren.goldclock.clock.Notifier
import com.lanreren.goldclock.stubs.DeviceLocation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min

/**
 * Location services: on-demand presence plus optional work-region exit monitoring.
 * Uses GMS location + a geofence.
 *
 * No runtime permission is requested here — the app uses whatever location
 * permission the user already granted.
 */
object GeofenceService {

    // MARK: - Permission

    /** True if we already have *some* location permission (what the app uses). */
    val canUseLocation: Boolean
        get() = ContextCompat.checkSelfPermission(GC.app, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(GC.app, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** True only if *background* location has been granted (needed for exit alerts only). */
    val canUseInBackground: Boolean
        get() = ContextCompat.checkSelfPermission(GC.app, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * isDenied is true only when no permission is held now and the asked flag was set, so a user
     * who was never asked counts as not denied; callers that show the permission prompt must call
     * markAsked for this to work.
     */
    private const val askedKey = "gc.location.asked"
    fun isDenied(): Boolean = !canUseLocation && GC.prefs.getBoolean(askedKey, false)
    fun markAsked() = GC.prefs.edit().putBoolean(askedKey, true).apply()

    // MARK: - On-demand location

    /** Best-effort current location, bounded by a timeout. */
    @SuppressLint("MissingPermission")
    suspend fun currentLocation(timeoutMs: Long = 8000): Location? {
        if (!canUseLocation) return null
        // A position already held by DeviceLocation is returned at once and skips the
        // fused-provider query entirely.
        DeviceLocation.position?.let { return it }
        return try {
            // The elvis applies to the whole timeout block, so both an expired timeout and a
            // successful-but-null fix fall back to lastKnown.
            withTimeoutOrNull(timeoutMs) {
                // Bridges the GMS Task callbacks into the coroutine; the isActive checks stop a
                // late callback from resuming after the timeout has already cancelled it.
                suspendCancellableCoroutine { cont ->
                    val cts = CancellationTokenSource()
                    LocationServices.getFusedLocationProviderClient(GC.app)
                        .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cts.token)
                        .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
                        .addOnFailureListener { if (cont.isActive) cont.resume(null) }
                    // When the timeout cancels the coroutine, the token cancels the pending GMS
                    // request too.
                    cont.invokeOnCancellation { cts.cancel() }
                }
            } ?: lastKnown()
        } catch (e: Exception) {
            // Any exception thrown while setting up or awaiting the request yields null instead of
            // propagating to the caller.
            null
        }
    }

    /**
     * Accepts the cached fix only if it is under two minutes (120,000 ms) old: a fix taken 90 s
     * ago is returned, one taken 3 minutes ago becomes null.
     */
    @SuppressLint("MissingPermission")
    private suspend fun lastKnown(): Location? = try {
        suspendCancellableCoroutine { cont ->
            LocationServices.getFusedLocationProviderClient(GC.app).lastLocation
                .addOnSuccessListener { loc ->
                    val fresh = loc?.takeIf { System.currentTimeMillis() - it.time < 2 * 60_000 }
                    cont.resume(fresh)
                }
                .addOnFailureListener { cont.resume(null) }
        }
    } catch (e: Exception) { null }

    // MARK: - Presence snapshot

    sealed class Presence {
        /**
         * Inside and Outside carry the raw measured distance, not the accuracy-adjusted value used
         * to pick between them.
         */
        data class Inside(val distance: Double) : Presence()
        data class Outside(val distance: Double) : Presence()
        data class Unknown(val reason: Reason) : Presence()
        val distanceOrNull: Double?
            get() = when (this) {
                is Inside -> distance
                is Outside -> distance
                is Unknown -> null
            }
        enum class Reason { DENIED, RESTRICTED, UNAVAILABLE, TIMEOUT, NO_LOCATION_SET }
    }

    /**
     * Checks run in a fixed order: missing work location, then missing permission, then no fix, so
     * NO_LOCATION_SET wins even when permission is also missing.
     */
    suspend fun presence(business: Business, timeoutMs: Long = 8000): Presence {
        if (!business.hasWorkLocation) return Presence.Unknown(Presence.Reason.NO_LOCATION_SET)
        // Without permission, DENIED is reported only if the user was already asked; otherwise
        // UNAVAILABLE.
        if (!canUseLocation) return Presence.Unknown(if (isDenied()) Presence.Reason.DENIED else Presence.Reason.UNAVAILABLE)
        // Any missing fix is reported as TIMEOUT, whether the timeout expired or the provider
        // returned nothing.
        val loc = currentLocation(timeoutMs) ?: return Presence.Unknown(Presence.Reason.TIMEOUT)
        val out = FloatArray(1)
        // distanceBetween writes the distance in meters into out[0].
        Location.distanceBetween(loc.latitude, loc.longitude, business.latitude, business.longitude, out)
        val distance = out[0].toDouble()
        // The fix's accuracy is subtracted, capped at 50 m. Example: distance 180, accuracy 80
        // gives credit 50 and effective 130, so a 150 m radius yields Inside(180); with accuracy
        // 20 the effective 160 yields Outside.
        val accuracyCredit = min(loc.accuracy.toDouble(), 50.0)
        val effective = max(0.0, distance - accuracyCredit)
        return if (effective <= business.geofenceRadius) Presence.Inside(distance) else Presence.Outside(distance)
    }

    // MARK: - Work-region exit monitoring

    private const val regionID = "gc.workRegion"

    /** Which business the active work-region monitor belongs to, or null when none. */
    private val _monitoredBusinessID = MutableStateFlow<String?>(null)
    /**
     * Null before any registration has succeeded and after stopExitMonitoring.
     */
    val monitoredBusinessID: StateFlow<String?> = _monitoredBusinessID.asStateFlow()

    /** Sent by the "still here" / "finish shift" notification actions. */
    const val stillHereAction = "com.lanreren.goldclock.geofence.STILL_HERE"
    /**
     * Set on the MainActivity intent together with the boolean extra gc.finishShift.
     */
    const val finishShiftAction = "com.lanreren.goldclock.geofence.FINISH_SHIFT"

    /**
     * A fixed request code and action yield the same PendingIntent on every call. It is mutable so
     * the geofencing service can attach the event extras that GeofencingEvent.fromIntent reads.
     */
    private fun pendingIntent(): PendingIntent = PendingIntent.getBroadcast(
        GC.app, 0,
        Intent(GC.app, ExitReceiver::class.java).setAction("com.lanreren.goldclock.GEOFENCE"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )

    /** Start (or replace) the work-region monitor. No-op if disabled or denied. */
    @SuppressLint("MissingPermission")
    fun startExitMonitoring(business: Business) {
        // Three gates must all pass: a stored work location, the business's own exit-alert flag,
        // and the per-business preference, which defaults off.
        if (!business.hasWorkLocation || !business.geofenceExitAlerts || !exitAlertsEnabled(business.id)) return
        if (!canUseLocation) return
        // Stopping first clears the previous ID and any pending reminder, so only one work region
        // is monitored at a time.
        stopExitMonitoring()
        // The radius is floored at 100 m, so a 60 m business radius is monitored as 100 m. The
        // region expires after 24 hours (86,400,000 ms), after which the system drops it.
        val region = Geofence.Builder()
            .setRequestId(regionID)
            .setCircularRegion(business.latitude, business.longitude, max(100.0, business.geofenceRadius).toFloat())
            .setExpirationDuration(24L * 60 * 60 * 1000)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()
        val request = GeofencingRequest.Builder()
            .addGeofence(region)
            // No initial trigger: only an actual departure is reported.
            .setInitialTrigger(0)
            .build()
        // addGeofences can throw synchronously. No failure listener is attached, so a failed
        // registration leaves the ID null as set by the stop call above.
        try {
            LocationServices.getGeofencingClient(GC.app).addGeofences(request, pendingIntent())
                .addOnSuccessListener {
                    // The business is recorded only once the registration succeeds.
                    _monitoredBusinessID.value = business.id
                    // The receiver reads this name from preferences to fill the reminder text.
                    GC.prefs.edit().putString("$prefix.monitoredName", business.name).apply()
                }
        } catch (_: Exception) { /* registration can fail */ }
    }

    /**
     * Removal is requested by the fixed region ID, and local state is cleared whether or not the
     * removal call throws.
     */
    fun stopExitMonitoring() {
        try {
            LocationServices.getGeofencingClient(GC.app).removeGeofences(listOf(regionID))
        } catch (_: Exception) {}
        _monitoredBusinessID.value = null
        NotificationManagerCompat.from(GC.app).cancel(exitNotificationID)
    }

    private const val exitAlertsKey = "gc.exitAlerts"
    /** Exit alerts are enabled only once explicitly turned on (defaults off). */
    fun exitAlertsEnabled(businessID: String): Boolean =
        GC.prefs.getBoolean("$exitAlertsKey.${RecordNames.uuidPart(businessID)}", false)
    /**
     * The getter and setter build the same key from uuidPart of the ID, so both must change
     * together.
     */
    fun setExitAlertsEnabled(on: Boolean, businessID: String) =
        GC.prefs.edit().putBoolean("$exitAlertsKey.${RecordNames.uuidPart(businessID)}", on).apply()

    // MARK: - Exit receiver

    /** Receives geofence departure events and posts an actionable reminder. */
    class ExitReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Returns early when the intent carries no geofencing event.
            val event = GeofencingEvent.fromIntent(intent) ?: return
            // Errors and any transition other than an exit are ignored.
            if (event.hasError() || event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) return
            if (!Notifier.canPost(context)) return

            val english = LocalUser.isEnglish
            // With no saved name the place is empty, and the text is still posted.
            val place = GC.prefs.getString("$prefix.monitoredName", null).orEmpty()

            // Distinct request codes (1 here, 2 for the activity) keep the two action intents from
            // replacing each other.
            fun actionPI(code: Int, action: String, flags: Int) = PendingIntent.getBroadcast(
                context, code, Intent(context, ActionReceiver::class.java).setAction(action), flags
            )
            val stillHere = NotificationCompat.Action.Builder(
                0, if (english) "Yes, still here" else "כן, עדיין כאן",
                actionPI(1, stillHereAction, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            ).build()
            // SINGLE_TOP lets an existing MainActivity at the top of its task receive the
            // finish-shift intent instead of starting a new instance.
            val finish = NotificationCompat.Action.Builder(
                0, if (english) "Finish shift" else "סיים משמרת",
                PendingIntent.getActivity(
                    context, 2,
                    Intent(context, MainActivity::class.java).setAction(finishShiftAction)
                        .putExtra("gc.finishShift", true)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            ).build()

            val name = if (english) "Still at work?" else "עדיין בעבודה?"
            val body = if (english) "It looks like you left $place. Your shift clock is still running."
                else "נראה שיצאת מ$place. שעון המשמרת עדיין רץ."

            // The "shift" channel must exist before posting on systems that use notification
            // channels.
            Notifier.ensureChannels(context)
            val notification = NotificationCompat.Builder(context, "shift")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(name)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .addAction(stillHere)
                .addAction(finish)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            // notify throws SecurityException when the notification permission is not granted; the
            // reminder is then dropped.
            try {
                NotificationManagerCompat.from(context).notify(exitNotificationID, notification)
            } catch (_: SecurityException) { /* notification permission missing */ }
        }
    }

    /** Handles the "still here" action — dismisses the reminder. */
    class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Cancels the reminder whatever action the intent carries.
            NotificationManagerCompat.from(context).cancel(exitNotificationID)
        }
    }

    /**
     * One ID shared by posting, stopExitMonitoring and ActionReceiver, so each call cancels the
     * same reminder.
     */
    private const val exitNotificationID = 7301
    private const val prefix = "gc.geofence"

    // MARK: - Formatting

    /** Formats a distance in meters with an English or Hebrew unit. */
    fun distanceString(meters: Double, isEnglish: Boolean): String {
        // The branch tests the unrounded value, so 999.6 becomes "1000 m" rather than kilometers.
        return if (meters < 1000) {
            val m = Math.round(meters)
            if (isEnglish) "$m m" else "$m מ׳"
        } else {
            // Rounds to tenths of a kilometer: 1234 gives round(12.34) = 12, so 1.2; 1250 gives
            // round(12.5) = 13, so 1.3.
            val km = Math.round(meters / 100) / 10.0
            // Locale.US keeps the decimal separator a dot whatever the device locale.
            if (isEnglish) "%.1f km".format(Locale.US, km) else "%.1f ק״מ".format(Locale.US, km)
        }
    }
}
