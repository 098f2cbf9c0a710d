package com.lanreren.goldclock.data

import com.lanreren.goldclock.pay.OvertimeTiers
import kotlinx.serialization.Serializable

/**
 * All user preferences live here in ONE serializable object.
 */
@Serializable
data class Settings(
    val language: String = "he",          // "he" or "en"
    val currencyCode: String = "ILS",     // "ILS" or "USD"
    val wage: Double = 0.0,               // the wage
    val goal: Double = 0.0,               // the goal amount
    val overtimeEnabled: Boolean = false,
    val overtime1Hours: Double = 8.0,
    val overtime1Rate: Double = 1.25,
    val overtime2Hours: Double = 10.0,
    val overtime2Rate: Double = 1.5,
    val forgetfulnessEnabled: Boolean = false,
    val forgetfulnessHours: Double = 12.0,
    val liveActivityEnabled: Boolean = true,
    val onboarded: Boolean = false,
    val userName: String = "",           // the name the user picked
    val gender: String = "male",
    val notes: String = "",              // free-form notes
    val millionaireAlertCount: Int = 0,  // how many times the millionaire alert was already shown
    val tutorialSeen: Boolean = false,   // has the intro tour been done
    val welcomeSeenVersion: String = "", // which version's welcome the user already saw (empty = none yet)
    val designPickedAtStart: Boolean = false, // the first-run design choice has run
    val designDemoOffered: Boolean = false,   // the one-time design demo has been offered
    val taxAlertShown: Boolean = false,       // the tax alert has been shown
    val tasksHintSeen: Boolean = false,       // the tasks hint has been shown
    val role: String = "",                    // how THIS user works — a preset key or custom text. Empty = not set yet
    val themeKey: String = "onyx",            // selected color palette
    val styleKey: String = "bento",           // selected screen style
    val glassLevel: Double = 0.0,             // "liquid glass" transparency over the background — 0 is solid
    val wallpaperDim: Double = 0.0            // extra darkening over the wallpaper backdrop — 0 is none
) {
    // A little "computed extra" — not saved, just easy to ask.
    val overtime: OvertimeTiers
        get() = OvertimeTiers(overtimeEnabled, overtime1Hours, overtime1Rate, overtime2Hours, overtime2Rate)
    // Any code other than "USD" gets the shekel sign, so an unknown or empty currencyCode still
    // shows "₪" rather than failing. Adding a third currency means changing this check too.
    val symbol: String get() = if (currencyCode == "USD") "$" else "₪"
    // Only the exact string "en" counts as English; anything else, including an empty or
    // unexpected value, falls back to the Hebrew side, matching the "he" default. Like symbol,
    // this is worked out on every read and never serialized, so it can't drift from language.
    val isEnglish: Boolean get() = language == "en"
    // 0 means glass is off
    val glassOn: Boolean get() = glassLevel > 0.0
}
