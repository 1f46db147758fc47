/*
 * Index-to-key adapter: boxes are unwrapped to Int, then key is applied to the element at that
 * position, e.g. index 2 gives key(items[2]).
 */
package com.soldelor.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private class ItemKeyLambda2(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int?, Any?> {
    override fun invoke(index: Int?): Any? = invoke(index as Int)
    fun invoke(index: Int): Any? =
        key(items[index])
}
