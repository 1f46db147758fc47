/*
 * Returns the content type for an index by calling contentType on items[index]; the index must lie
 * within items.
 */
package com.soldelor.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
