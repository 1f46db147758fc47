/*
 * Applies the result of an exposure write to the view model. If the camera rejected the write, the
 * slot for that kind is restored and a failure status is set. If it accepted the write, the slot
 * is rebuilt from the camera's read-back value and recorded as confirmed, and the status notes
 * when the camera settled on a different value.
 */
package com.soldelor.ui

import com.soldelor.capture.ExposureMath

suspend fun applyExposureSend(
    ok: Boolean,
    model: CameraViewModel,
    kind: ExposureMath.Kind,
    readBack: Long?,
    raw: Long,
    previous: CameraViewModel.ExposureSlot,
) {
    if (!ok) {
        // Roll back to the last confirmed slot, or to the previous one if none was confirmed.
        val confirmed = model.confirmedExposureSlots[kind]
        if (confirmed != null) {
            model.exposureSlots = model.exposureSlots.map { slot ->
                if (slot.kind == kind) confirmed else slot
            }
            model.exposureStatus = "下发失败：相机拒绝了 ${model.kindLabel(kind)} 的新值，已恢复为 ${confirmed.display}"
        } else {
            model.exposureSlots = model.exposureSlots.map { slot ->
                if (slot.kind == kind) previous else slot
            }
            model.exposureStatus = "下发失败：相机拒绝了 ${model.kindLabel(kind)} 的新值"
        }
        return
    }

    // Prefer the read-back value so the index and display match what the camera actually applied,
    // not what was requested.
    val actualRaw = readBack ?: raw
    val index = ExposureMath.indexForRaw(kind, previous.property, actualRaw)
    val display = ExposureMath.displayAt(kind, index)
    val realSlot = previous.copy(raw = actualRaw, display = display, index = index)

    model.exposureSlots = model.exposureSlots.map { slot ->
        if (slot.kind == kind) realSlot else slot
    }
    // Only successful writes are stored here, so a later failure rolls back to this slot rather
    // than to an unconfirmed one.
    model.confirmedExposureSlots[kind] = realSlot
    // The status is cleared unless a read-back exists and differs from the requested value. For
    // example, sending 0x10 and reading back 0x12 shows the display for 0x12.
    model.exposureStatus = if (readBack != null && actualRaw != raw) {
        "相机实际值：$display"
    } else ""
}
