/*
 * Stateless singleton function that ignores its argument and returns null for any item.
 */
package com.soldelor.ui

internal object NullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? =
        null
}
