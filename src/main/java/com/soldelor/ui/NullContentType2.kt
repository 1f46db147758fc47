/*
 * Singleton function that returns null whatever item it receives, including a null one.
 */
package com.soldelor.ui

import kotlin.jvm.functions.Function1

internal object NullContentType2 : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? =
        null
}
