/*
 * Index-to-content-type adapter: contentType receives items[index], so an empty items list makes
 * every call throw an index exception.
 */
package com.soldelor.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private class ItemContentTypeLambda2(
    private val contentType: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int?, Any?> {
    override fun invoke(index: Int?): Any? = invoke(index as Int)
    fun invoke(index: Int): Any? =
        contentType(items[index])
}
