package com.soldelor

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soldelor.ptp.PtpIpCodec
import com.soldelor.stubs.camera.CameraStandIn
import com.soldelor.ui.DEFAULT_CAMERA_PORT
import java.net.Socket
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = freshApp()

    private fun awaitText(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun autoConnectPairsWithTheRememberedCamera() {
        app.getSharedPreferences("yy_camera", Context.MODE_PRIVATE).edit().putString("camera_hosts", "127.0.0.1").commit()
        CameraStandIn(port = DEFAULT_CAMERA_PORT).use { camera ->
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithText("自动连接").performScrollTo().performClick()
                awaitText(camera.pairingCode)
                compose.onNodeWithText("一致，确认配对").performClick()
                awaitText("已连接 · ${camera.model}")
            }
        }
    }

    @Test
    fun directConnectReachesThePairedCameraWithoutPairingAgain() {
        CameraStandIn(port = DEFAULT_CAMERA_PORT).use { camera ->
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("127.0.0.1")
                // Another client still holds the camera's one session at the first handshake: the retry gets in.
                Socket(camera.host, camera.port).use { other ->
                    other.getOutputStream().write(PtpIpCodec.initCommandRequest(ByteArray(16), "other"))
                    PtpIpCodec.readPacket(other.getInputStream())
                    compose.onNodeWithText("直接连接相机").performScrollTo().performClick()
                    Thread.sleep(400)
                }
                awaitText("已连接 · ${camera.model}")
                assertTrue(camera.pairedHosts.isEmpty())
            }
        }
    }

    @Test
    fun malformedAddressShowsWhyAndSendsNothing() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("127.0.0:abc")
            compose.onNodeWithText("手动连接").performScrollTo().performClick()
            awaitText("IP 应为四段")
            compose.onNodeWithText("未连接").assertExists()
        }
    }
}
