package com.soldelor.ui

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.soldelor.MainActivity
import com.soldelor.capture.ExposureMath
import com.soldelor.freshApp
import com.soldelor.stubs.camera.CameraStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/** The Capture tab against the camera stand-in: live view, shutter, tap to focus, exposure and lens. */
@RunWith(RobolectricTestRunner::class)
class CaptureTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val camera = CameraStandIn(port = DEFAULT_CAMERA_PORT)

    @Before fun setUp() = freshApp()

    @After fun tearDown() = camera.close()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Compose runs on the test's own frame clock, the view model's main-thread work on the looper.
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Connects the app's view model to the stand-in, then opens the Capture tab. */
    private fun onCaptureTab(block: (CameraViewModel) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        lateinit var vm: CameraViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
        vm.connectManually("127.0.0.1")
        waitFor("pairing code") { vm.pendingPairingCode != null }
        vm.answerPairingCode(true)
        waitFor("connected") { vm.cameraState is CameraState.Connected }
        compose.onNodeWithText("拍照").performClick()
        waitFor("live view") { camera.liveViewFrames >= 3 && vm.liveViewBmp != null }
        block(vm)
        vm.disconnect()
    }

    @Test
    fun liveViewShowsFramesAndLeavingTheTabStopsIt() = onCaptureTab { vm ->
        assertTrue(vm.liveViewOn)
        compose.onNodeWithText("取景中", substring = true).assertExists()
        compose.onNodeWithText("图库").performClick()
        waitFor("live view stopped on the camera") { !camera.liveViewOn }
        assertFalse(vm.liveViewOn)
    }

    @Test
    fun stopLiveViewClearsTheScreenAndStartsAgain() = onCaptureTab { vm ->
        compose.onNodeWithText("停止取景").performScrollTo().performClick()
        waitFor("live view stopped on the screen") { !camera.liveViewOn && vm.liveViewBmp == null && !vm.liveViewStarting }
        compose.onNodeWithText("取景未开启").assertExists()
        compose.onNodeWithText("开启取景").performScrollTo().performClick()
        waitFor("live view again") { camera.liveViewOn && vm.liveViewBmp != null }
        // A cancelled stream job, as when its scope ends, still tells the screen that live view stopped.
        vm.liveViewJob!!.cancel()
        waitFor("live view off after cancel") { !vm.liveViewOn && vm.liveViewBmp == null }
    }

    @Test
    fun shutterTakesAPhoto() = onCaptureTab { vm ->
        val before = camera.objects.size
        compose.onNodeWithContentDescription("快门").performScrollTo().performClick()
        waitFor("new photo on the camera") { camera.objects.size == before + 1 }
        val shot = camera.objects.keys.max()
        waitFor("new photo in the library") { vm.photos.any { it.handle == shot } }
    }

    @Test
    fun tapSendsTheFocusPointAndReportsTheResult() = onCaptureTab { vm ->
        compose.onNodeWithContentDescription("实时取景").performTouchInput { click(Offset(width * 0.25f, height * 0.75f)) }
        waitFor("focus") { vm.focusStatus == "已对焦" }
        val (x, y) = camera.afPoint!!
        assertTrue("$x,$y", abs(x - 1512) < 40 && abs(y - 3018) < 40)
        assertEquals(1, camera.afDrives)
        compose.onNodeWithText("已对焦").assertExists()
    }

    @Test
    fun choosingAShutterSpeedSetsItOnTheCamera() = onCaptureTab { vm ->
        compose.onNodeWithText("快门 1/250").performScrollTo().performClick()
        compose.onNodeWithText("1/320").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("confirmed") { vm.confirmedExposureSlots[ExposureMath.Kind.SHUTTER]?.display == "1/320" }
        assertEquals((1L shl 16) or 320L, camera.deviceProps[0xD100]!!.second)
        compose.onNodeWithText("快门 1/320").assertExists()
        compose.onNodeWithText("ISO 400").assertExists()
    }

    @Test
    fun lensLineShowsTheCamerasLens() = onCaptureTab {
        compose.onNodeWithText("镜头：NIKKOR Z 24-70mm f/4 S · 50mm · f/5.6").assertExists()
    }
}
