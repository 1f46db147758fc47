/*
 * Shows a live-view error, using the exception's class name when it has no message.
 */
package com.soldelor.ui

internal suspend inline fun liveViewErrorStatus(model: CameraViewModel, t: Throwable) {
    model.liveViewStatus = "取景失败：${t.message ?: t.javaClass.simpleName}"
}
