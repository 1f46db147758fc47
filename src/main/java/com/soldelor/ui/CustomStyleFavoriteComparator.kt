/*
 * Sorts CustomStyle values by favorite, descending, through swapped compareValues arguments.
 */
package com.soldelor.ui

class CustomStyleFavoriteComparator<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int = compareValues((o2 as CustomStyle).favorite, (o1 as CustomStyle).favorite)
}
