package com.soldelor.ui

internal suspend fun CameraViewModel.runExposureSettingsProbe() {
    // Runs the exposure settings probe immediately through probeExposureSettingsNow.
    probeExposureSettingsNow()
}
