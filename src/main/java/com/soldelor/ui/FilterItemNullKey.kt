/*
 * Key selector that returns null for every item, so items get no explicit key.
 */
package com.soldelor.ui

private object FilterItemNullKey : (Any) -> Any? {

    override fun invoke(item: Any): Any? {
        return null
    }
}
