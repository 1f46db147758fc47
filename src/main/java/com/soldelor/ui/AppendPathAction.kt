/*
 * Appends dir to the path by assigning a new list, e.g. [a] becomes [a, dir], which the state then
 * reports as changed.
 */
package com.soldelor.ui

import androidx.compose.runtime.MutableState

internal class AppendPathAction(
    private val dir: String,
    private val pathState: MutableState<List<String>>,
) : Function0<Unit> {
    override fun invoke() {
        pathState.value = pathState.value + dir
    }
}
