/*
 * Sets status text saying the camera is not on this network and the search continues.
 */
package com.soldelor.ui

internal suspend fun CameraViewModel.showCameraNotFoundStatus() {
    statusText = "相机不在当前网络里，正在重新查找…（若找不到，请让相机连入本热点/同一Wi-Fi）"
}
