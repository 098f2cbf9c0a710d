/*
 * Handles each incoming FCM message along two independent paths. A recognized business push is
 * synced asynchronously on GC.scope. Any message with a title or body is also shown as a local
 * notification unless the router silences it. Tapping that notification reopens MainActivity with
 * every data entry copied as a "push."-prefixed extra. handleTap strips the prefix to rebuild the
 * push and route it.
 */
package com.lanreren.goldclock.business.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lanreren.goldclock.MainActivity
import com.lanreren.goldclock.R
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.clock.Notifier
import kotlinx.coroutines.launch

/**
 * FCM receiver: registers new device tokens, routes business pushes via
 * [BusinessRouter]/[BusinessSyncCoordinator], and shows locally-built
 * push notifications.
 */
class GoldClockMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        SubscriptionService.register(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val push = BusinessPush.of(message.data)
        // The sync is launched before any notification check, so it still runs when nothing is
        // shown or posting is not allowed.
        if (push != null) GC.scope.launch { BusinessSyncCoordinator.handle(push) }

        // Title and body from the notification payload take precedence over the data fields of the
        // same name.
        val title = message.notification?.title ?: message.data["title"]
        val body = message.notification?.body ?: message.data["body"]
        if (title.isNullOrEmpty() && body.isNullOrEmpty()) return

        // Pushes the router silences get no local notification.
        if (push != null && BusinessRouter.shouldSilence(push)) return

        val ctx = this
        if (!Notifier.canPost(ctx)) return
        Notifier.ensureChannels(ctx)

        val openIntent = Intent(ctx, MainActivity::class.java)
            .setAction("com.lanreren.goldclock.OPEN_PUSH")
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The prefix lets handleTap separate push data from any other extras on the intent.
        message.data.forEach { (k, v) -> openIntent.putExtra("push.$k", v) }
        // PendingIntents with different request codes stay separate; with FLAG_UPDATE_CURRENT, a
        // matching one has its extras replaced by this intent's.
        val pi = PendingIntent.getActivity(
            ctx, message.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val note = NotificationCompat.Builder(ctx, "shift")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        try {
            // The ID depends only on businessID and kind, so a later push for the same business
            // and kind replaces the earlier notification, and all non-business pushes share one
            // ID.
            NotificationManagerCompat.from(ctx).notify(
                ("push" + (push?.businessID ?: "") + (push?.kind ?: "")).hashCode(), note,
            )
        } catch (_: SecurityException) { /* POST_NOTIFICATIONS not granted */ }
    }

    companion object {
        /** Route a notification tap. Returns true if a business push was
         *  recognized and handled. */
        fun handleTap(intent: Intent): Boolean {
            if (intent.action != "com.lanreren.goldclock.OPEN_PUSH") return false
            // If the intent has no extras at all, the tap is not handled.
            val data = intent.extras?.keySet()
                ?.filter { it.startsWith("push.") }
                ?.associate { it.removePrefix("push.") to (intent.getStringExtra(it) ?: "") }
                ?: return false
            val push = BusinessPush.of(data) ?: return false
            return BusinessRouter.handle(push)
        }
    }
}
