/*
 * Hands the candidate list unchanged to CameraDiscovery.discoverWithTransport and returns its
 * result.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery

internal suspend fun discoverCandidates(candidates: List<String>): CameraDiscovery.DiscoverResult =
    CameraDiscovery.discoverWithTransport(candidates)
