/*
 * Keeps the display name and language flag in memory; volatile fields make updates visible across
 * threads.
 */
package com.lanreren.goldclock.business

/**
 * Lightweight local identity.
 */
object LocalUser {
    const val maxNameLength = 30

    @Volatile var displayName: String = ""
    @Volatile var isEnglish: Boolean = false

    /**
     * Trims before truncating, so surrounding spaces don't use up the 30 characters.
     */
    fun cleanName(raw: String): String = raw.trim().take(maxNameLength)

    /** Update the identity. */
    fun update(name: String, english: Boolean) {
        displayName = name.trim()
        isEnglish = english
    }
}
