package com.soldelor.ui

/** 取景降速期间（正在读取图库）显示的取景状态。 */
internal fun CameraViewModel.setLiveViewReadingLibraryStatus() {
    liveViewStatus = "取景降速：正在读取图库…"
}
