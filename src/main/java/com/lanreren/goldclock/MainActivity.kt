package com.lanreren.goldclock

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.GoldClockMessagingService
import com.lanreren.goldclock.business.service.ShiftReminderService
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.clock.Notifier
import com.lanreren.goldclock.premium.PremiumStore
import com.lanreren.goldclock.ui.Wallpaper

class MainActivity : ComponentActivity() {
    // Set when an incoming intent asks to finish the shift
    private val finishRequested = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Make sure the notification channels exist
        Notifier.ensureChannels(applicationContext)
        // Start the wallpaper and the premium store
        Wallpaper.start(applicationContext)
        PremiumStore.start(applicationContext)
        // Handle the launch intent (finish-shift request, notification taps, deep links)
        consume(intent)
        // Runs after consume, so the first composition already sees a finish request from the
        // launch intent.
        setContent { App(finishRequested = finishRequested) }
    }

    // Intents delivered while the activity is already running
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consume(intent)
    }

    private fun consume(i: Intent?) {
        // Does the intent want the shift closed?
        if (i?.getBooleanExtra("gc.finishShift", false) == true) {
            finishRequested.value = true
            // Removed so that consuming the same intent again does not request finishing a second
            // time.
            i.removeExtra("gc.finishShift")
        }
        // Short-circuits: an intent claimed by either tap handler is never checked as an auth
        // callback or business link.
        if (i != null && (ShiftReminderService.handleTap(i) || GoldClockMessagingService.handleTap(i))) return
        // Auth callbacks have priority over business links
        if (i?.data != null && AuthService.handle(i)) return
        // Only data URIs left unclaimed by the tap handlers and AuthService reach here.
        i?.data?.let { BusinessRouter.handle(it) }
    }
}
