package com.lanreren.goldclock.clock

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lanreren.goldclock.MainActivity
import com.lanreren.goldclock.R
import com.lanreren.goldclock.business.LocalUser

/**
 * The app's notification channels and the clock's own notifications: goal reached and the
 * "forgot to end your shift?" reminder, scheduled with the alarm manager.
 */
object Notifier {
    /** Shift alerts: reminders, geofence exits, business pushes. */
    const val SHIFT_CHANNEL = "shift"
    const val GOALS_CHANNEL = "goals"
    /** The ongoing live-pay notification of [ShiftService]. */
    const val LIVE_CHANNEL = "live"

    private const val FORGETFULNESS_ID = 4101
    private const val ACTION_FORGETFULNESS = "com.lanreren.goldclock.FORGETFULNESS"

    fun ensureChannels(ctx: Context) {
        val hebrew = java.util.Locale.getDefault().language.let { it == "he" || it == "iw" }
        fun name(he: String, en: String) = if (hebrew) he else en
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannels(listOf(
            NotificationChannel(SHIFT_CHANNEL, name("משמרות", "Shifts"), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(GOALS_CHANNEL, name("יעדים", "Goals"), NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(LIVE_CHANNEL, name("משמרת פעילה", "Live shift"), NotificationManager.IMPORTANCE_LOW),
        ))
    }

    /** Notifications are enabled and, from Android 13 on, the permission is granted. */
    fun canPost(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    /** Opens the app; with [finishShift] the running shift is finished once the state is loaded. */
    internal fun openApp(ctx: Context, requestCode: Int, finishShift: Boolean = false): PendingIntent {
        val launch = Intent(ctx, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        if (finishShift) launch.putExtra("gc.finishShift", true)
        return PendingIntent.getActivity(ctx, requestCode, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun post(ctx: Context, id: Int, n: NotificationCompat.Builder) {
        if (!canPost(ctx)) return
        ensureChannels(ctx)
        try {
            NotificationManagerCompat.from(ctx).notify(id, n.build())
        } catch (_: SecurityException) { /* posting not permitted */ }
    }

    fun goalReached(ctx: Context, goalId: String, title: String, body: String) {
        post(ctx, goalId.hashCode(), NotificationCompat.Builder(ctx, GOALS_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx, goalId.hashCode())))
    }

    private fun forgetfulnessAlarm(ctx: Context, title: String?, body: String?): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, FORGETFULNESS_ID,
            Intent(ctx, ReminderReceiver::class.java).setAction(ACTION_FORGETFULNESS)
                .putExtra("title", title).putExtra("body", body),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Reminds the user [hours] from now that the shift is still running; replaces an earlier one. */
    fun scheduleForgetfulness(ctx: Context, hours: Double, title: String, body: String) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val at = System.currentTimeMillis() + (hours * 3_600_000).toLong()
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, forgetfulnessAlarm(ctx, title, body))
    }

    /** Drops the scheduled reminder and the reminder already shown. */
    fun cancelForgetfulness(ctx: Context) {
        ctx.getSystemService(AlarmManager::class.java)?.cancel(forgetfulnessAlarm(ctx, null, null))
        NotificationManagerCompat.from(ctx).cancel(FORGETFULNESS_ID)
    }

    /** Fires the forgetfulness alarm: posts the reminder, with a "finish shift" action. */
    class ReminderReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val body = intent.getStringExtra("body")
            val finish = if (LocalUser.isEnglish) "Finish shift" else "סיים משמרת"
            post(context, FORGETFULNESS_ID, NotificationCompat.Builder(context, SHIFT_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(openApp(context, FORGETFULNESS_ID))
                .addAction(0, finish, openApp(context, FORGETFULNESS_ID + 1, finishShift = true))
                .setPriority(NotificationCompat.PRIORITY_HIGH))
        }
    }
}
