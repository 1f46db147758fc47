/*
 * Sorts photo cards by handle; passing o2 first to compareValues reverses the natural order.
 */
package com.soldelor.ui

/** 按句柄从大到小排列 */
internal class PhotoHandleDescending : Comparator<PhotoCard> {
    override fun compare(o1: PhotoCard, o2: PhotoCard): Int =
        compareValues(o2.handle, o1.handle)
}
