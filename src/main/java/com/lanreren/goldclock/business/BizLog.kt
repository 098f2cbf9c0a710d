package com.lanreren.goldclock.business

/** Project logging hook; currently a no-op. */
object BizLog {
    /**
     * Both hooks discard their input; callers may log freely without side effects.
     */
    fun log(message: String) { }
    fun error(context: String, error: Throwable) { }
}
