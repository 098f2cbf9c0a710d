package com.lanreren.goldclock.business

import android.app.Application

/** Application entry point — wires the app context used by SharedPreferences. */
class GoldClockApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must run before anything reads GC.prefs.
        GC.app = this
    }
}
