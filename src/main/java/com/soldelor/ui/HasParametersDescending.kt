package com.soldelor.ui

import com.soldelor.ui.CameraViewModel.Np3Preset

/** 有参数的预设排在前面。 */
internal val hasParametersFirst = compareByDescending<Np3Preset> { it.hasParameters }
