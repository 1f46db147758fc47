package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery
import com.soldelor.ptp.PtpIpTransport

/** 一台发现到的相机 + 其传输通道（可为 null）。 */
internal data class Discovered(val found: CameraDiscovery.Found, val transport: PtpIpTransport?)
