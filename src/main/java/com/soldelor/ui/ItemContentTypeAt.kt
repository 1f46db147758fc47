/*
 * Returns the content type for an index by calling contentType on items[index]; the index must lie
 * within items.
 */
package com.soldelor.ui

import kotlin.jvm.functions.Function1

private class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
