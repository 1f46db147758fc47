/*
 * Turns a list index into a key by applying key to items[index]; an out-of-range index throws, and
 * a null index fails the Int cast.
 */
package com.soldelor.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private class ItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int?, Any?> {
    override fun invoke(index: Int?): Any? = invoke(index as Int)
    fun invoke(index: Int): Any? =
        key(items[index])
}
