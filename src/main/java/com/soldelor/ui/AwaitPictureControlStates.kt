/*
 * Suspends until the slot read finishes, returning its slots or rethrowing its failure.
 */
package com.soldelor.ui

import com.soldelor.ptp.PictureControlSlotRead
import kotlinx.coroutines.Deferred

internal suspend fun awaitPictureControlStates(
    readTask: Deferred<List<PictureControlSlotRead>>,
): List<PictureControlSlotRead> {
    return readTask.await()
}
