package com.soldelor.ptp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.soldelor.stubs.camera.CameraStandIn
import com.soldelor.transfer.MediaStoreSink
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Download job: TransferEngine pulls the stand-in camera's photos into MediaStoreSink's private originals. */
@RunWith(RobolectricTestRunner::class)
class TransferEngineTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** An engine on a session with [camera], in 8 KB video segments, keeping originals out of the gallery. */
    private fun engineFor(camera: CameraStandIn): Pair<PtpCameraClient, TransferEngine> {
        val client = PtpCameraClient(PtpIpTransport(camera.host, camera.port)).apply { openSession() }
        return client to TransferEngine(client, MediaStoreSink(context), videoSegmentBytes = 8 * 1024).apply { skipOriginalInGallery = true }
    }

    @Test
    fun transfersQueuedPhotosAndSegmentedVideoIntoTheSink() = CameraStandIn().use { camera ->
        val (client, engine) = engineFor(camera)
        val queue = engine.buildQueue(skipCompleted = false)
        assertEquals(5, queue.size)
        assertEquals(5, engine.runQueue())
        queue.forEach {
            assertArrayEquals(camera.objects.getValue(it.handle).bytes, File(context.filesDir, "originals/${it.filename}").readBytes())
        }
        client.close()
    }

    @Test
    fun aVideoOfUnknownSizeIsFetchedToItsEnd() = CameraStandIn().use { camera ->
        camera.sizesKnown = false
        val (client, engine) = engineFor(camera)
        val video = engine.buildQueue(skipCompleted = false).single { it.filename.endsWith(".MOV") }
        engine.runQueue()
        assertArrayEquals(camera.objects.getValue(video.handle).bytes, File(context.filesDir, "originals/${video.filename}").readBytes())
        client.close()
    }
}
