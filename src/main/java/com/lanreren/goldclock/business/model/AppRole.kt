/*
 * Maps stored role strings to roles; of returns null for null or unrecognized values.
 */
package com.lanreren.goldclock.business.model

enum class AppRole(val raw: String) {
    EMPLOYEE("employee"),
    OWNER("owner"),
    ;

    companion object {
        fun of(raw: String?): AppRole? = entries.firstOrNull { it.raw == raw }
    }
}
