/*
 * Sorts CustomStyle values by favorite, descending, through swapped compareValues arguments.
 */
package com.soldelor.ui

internal class CustomStyleFavoriteComparator : Comparator<CustomStyle> {
    override fun compare(o1: CustomStyle, o2: CustomStyle): Int = compareValues(o2.favorite, o1.favorite)
}
