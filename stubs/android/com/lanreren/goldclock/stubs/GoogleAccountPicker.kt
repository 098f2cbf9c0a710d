package com.lanreren.goldclock.stubs

import java.util.Base64

/**
 * STAND-IN for Google's account picker (Credential Manager / Google Identity), which can't be had
 * here. It picks no real account: it hands back an ID token for one fixed test account, which the
 * server stand-in's id-token grant (stubs/server) accepts. Not a security boundary.
 */
object GoogleAccountPicker {
    const val testEmail = "google.tester@goldclock.test"

    /** The ID token of the chosen account, or null when the person backs out (never, here). */
    fun pickIdToken(): String? {
        val payload = """{"iss":"google-stand-in","email":"$testEmail","name":"Google Tester"}"""
        return "stand-in." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray())
    }
}
