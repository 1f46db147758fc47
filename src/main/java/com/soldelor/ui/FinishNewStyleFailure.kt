/*
 * Clears the style-busy flag, then notes the error message or the exception class name.
 */
package com.soldelor.ui

internal suspend fun CameraViewModel.finishNewStyleFailure(t: Throwable) {
    styleBusy = false
    styleNote = "生成失败：" + (t.message ?: t.javaClass.simpleName)
}
