package com.soldelor.ui

import android.app.Application
import android.content.ContentUris
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soldelor.MainActivity
import com.soldelor.freshApp
import com.soldelor.galleryNames
import com.soldelor.pairAndList
import com.soldelor.stubs.camera.CameraStandIn
import com.soldelor.transfer.AutoTransferService
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 边拍边传 against the camera stand-in: the Library tab's card, the baseline, the burst rule and the background service. */
@RunWith(RobolectricTestRunner::class)
class AutoTransferTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val camera = CameraStandIn(port = DEFAULT_CAMERA_PORT)
    private val IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private lateinit var vm: CameraViewModel

    private val saved = mutableListOf<ByteArrayOutputStream>()

    /** Robolectric's MediaStore rows get no file: each row the app may add writes into [saved]. */
    @Before fun setUp() {
        freshApp()
        for (id in 1L..300L) {
            shadowOf(app.contentResolver).registerOutputStreamSupplier(ContentUris.withAppendedId(IMAGES, id)) { ByteArrayOutputStream().also { synchronized(saved) { saved += it } } }
        }
    }

    @After fun tearDown() = camera.close()

    /** Polls [cond]; [clockMs] moves the main looper's clock on each round (the view model's delays), 0 holds it. */
    private fun waitFor(what: String, clockMs: Long = 100, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 90_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (${if (::vm.isInitialized) vm.statusText + vm.downloadRecords else ""})" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs))
            Thread.sleep(20)
        }
    }

    /** The camera's photo [handle] has a gallery row of its name and its bytes were written. */
    private fun inGallery(handle: Int): Boolean {
        val photo = camera.objects.getValue(handle)
        return photo.name in galleryNames() && synchronized(saved) { saved.any { it.toByteArray().contentEquals(photo.bytes) } }
    }

    private fun nameOf(handle: Int) = camera.objects.getValue(handle).name

    /** The next intent the app sent to AutoTransferService (Robolectric starts no service by itself). */
    private fun nextServiceIntent() = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == AutoTransferService::class.java.name }

    /** Connects to the stand-in, opens the Library tab and switches auto-transfer on with its card. */
    private fun autoTransferOn(block: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
        pairAndList(vm, "127.0.0.1", { what, cond -> waitFor(what, cond = cond) })
        compose.onNodeWithText("图库").performClick()
        compose.onNodeWithText("边拍边传").performClick()
        waitFor("baseline") { vm.statusText.startsWith("已开启") }
        try { block(scenario) } finally { vm.disconnect() }
    }

    @Test
    fun aPhotoTakenWhileOnReachesTheGalleryAndTheCard() = autoTransferOn {
        val shot = camera.takePhoto().single()
        waitFor("new photo in the gallery") { inGallery(shot) && vm.summary.done == 1 }
        compose.waitForIdle()
        compose.onNodeWithText("已传回 1 张 · 失败 0 张 · 最新：${nameOf(shot)}").assertExists()
    }

    @Test
    fun photosPresentBeforeSwitchingOnStayOnTheCamera() = autoTransferOn {
        waitFor("two polls") { vm.statusText.startsWith("已开启：等待新照片") }
        waitFor("a later poll", clockMs = 1_000) { vm.statusText.startsWith("已开启：等待新照片") && vm.engine!!.seenCount == camera.objects.size }
        assertTrue(camera.objects.keys.none { inGallery(it) })
        assertEquals(0, vm.summary.done)
    }

    @Test
    fun aBurstFrameIsSkippedUnlessBurstTransferIsSet() = autoTransferOn {
        // The loop's clock runs fast, so the loop or the new-photo watch may list the burst first.
        val (frame, cover) = camera.takePhoto(2)
        waitFor("cover in the gallery", clockMs = 1_000) { inGallery(cover) && vm.engine!!.seenCount == camera.objects.size }
        waitFor("loop polls", clockMs = 1_000) { vm.statusText.startsWith("已开启：等待新照片") }
        assertTrue(!inGallery(frame) && vm.downloadRecords.none { it.handle == frame })
        compose.onNodeWithText("连拍自动下载").performClick()
        val burst = camera.takePhoto(2)
        waitFor("whole burst in the gallery") { burst.all(::inGallery) }
    }

    @Test
    fun inTheBackgroundTheServiceTakesTheCameraAndHandsItBack() = autoTransferOn { scenario ->
        scenario.moveToState(Lifecycle.State.CREATED)
        val service = Robolectric.buildService(AutoTransferService::class.java, nextServiceIntent()).create()
        try {
            service.startCommand(0, 1)
            val shot = camera.takePhoto().single()
            waitFor("new photo through the service") { inGallery(shot) }
            assertTrue(vm.client == null && vm.downloadRecords.none { it.handle == shot })
            scenario.moveToState(Lifecycle.State.RESUMED)
            service.withIntent(nextServiceIntent()).startCommand(0, 2)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            waitFor("the service's photo marked downloaded") { vm.photoBadge(shot) == "已下载" }
        } finally { service.destroy() }
        waitFor("auto-transfer on the app's new link") { vm.client != null && vm.engine?.seenCount == camera.objects.size }
        val next = camera.takePhoto().single()
        waitFor("next photo through the app") { inGallery(next) }
    }

    @Test
    fun theServicePullsANewPhotoOnItsOwnAndStops() {
        AutoTransferService.start(app, camera.host)
        val service = Robolectric.buildService(AutoTransferService::class.java, shadowOf(app).nextStartedService).create()
        service.startCommand(0, 1)
        val shot = camera.takePhoto().single()
        waitFor("new photo in the gallery") { inGallery(shot) }
        AutoTransferService.stop(app)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }
}
