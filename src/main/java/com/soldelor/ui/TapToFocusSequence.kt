/*
 * Runs one tap-to-focus round: it maps a tap from view fractions back to unrotated frame
 * fractions, scales them to sensor coordinates, moves the AF area, and then drives autofocus. On
 * the main thread it sets focusStatus and logs each step. After timed delays it clears focusPoint
 * and then focusStatus, so the caller must let this coroutine suspend for about four seconds.
 */
package com.soldelor.ui

import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 点按对焦的 PTP 序列：0x9205 移动 AF 区域 → 0x90C1 驱动对焦 → 更新对焦状态并写日志。
 */
internal suspend fun CameraViewModel.tapToFocusSequence(
    nx: Float, ny: Float, fw: Int, fh: Int, c: PtpCameraClient
) {
    // 1) 按 liveViewRotation 把画面比例反推为相机原始比例：
    val rot = ((liveViewRotation % 360) + 360) % 360
    val nxRaw: Float
    val nyRaw: Float
    // Undoes the view rotation. For example, with rot 90 a tap at (0.25, 0.75) becomes raw (0.75,
    // 0.75), which scales to sensor (4536, 3018). A rotation of -90 folds to 270, and any rotation
    // other than 90/180/270 passes through unchanged.
    when (rot) {
        90 -> { nxRaw = ny; nyRaw = 1f - nx }
        180 -> { nxRaw = 1f - nx; nyRaw = 1f - ny }
        270 -> { nxRaw = 1f - ny; nyRaw = nx }
        else -> { nxRaw = nx; nyRaw = ny }
    }
    // Falls back to the view frame size, never below 1, when the raw size is unknown; the result
    // only appears in the log.
    val rawW = if (liveViewRawWidth > 0) liveViewRawWidth else fw.coerceAtLeast(1)
    val rawH = if (liveViewRawHeight > 0) liveViewRawHeight else fh.coerceAtLeast(1)
    // 0x9205 传感器坐标：传感器宽 6048、高 4024
    val camX = (nxRaw.coerceIn(0f, 1f) * 6048).roundToInt().coerceIn(0, 6047)
    // The result is clamped again so that a fraction of exactly 1 lands on the last index rather
    // than one past it.
    val camY = (nyRaw.coerceIn(0f, 1f) * 4024).roundToInt().coerceIn(0, 4023)

    val afMode = ensureTapAfReady(c)
    // 2) 0x9205 设置 AF 区域中心（传感器坐标）；返回 0x2019（设备忙）时等 150ms 重试一次。
    var moveCode = -1
    // A thrown exception leaves moveCode at -1, which is later shown as no reply.
    runCatching { moveCode = c.changeAfArea(camX, camY) }
    if (moveCode == Ptp.Response.BUSY) {
        // 设备忙：缓一下再试
        kotlinx.coroutines.delay(150)
        moveCode = runCatching { c.changeAfArea(camX, camY) }.getOrDefault(-1)
    }
    // AF 区域未移动成功时清掉点按 AF 就绪时间
    if (moveCode != Ptp.Response.OK) {
        tapAfReadyAt = 0L
    }
    val trackCode = -1
    // 等 80ms 再驱动对焦（0x90C1）
    kotlinx.coroutines.delay(80)
    var afDrive = -1
    runCatching { afDrive = c.afDrive() }
    withContext(Dispatchers.Main) {
        // The status requires a PTP OK (0x2001) from both calls for plain success; a drive OK
        // alone shows the move code in hex.
        focusStatus = when {
            afDrive == Ptp.Response.OK && (moveCode == Ptp.Response.OK || trackCode == Ptp.Response.OK) -> "已对焦"
            afDrive == Ptp.Response.OK -> "已对焦（对焦点未移动 0x" + String.format("%04X", if (moveCode != Ptp.Response.OK) moveCode else trackCode) + "）"
            afDrive == Ptp.Response.BUSY -> "相机忙，稍后再试"
            afDrive == -1 -> "对焦失败（无应答）"
            else -> "对焦被拒：0x" + String.format("%04X", afDrive)
        }
        val 移动描述 = if (moveCode < 0) "无应答" else String.format("0x%04X", moveCode)
        val 驱动描述 = if (afDrive < 0) "无应答" else String.format("0x%04X", afDrive)
        log(
            "点按对焦：AF 状态[" + afMode + "]；画面比例(" + String.format("%.2f", nx) + ", " + String.format("%.2f", ny) +
                ") 旋转" + rot + "° → 相机比例(" + String.format("%.2f", nxRaw) + ", " + String.format("%.2f", nyRaw) +
                ")；0x9205 传感器坐标(" + camX + ", " + camY + ")（6048×4024）返回 " + 移动描述 + "；" +
                "0x9424 未发（AF 区域=单点，ZTransfer 同样只走 0x9205）；取景帧 " + rawW + "×" + rawH + "；0x90C1 返回 " + 驱动描述 + "；" + focusStatus
        )
    }
    // 3) 聚焦框停留一会儿再消失
    kotlinx.coroutines.delay(1600)
    withContext(Dispatchers.Main) { focusPoint = null }
    // The status text clears 2.4 s after the focus frame, and only if it is still non-empty.
    kotlinx.coroutines.delay(2400)
    // 再清掉对焦状态文字
    withContext(Dispatchers.Main) { if (focusStatus.isNotEmpty()) focusStatus = "" }
}
