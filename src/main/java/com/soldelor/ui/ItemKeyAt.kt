/*
 * Turns a list index into a key by applying key to items[index]; an out-of-range index throws.
 */
package com.soldelor.ui

import kotlin.jvm.functions.Function1

private class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
