/*
 * Turns an item-based key function into an index-based one by applying it to items[index].
 */
package com.soldelor.ui

private class FilterItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<PhotoCard>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(
        items[index]
    )
}
