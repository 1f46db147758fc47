/*
 * Clears filterBusy and replaces statusText with a hint to connect or download first.
 */
package com.soldelor.ui

/** No preview of this photo can be had: end the filter's loading state and tell the user why. */
internal fun CameraViewModel.openFilterMissingPreview() {
    filterBusy = false
    statusText = "取不到这张的预览：先连上相机，或先下载它"
}
