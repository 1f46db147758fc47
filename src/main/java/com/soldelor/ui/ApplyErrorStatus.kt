/*
 * Clears filterBusy and shows the throwable's message, falling back to its simple class name when
 * the message is null.
 */
package com.soldelor.ui

/**
 * Generic failure status.
 *
 * @param e The exception — surfaced via `message` or simple class name.
 */
internal class ApplyErrorStatus(
    private val model: CameraViewModel,
    private val e: Throwable,
) {
    operator fun invoke() {
        model.filterBusy = false
        model.statusText = "套用失败：${e.message ?: e.javaClass.simpleName}"
    }
}
