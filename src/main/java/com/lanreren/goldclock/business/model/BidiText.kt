package com.lanreren.goldclock.business.model

/**
 * Renders text as left-to-right inside an RTL sentence.
 *
 * [ltr] wraps the string in U+2066 (LRI) … U+2069 (PDI), the explicit
 * bidirectional isolates.
 *
 * [strip] removes those isolate characters again.
 */
object BidiText {
    /**
     * The strings are wrapped again on every call, so applying ltr twice nests two isolate pairs.
     */
    fun ltr(s: String): String = "\u2066$s\u2069"

    /**
     * This removes every LRI and PDI in the string, including any that were there before ltr added
     * its own.
     */
    fun strip(s: String): String = s.replace("\u2066", "").replace("\u2069", "")
}
