package com.soldelor.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.soldelor.color.Np3
import com.soldelor.color.Np3Record
import com.soldelor.ptp.PtpCameraClient
import com.soldelor.ptp.PtpIpTransport
import com.soldelor.stubs.camera.CameraStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The camera's Picture Control slots C-1…C-9 read, written, cleared and filled against the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
class Np3CameraSlotsTest {
    private val camera = CameraStandIn()
    private val vm = CameraViewModel(ApplicationProvider.getApplicationContext<Application>()).also { vm ->
        waitFor { vm.np3FolderPresets.isNotEmpty() }
        vm.client = PtpCameraClient(PtpIpTransport(camera.host, camera.port)).apply { openSession() }
    }

    @After
    fun tearDown() {
        vm.client?.close()
        camera.close()
    }

    private fun record(name: String) = Np3Record.build(Np3.serialize(Np3.PictureControl(name = name)))!!.record

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun runJob(start: () -> Unit) {
        start()
        waitFor { !vm.np3Busy }
    }

    @Test
    fun readingSlotsShowsTheCamerasSlots() {
        camera.pictureControlSlots[2] = record("On Camera")
        runJob { vm.readCameraSlots() }
        assertEquals((1..9).toList(), vm.cameraSlots.map { it.slot })
        assertEquals(listOf(3), vm.cameraSlots.filter { it.occupied }.map { it.slot })
        assertEquals("On Camera", vm.cameraSlots[2].name)
    }

    @Test
    fun writingAPresetToC2AfterTheLinkDroppedReconnectsVerifiesByReadBackAndShowsItsName() {
        val preset = vm.np3FolderPresets.first { it.name == "Warm Film" }
        vm.selectFolderPreset(preset)
        vm.client!!.close()
        runJob { vm.writeNp3ToCamera(2) }
        assertTrue(vm.np3Status, vm.np3Status.startsWith("✓ 已写入 C-2"))
        assertArrayEquals(preset.record, camera.pictureControlSlots[1])
        assertEquals("Warm Film", vm.cameraSlots.single { it.slot == 2 }.name)
    }

    @Test
    fun clearingC2EmptiesIt() {
        camera.pictureControlSlots[1] = record("Old")
        runJob { vm.clearCameraSlot(2) }
        assertTrue(vm.np3Status, vm.np3Status.startsWith("✓ 已清空 C-2"))
        assertEquals(0, camera.pictureControlSlots[1].size)
    }

    @Test
    fun autoFillWritesPresetsNotOnTheCameraIntoEmptySlotsOnlyAndGoesOnPastAFailedReadBack() {
        camera.pictureControlSlots[0] = record("Warm Film")
        for (i in 1..6) camera.pictureControlSlots[i] = record("Taken $i")
        val taken = camera.pictureControlSlots.copyOf()
        camera.unreadable = vm.np3FolderPresets.first { it.name == "Cool Film" }.record
        runJob { vm.autoFillEmptySlots() }
        assertEquals("批量完成：成功 1 个 / 本次 2 个；失败 1 个（C-8）；还剩 1 个预设，清空槽位后可再点一次", vm.np3Status)
        for (i in 0..6) assertArrayEquals(taken[i], camera.pictureControlSlots[i])
        assertArrayEquals(camera.unreadable, camera.pictureControlSlots[7])
        assertEquals("Classic BW", vm.cameraSlots.single { it.slot == 9 }.name)
    }
}
