/*
 * Fetches a photo's full bytes through the PTP client and turns byte progress into whole percents,
 * posting only changed values to the main thread; any exception yields null.
 */
package com.soldelor.ui

import android.os.Handler
import com.soldelor.ptp.PtpCameraClient
import kotlin.jvm.internal.Ref

/**
 * Downloads the original PTP object bytes, or returns null on failure; [lastPct] suppresses
 * repeated progress updates for the same percentage.
 */
internal fun CameraViewModel.downloadFullImageBytes(
    client: PtpCameraClient,
    card: PhotoCard,
    lastPct: Ref.IntRef,
    mainHandler: Handler
): ByteArray? {
    return runCatching {
        client.getObject(card.handle) { sent, total ->
            if (total > 0) {
                val pct = ((sent * 100) / total).toInt().coerceIn(0, 100)
                if (pct != lastPct.element) {
                    lastPct.element = pct
                    mainHandler.post {
                        // Progress is applied only while this photo is still the zoomed one, so a
                        // stale download cannot move another photo's bar.
                        if (zoomedPhoto?.handle == card.handle) {
                            zoomedProgress = (pct / 100f).coerceIn(0f, 1f)
                        }
                    }
                }
            }
        }
    }.getOrNull()
}
