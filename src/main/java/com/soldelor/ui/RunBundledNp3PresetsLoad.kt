/*
 * Suspending wrapper that hands off straight to the internal bundled preset loader.
 */
package com.soldelor.ui

internal suspend fun CameraViewModel.runBundledNp3PresetsLoad() {
    loadBundledNp3PresetsInternal()
}
