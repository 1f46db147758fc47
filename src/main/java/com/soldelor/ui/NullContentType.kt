/*
 * Stateless singleton function that ignores its argument and returns null for any item.
 */
package com.soldelor.ui

import kotlin.jvm.functions.Function1

internal object NullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? =
        null
}
