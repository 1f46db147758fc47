/*
 * Fetches update information from the given URL through AppUpdater and returns its result
 * unchanged.
 */
package com.soldelor.ui

import com.soldelor.transfer.AppUpdater

internal fun CameraViewModel.fetchUpdateInfo(url: String): AppUpdater.Info =
    AppUpdater.fetch(url)
