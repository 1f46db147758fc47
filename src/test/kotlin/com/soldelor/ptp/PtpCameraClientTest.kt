package com.soldelor.ptp

import com.soldelor.stubs.camera.CameraStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
        assertEquals(listOf("DSC_0001.JPG", "DSC_0002.JPG"), found.map { it.first })
        val (_, handle) = found.first()
        val obj = camera.objects.getValue(handle)
        assertArrayEquals(obj.thumb, client.getThumb(handle))
        var last = 0L to 0L
        assertArrayEquals(obj.bytes, client.getObject(handle) { done, total -> last = done to total })
        assertEquals(obj.bytes.size.toLong() to obj.bytes.size.toLong(), last)
        client.close()
    }
}
