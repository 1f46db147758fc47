/*
 * Runs the camera auto-transfer cycle: one baseline call on the IO dispatcher, then a poll every 5
 * seconds until the coroutine is cancelled. Progress and errors reach the user only through the
 * model's status text and summary.
 */
package com.soldelor.ui

import com.soldelor.ptp.TransferEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The auto-transfer polling loop for [CameraViewModel]. It records a baseline of the objects
 * already on the camera, then every 5 seconds pulls any newly shot photos.
 */
suspend fun CoroutineScope.autoTransferLoop(model: CameraViewModel, engine: TransferEngine) {
    try {
        val baseline = withContext(Dispatchers.IO) { markBaseline(engine) }
        model.statusText = "已开启：基准 $baseline 个对象，之后新拍的照片会自动传回"
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        // A failed baseline switches auto-transfer off on the model and returns before any polling
        // starts.
        model.autoTransferOn = false
        model.statusText = "开启失败：" + (t.message ?: t.javaClass.simpleName)
        return
    }
    while (isActive) {
        // Waiting first puts the first fetch 5 s after the baseline, and delay throws on
        // cancellation, which ends the loop.
        delay(5_000)
        try {
            val n = withContext(Dispatchers.IO) { model.newPhotoPoll.withLock { collectNewPhotos(engine, model) } }
            if (n > 0) {
                model.summary = engine.summary()
                model.statusText = "自动传回 $n 张新照片"
            } else {
                model.statusText = "已开启：等待新照片…（已记录 ${engine.seenCount} 个对象）"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            val m = t.message ?: t.javaClass.simpleName
            model.statusText = "自动传输暂时中断：$m"
        }
    }
}
