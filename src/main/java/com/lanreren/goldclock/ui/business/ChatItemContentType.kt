/*
 * Adapts a per-item content-type function into an index lookup over a fixed item list.
 */
package com.lanreren.goldclock.ui.business

private class ChatItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(idx: Int): Any? = contentType(items[idx])
}
