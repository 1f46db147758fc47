/*
 * Runs one live-view session on a camera client. It checks that the connection is usable and tries
 * to start live view the normal way. If the camera refuses, it retries after switching application
 * and control modes. It then pulls frames in a loop until the scope is cancelled, liveViewOn turns
 * false or frames stop arriving. Each decoded frame may be rotated, is counted in a one-second
 * frame-rate window and is passed to the UI on the main dispatcher. Two flags record which modes
 * were changed so the inner finally can undo them, and the outer finally then reports the stop to
 * the UI.
 */
package com.soldelor.ui

import android.os.SystemClock
import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.ranges.coerceAtLeast

/**
 * 实时取景：启动取景、循环取帧，结束时还原相机状态。
 */
internal suspend fun CameraViewModel.startLiveViewStream(c: PtpCameraClient, scope: CoroutineScope) {
        // 是否走过回退路径（切应用/控制模式）
        var fallbackUsed = false
        // SetControlMode(1) 返回 0x2001（OK）时，结束时需还原控制模式
        var restoreControlMode = false
        try {
            try {
                // Because of short-circuiting, ensureUsable runs only when the client reports
                // itself unusable. A failure is caught by the Throwable handler, so the UI gets an
                // error callback and then the stop callback.
                if (!c.isUsable() && !ensureUsable(c)) throw IllegalStateException("相机连接不可用")
                probeExposureSettingsNow()

                // A failed size change is only logged, and live view still starts at the default
                // size.
                val sizeSet = c.setLiveViewImageSize(3)
                log("取景准备：普通路径，LiveViewImageSize(0xD1AC)=3 " + (if (sizeSet) "成功" else "失败（继续用默认尺寸）"))
                var started = c.startLiveView()
                if (!started) {
                    // 普通路径被拒：切应用模式 + 控制模式后重试
                    log("实时取景：普通路径 0x9201 被拒，切应用/控制模式后重试")
                    val appModeSet = c.setApplicationMode(1)
                    val vendorRc = c.changeApplicationModeVendor(1)
                    log("取景准备：ApplicationMode(0xD1F0)=1 " + (if (appModeSet) "成功" else "失败") +
                        "；ChangeApplicationMode(1) 返回 0x%04X".format(vendorRc))
                    val controlRc = c.setControlMode(1)
                    log("取景准备：SetControlMode(1) 返回 0x%04X".format(controlRc))
                    fallbackUsed = true
                    // Control mode is marked for restoring only on an OK reply, so a refused
                    // switch is not undone at the end.
                    restoreControlMode = controlRc == Ptp.Response.OK
                    val retrySizeSet = c.setLiveViewImageSize(3)
                    log("取景准备：回退后 LiveViewImageSize(0xD1AC)=3 " + (if (retrySizeSet) "成功" else "失败（继续用默认尺寸）"))
                    started = c.startLiveView()
                    // This last attempt happens only when the vendor mode change itself succeeded.
                    // Each revert is wrapped separately so that one failure does not stop the
                    // calls after it.
                    if (!started && vendorRc == Ptp.Response.OK) {
                        // 切应用模式成功但仍被拒：还原应用模式后再试一次
                        log("实时取景：切应用模式后 0x9201 被拒，还原后重试")
                        runCatching { c.changeApplicationModeVendor(0) }
                        runCatching { c.setApplicationMode(0) }
                        runCatching { c.setControlMode(1) }
                        started = c.startLiveView()
                    }
                }
                if (started) {
                    withContext(Dispatchers.Main) { onLiveViewStarted() }
                    log("实时取景已开始")
                    runCatching { log("取景 AF 预检：${ensureTapAfReady(c)}") }
                    var gateLogged = false
                    var frameMiss = 0
                    // The loop also ends through the break below after too many missed frames.
                    while (scope.isActive && liveViewOn) {
                        // 后台读取图库时降速取帧。
                        if (libraryRefreshRunning.get()) {
                            // gateLogged makes the throttle start and end callbacks fire once per
                            // library refresh instead of on every frame.
                            if (!gateLogged) {
                                withContext(Dispatchers.Main) { onLiveViewThrottled() }
                                gateLogged = true
                                log("实时取景：图库读取中，取帧降速到每 ${LIVE_VIEW_THROTTLE_MS}ms 一帧")
                            }
                            delay(LIVE_VIEW_THROTTLE_MS)
                        } else if (gateLogged) {
                            withContext(Dispatchers.Main) { onLiveViewThrottleEnded() }
                            log("实时取景：图库读取结束，恢复正常取帧")
                            gateLogged = false
                        }
                        val jpeg = c.grabLiveViewFrame()
                        if (jpeg == null) {
                            // Any frame resets the counter. Twenty-one nulls in a row, each
                            // followed by a 300 ms wait, is about 6 s.
                            if (++frameMiss > 20) {
                                // 连续约 6s 取不到帧：跳出循环，收尾交给 finally。
                                withContext(Dispatchers.Main) { onLiveViewStreamLost() }
                                break
                            }
                            delay(300); continue
                        }
                        frameMiss = 0
                        // A frame that fails to decode is skipped and does not count as a miss.
                        val bmp = decodeLiveViewFrame(jpeg)?.let {
                            if (liveViewRotation % 360 != 0) rotateBitmap(it, liveViewRotation) else it
                        }
                        if (bmp != null) {
                            liveViewFrameCount++
                            val now = SystemClock.elapsedRealtime()
                            liveViewFrameTimes.addLast(now)
                            // 只保留最近 1 秒内的帧时间，用于计算帧率
                            while (liveViewFrameTimes.isNotEmpty() && now - liveViewFrameTimes.first() > 1000L) liveViewFrameTimes.removeFirst()
                            // The span is floored at 1 ms so the division cannot be by zero. For
                            // example, five stamps spanning 800 ms give 5*1000/800 = 6.25 fps, and
                            // a single stamp gives 0.
                            val span = (now - liveViewFrameTimes.first()).coerceAtLeast(1L)
                            val fps = if (liveViewFrameTimes.size >= 2) liveViewFrameTimes.size * 1000f / span else 0f
                            // 帧率信息最多每 250ms 刷新一次
                            val showMeta = now - liveViewLastFpsAt >= 250L
                            if (showMeta) {
                                liveViewLastFpsAt = now
                            }
                            withContext(Dispatchers.Main) { showLiveViewFrame(bmp, showMeta, fps) }
                        }
                    }
                } else {
                    if (restoreControlMode) runCatching { c.setControlMode(0) }
                    withContext(Dispatchers.Main) { onLiveViewStartRejected() }
                    log("实时取景：0x9201 被拒")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) { onLiveViewError(t) }
                log("实时取景异常：${t.message ?: t.javaClass.simpleName}")
            } finally {
                // 不可取消地停流并还原相机模式
                withContext(NonCancellable) {
                    restoreLiveViewModes(restoreControlMode, fallbackUsed, c)
                }
            }
        } finally {
            // This runs after the inner finally, so the UI hears of the stop only after cleanup
            // has been attempted.
            withContext(NonCancellable + Dispatchers.Main) {
                onLiveViewStopped()
            }
            log("实时取景已停止")
        }
}
