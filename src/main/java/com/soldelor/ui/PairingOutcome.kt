/*
 * Bundles a pairing result with its client, camera model, description, PC-mode outcome and
 * session-loss flag.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient

internal data class PairingOutcome(
    val pairing: PtpCameraClient.PairingResult,
    val client: PtpCameraClient,
    val model: String,
    val desc: String,
    val pcModeSet: Boolean,
    val pcModeResponseCode: Int,
    val sessionLost: Boolean = false,
)
