/*
 * Callable wrapper that only runs the model's thumbnail queue.
 */
package com.soldelor.ui

/** 执行缩略图队列。 */
internal class ThumbQueueRunner(private val model: CameraViewModel) {
    suspend operator fun invoke() {
        model.runThumbQueue()
    }
}
