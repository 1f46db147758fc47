/*
 * Puts favorite styles first by comparing b's flag against a's.
 */
package com.soldelor.ui

/** 收藏的样式排在前面。 */
internal class FavoriteStyleComparator : Comparator<CustomStyle> {
    override fun compare(a: CustomStyle, b: CustomStyle): Int = compareValues(b.favorite, a.favorite)
}
