package com.soldelor.ui

/** 正常取景时显示的取景状态。 */
internal fun CameraViewModel.setLiveViewInProgressStatus() {
    liveViewStatus = "取景中…"
}
