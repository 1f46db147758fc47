/*
 * Returns the content type for an index by calling contentType on items[index]; the index must lie
 * within items and must not be null.
 */
package com.soldelor.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int?, Any?> {
    override fun invoke(index: Int?): Any? = invoke(index as Int)
    fun invoke(index: Int): Any? =
        contentType(items[index])
}
