/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.lanreren.goldclock.ui.business

private object ChatItemNullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
