/*
 * Works through queued video handles one at a time, recording failures and clearing each handle's
 * requested mark, then releases the running flag.
 */
package com.soldelor.ui

import kotlinx.coroutines.delay

/**
 * Drains the pending video queue, probing one handle at a time.
 */
internal suspend fun CameraViewModel.runVideoProbeLoop() {
    try {
        while (true) {
            val handle = videoProbePending.poll() ?: break
            try {
                probeOneVideoDuration(handle)
            } catch (error: Throwable) {
                videoProbeFailed.add(handle)
                log("视频时长探测失败：0x${Integer.toHexString(handle)} —— ${error.message ?: error.javaClass.simpleName}")
            } finally {
                videoProbeRequested.remove(handle)
            }
            // Short pause between probes.
            delay(120)
        }
    } finally {
        videoProbeRunning.set(false)
        // Starts the loop again if handles were queued after the final poll, so none wait without
        // a running loop.
        if (videoProbePending.isNotEmpty()) kickVideoProbe()
    }
}
