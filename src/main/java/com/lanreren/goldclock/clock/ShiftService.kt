package com.lanreren.goldclock.clock

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lanreren.goldclock.R
import com.lanreren.goldclock.pay.formatMoney

/**
 * The lock-screen live counter: an ongoing notification with the shift's pay so far, kept in the
 * foreground while a shift runs or is paused. [show] posts or updates it, [stop] removes it.
 */
class ShiftService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = current ?: run { stopSelf(); return START_NOT_STICKY }
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(NOTIFICATION_ID, n)
        return START_NOT_STICKY
    }

    companion object {
        const val NOTIFICATION_ID = 4100
        /** The notification on show; null while no shift is shown. */
        @Volatile private var current: Notification? = null

        fun show(ctx: Context, state: ClockState) {
            if (state.phase == Phase.IDLE || !Notifier.canPost(ctx)) return
            Notifier.ensureChannels(ctx)
            val running = state.phase == Phase.RUNNING
            val n = NotificationCompat.Builder(ctx, Notifier.LIVE_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(formatMoney(state.sessionEarnings, state.symbol, 2))
                .setContentText(
                    if (running) state.s("משמרת פעילה", "Shift running")
                    else state.s("המשמרת בהפסקה", "Shift paused")
                )
                // The chronometer counts the shift's time on its own between updates.
                .setWhen(System.currentTimeMillis() - (state.elapsed * 1000).toLong())
                .setUsesChronometer(running)
                .setShowWhen(running)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(Notifier.openApp(ctx, NOTIFICATION_ID))
                .build()
            val starting = current == null
            current = n
            // A start from the background may be refused; the notification is still posted.
            if (starting) runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, ShiftService::class.java)) }
            try {
                NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, n)
            } catch (_: SecurityException) { /* posting not permitted */ }
        }

        fun stop(ctx: Context) {
            current = null
            ctx.stopService(Intent(ctx, ShiftService::class.java))
            NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
        }
    }
}
