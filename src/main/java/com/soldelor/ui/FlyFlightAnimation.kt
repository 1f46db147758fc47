/*
 * Drives one flight's progress to 1, over 560 ms toward a card or 900 ms otherwise, then takes
 * that flight out of the shared list.
 */
package com.soldelor.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class FlyFlightAnimation(
    private val progress: Animatable<Float, AnimationVector1D>,
    private val toCard: Boolean,
    private val flights: SnapshotStateList<FlyFlight>,
    private val flight: FlyFlight
) {
    suspend fun animate() {
        progress.animateTo(
            1f,
            animationSpec = tween(if (toCard) 560 else 900)
        )
        // Reached only after animateTo returns, so the flight stays in the list for the whole
        // animation.
        flights.remove(flight)
    }
}
