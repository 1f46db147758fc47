package com.soldelor.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.soldelor.stubs.camera.CameraStandIn
import com.soldelor.transfer.CameraAccountStore
import com.soldelor.transfer.LinkKeepAliveService
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraConnectionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = CameraViewModel(app)
    private var camera = CameraStandIn(port = DEFAULT_CAMERA_PORT)

    @After
    fun tearDown() {
        vm.disconnect()
        camera.close()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (${vm.cameraState}, ${vm.statusText})" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** A new camera asks for its code first: confirm it, then wait for the link. */
    private fun confirmCodeAndAwaitConnected() {
        waitFor("pairing code") { vm.pendingPairingCode != null }
        assertEquals(camera.pairingCode, vm.pendingPairingCode)
        vm.answerPairingCode(true)
        waitFor("connected") { vm.cameraState is CameraState.Connected }
    }

    @Test
    fun typedAddressPairsAndRecordsTheAccount() {
        camera.close()
        camera = CameraStandIn()
        vm.connectManually("127.0.0.1:${camera.port}")
        confirmCodeAndAwaitConnected()
        assertEquals(1, camera.pairedHosts.size)
        assertTrue(CameraAccountStore.isKnown(app, "sn:0000000"))
        assertEquals(listOf("127.0.0.1"), vm.loadRememberedHosts())
    }

    @Test
    fun autoFindAndPairPairsWithTheRememberedCameraAndKeepsThatSession() {
        vm.rememberCameraHost("127.0.0.1")
        vm.autoFindAndPair()
        confirmCodeAndAwaitConnected()
        assertTrue(vm.paired)
        assertTrue(CameraAccountStore.isKnown(app, "sn:0000000"))
    }

    @Test
    fun cancellingTheCodeStopsTheConnection() {
        vm.connectManually("127.0.0.1")
        waitFor("pairing code") { vm.pendingPairingCode != null }
        vm.answerPairingCode(false)
        waitFor("failed") { vm.cameraState is CameraState.Failed }
        assertTrue(camera.pairedHosts.isEmpty())
        assertTrue(vm.cameraAccounts.isEmpty())
        // Refusing the code on 重新配对 closes that pairing's link too, so the camera takes the next one.
        vm.pairCamera("127.0.0.1", "")
        waitFor("pairing code again") { vm.pendingPairingCode != null }
        vm.answerPairingCode(false)
        waitFor("pairing failed") { vm.pairingText.startsWith("配对失败") }
        vm.connectManually("127.0.0.1")
        confirmCodeAndAwaitConnected()
    }

    @Test
    fun pairingOnATypedPortReconnectsOnThatPort() {
        camera.close()
        camera = CameraStandIn()
        thread(isDaemon = true) {
            while (vm.pendingPairingCode == null) Thread.sleep(20)
            vm.answerPairingCode(true)
        }
        val outcome = runBlocking { vm.pairCameraResult(camera.host, camera.port, "") {} }
        assertTrue(outcome.pairing.confirmed)
        assertFalse(outcome.sessionLost)
        assertEquals(camera.model, outcome.model)
        outcome.client.close()
    }

    @Test
    fun lostLinkFailsAndRecoveryReconnects() {
        vm.connectManually("127.0.0.1")
        confirmCodeAndAwaitConnected()
        camera.close()
        waitFor("failed") { vm.cameraState is CameraState.Failed }
        camera = CameraStandIn(port = DEFAULT_CAMERA_PORT)
        waitFor("reconnected") { vm.cameraState is CameraState.Connected }
    }

    @Test
    fun disconnectResetsStateAndSteps() {
        vm.connectManually("127.0.0.1")
        confirmCodeAndAwaitConnected()
        vm.disconnect()
        waitFor("disconnected") { vm.cameraState == CameraState.Disconnected }
        assertNull(vm.client)
        assertTrue(vm.stepStatus.values.all { it == StepStatus.PENDING })
        // The keep-alive service was started with the link and is told to stop with it.
        val services = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(LinkKeepAliveService::class.java.name, services.first().component?.className)
        assertEquals(LinkKeepAliveService.ACTION_STOP, services.last().action)
    }
}
