/*
 * Turns a per-item key function into an index lookup, reading items[idx] on every call.
 */
package com.lanreren.goldclock.ui.business

private class ChatItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(idx: Int): Any? = key(items[idx])
}
