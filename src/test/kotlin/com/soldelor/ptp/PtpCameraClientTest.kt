package com.soldelor.ptp

import com.soldelor.stubs.camera.CameraStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** PtpCameraClient over PtpIpTransport against the PTP/IP camera stand-in on 127.0.0.1. */
class PtpCameraClientTest {

    @Test
    fun opensSessionAndReadsDeviceInfoAndStorages() = CameraStandIn(model = "Z 6_2").use { camera ->
        val client = PtpCameraClient(PtpIpTransport(camera.host, camera.port))
        client.openSession()
        assertTrue(client.isSessionOpen)
        assertEquals("Z 6_2", client.deviceInfo.model)
        assertTrue(client.deviceInfo.isNikon)
        assertEquals(listOf(camera.storageId), client.storageIds)
        client.close()
    }

    @Test
    fun listsImagesThroughFoldersAndDownloadsThem() = CameraStandIn().use { camera ->
        val client = PtpCameraClient(PtpIpTransport(camera.host, camera.port))
        client.openSession()
        val found = mutableListOf<Pair<String, Int>>()
        client.listImages { info, handle -> found += info.filename to handle }
        assertEquals(listOf("DSC_0001.JPG", "DSC_0002.JPG", "DSC_0003.JPG", "DSC_0004.NEF", "DSC_0005.MOV"), found.map { it.first })
        val (_, handle) = found.first()
        val obj = camera.objects.getValue(handle)
        assertArrayEquals(obj.thumb, client.getThumb(handle))
        var last = 0L to 0L
        assertArrayEquals(obj.bytes, client.getObject(handle) { done, total -> last = done to total })
        assertEquals(obj.bytes.size.toLong() to obj.bytes.size.toLong(), last)
        client.close()
    }

    @Test
    fun pairsWithOnlyPairingOperationsAllowed() = CameraStandIn(pairingCode = "482913").use { camera ->
        val client = PtpCameraClient(PtpIpTransport(camera.host, camera.port))
        client.openSession()
        client.pairingInProgress = true
        assertThrows(PtpException::class.java) { client.storageIds }
        var shown = ""
        val result = client.pairWithCamera(awaitPairing = { shown = it }, fixedPairCode = null)
        assertEquals("482913", shown)
        assertTrue(result.confirmed)
        assertTrue(result.pcModeSet)
        assertEquals(1, camera.pairedHosts.size)
        client.close()
    }

    @Test
    fun captureRaisesObjectAddedEventAndNewHandle() = CameraStandIn().use { camera ->
        val client = PtpCameraClient(PtpIpTransport(camera.host, camera.port))
        client.openSession()
        val before = client.listAllHandlesLite()
        assertTrue(client.capture())
        val event = (1..100).firstNotNullOfOrNull { client.pollEvent() ?: run { Thread.sleep(20); null } }
        assertEquals(0x4002, event?.code)
        assertEquals(1, (client.listAllHandlesLite() - before.toSet()).size)
        client.close()
    }

    @Test
    fun probeKeepsTheOpenLinkAndASecondClientIsRefused() = CameraStandIn(model = "Z 8").use { camera ->
        val probe = CameraDiscovery.probeDetailed(camera.host, timeoutMs = 2000, port = camera.port)
        assertEquals("Z 8", probe.found?.cameraName)
        val client = PtpCameraClient(probe.liveTransport!!)
        client.openSession()
        assertEquals("Z 8", client.deviceInfo.model)
        assertEquals(null, CameraDiscovery.probeDetailed(camera.host, timeoutMs = 2000, port = camera.port).found)
        client.close()
    }

    @Test
    fun fileHeadGivesExifThumbnailAndRotation() = CameraStandIn().use { camera ->
        val client = PtpCameraClient(PtpIpTransport(camera.host, camera.port))
        client.openSession()
        val (handle, obj) = camera.objects.entries.first { it.value.thumb.isNotEmpty() }
        val head = client.getObjectDataVendor(handle, 0, 192 * 1024)
        val exif = ExifThumbnail.extract(head)
        assertTrue(exif.found && ExifThumbnail.hasFrameHeader(exif.jpeg))
        assertArrayEquals(obj.thumb, exif.jpeg)
        assertEquals(90, client.lastThumbRotationDegrees)
        assertArrayEquals(head, client.thumbHeadFor(handle))
        client.close()
    }
}
