/*
 * Runs hotspot discovery against host .1 of the given subnet prefix.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery

private fun discoverHotspotGateway(subnet: String): CameraDiscovery.DiscoverResult =
    CameraDiscovery.discoverOnHotspotWithTransport("$subnet.1")
