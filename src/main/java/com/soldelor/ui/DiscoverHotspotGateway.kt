/*
 * Probes the subnet's .1 gateway, so subnet 192.168.43 yields 192.168.43.1.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery

internal fun discoverHotspotGateway(subnet: String): CameraDiscovery.DiscoverResult =
    CameraDiscovery.discoverOnHotspotWithTransport("$subnet.1")
