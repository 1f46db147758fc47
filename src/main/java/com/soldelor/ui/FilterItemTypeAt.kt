/*
 * Turns an item-based content-type function into an index-based one by applying it to
 * items[index].
 */
package com.soldelor.ui

private class FilterItemTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<PhotoCard>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(
        items[index]
    )
}
