/*
 * Sorts filter kinds so that kinds named in the view model's favorites come first.
 */
package com.soldelor.ui

internal class FavoriteKindComparator(
    private val vm: CameraViewModel
) : Comparator<FilterKind> {
    /**
     * Comparing b's flag before a's puts true ahead of false.
     */
    override fun compare(a: FilterKind, b: FilterKind): Int = compareValues(
        vm.favoriteKindNames.contains(b.name),
        vm.favoriteKindNames.contains(a.name)
    )
}
