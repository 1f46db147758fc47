package com.soldelor.ui

import android.app.Application
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soldelor.MainActivity
import com.soldelor.freshApp
import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import com.soldelor.ptp.PtpCodec
import com.soldelor.stubs.camera.CameraStandIn
import com.soldelor.stubs.camera.UsbCamera
import com.soldelor.stubs.camera.UsbLink
import com.soldelor.stubs.camera.UsbTransfer
import com.soldelor.transfer.PtpUsbTransport
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbLink::class, UsbTransfer::class])
class UsbConnectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val camera = CameraStandIn()

    @After
    fun tearDown() {
        UsbCamera.requestsFail = false
        camera.close()
    }

    private fun waitFor(vm: CameraViewModel, what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (${vm.cameraState}, ${vm.statusText})" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun usbCableConnectsAndRecordsTheUsbAccount() {
        val vm = CameraViewModel(app)
        vm.connectUsb(UsbCamera.attach(app, camera))
        waitFor(vm, "connected") { !vm.usbBusy }
        assertEquals(camera.model, (vm.cameraState as CameraState.Connected).model)
        assertEquals("USB", vm.cameraAccounts.single().host)
        vm.disconnect()
    }

    @Test
    fun probeListsDeviceInfoAndOpenSession() {
        val vm = CameraViewModel(app)
        vm.probeUsb(UsbCamera.attach(app, camera))
        waitFor(vm, "probe") { !vm.usbBusy }
        assertTrue(vm.statusText, vm.statusText.contains("GetDeviceInfo(0x1001) → 0x2001"))
        assertTrue(vm.statusText, vm.statusText.contains("机身：Nikon Corporation ${camera.model}"))
        assertTrue(vm.statusText, vm.statusText.contains("OpenSession(0x1002) → 0x2001"))
    }

    @Test
    fun transportOpensAgainAfterFailedRequestsAndWritesObjectDataToAGivenSink() {
        val transport = PtpUsbTransport(app.getSystemService(UsbManager::class.java)!!, UsbCamera.attach(app, camera))
        UsbCamera.requestsFail = true
        assertTrue(runCatching { transport.connect() }.isFailure)
        assertFalse(transport.isConnected)
        UsbCamera.requestsFail = false
        val client = PtpCameraClient(transport.apply { connect() }).apply { openSession() }
        val handle = camera.objects.filterValues { it.name == "DSC_0001.JPG" }.keys.single()
        val sink = ByteArrayOutputStream()
        transport.transact(PtpCodec.Command(Ptp.Operation.GET_OBJECT, 0, listOf(handle)), null, true, null, sink)
        assertArrayEquals(camera.objects.getValue(handle).bytes, sink.toByteArray())
        client.close()
    }

    @Test
    fun onlyNikonDevicesAreOffered() {
        freshApp()
        UsbCamera.attach(app, camera)
        UsbCamera.attach(app, null, vendorId = 0x046D, manufacturer = "Logitech", product = "USB Receiver")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("USB：Nikon NIKON DSC ${camera.model}").assertExists()
            compose.onNodeWithText("USB Receiver", substring = true).assertDoesNotExist()
        }
    }
}
