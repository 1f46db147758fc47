/*
 * Passes the gateway address straight to CameraDiscovery.diagnose and returns its result.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery

internal suspend fun diagnoseGateway(gateway: String): CameraDiscovery.Diagnosis =
    CameraDiscovery.diagnose(gateway)
