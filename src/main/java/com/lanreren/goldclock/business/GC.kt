package com.lanreren.goldclock.business

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Core app singletons. */
object GC {
    /**
     * Touching this before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var app: Context                          // set in GoldClockApp.onCreate
    /**
     * Reads the "gc" file on each access; throws if app is not yet initialized.
     */
    val prefs: SharedPreferences get() = app.getSharedPreferences("gc", Context.MODE_PRIVATE)
    /** App-wide scope for fire-and-forget async work. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
}
