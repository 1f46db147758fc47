package com.soldelor.ui

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soldelor.MainActivity
import com.soldelor.freshApp
import com.soldelor.galleryNames
import com.soldelor.pairAndList
import com.soldelor.settleUntil
import com.soldelor.stubs.camera.CameraStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Filter tab with camera photos: open one, save it in each save mode, and auto-apply on download. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilterCameraPhotoTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val camera = CameraStandIn()
    private lateinit var vm: CameraViewModel

    @Before fun setUp() = freshApp()

    @After fun tearDown() = camera.close()

    private fun waitFor(what: String, cond: () -> Boolean) = compose.settleUntil(what, 60_000, { vm.statusText }, cond)

    private fun cameraPhotosInGallery(): Set<String> = galleryNames().filter { it.startsWith("DSC_") }.toSet()

    /** Connects to the stand-in, waits for its library, then opens the Filter tab with 经典铬 chosen. */
    private fun onFilterTab(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
        pairAndList(vm, "127.0.0.1:${camera.port}", ::waitFor)
        compose.onNodeWithText("滤镜").performClick()
        vm.chooseFilter(FilterKind.CLASSIC_CHROME)
        try { block() } finally { vm.disconnect() }
    }

    /**
     * Opens the picker and waits for [name]'s tile to show its thumbnail. Under the test rule the
     * tile's decode resumes on a worker thread, whose apply notification Compose 1.7's Recomposer can
     * drop (see freshApp), leaving the tile ↻ with its image already decoded and cached; the picker is
     * then closed and opened again, which draws the tile from that cache.
     */
    private fun openPickerUntilTileShows(name: String) {
        compose.onNodeWithText("相机照片").performScrollTo().performClick()
        var openedAt = System.currentTimeMillis()
        waitFor("tile") {
            val shown = compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty()
            if (!shown && System.currentTimeMillis() - openedAt > 5_000) {
                repeat(2) { compose.onNodeWithText("相机照片").performClick() }
                openedAt = System.currentTimeMillis()
            }
            shown
        }
    }

    @Test
    fun aCameraPhotoOpensAndEachSaveModeWritesItsFiles() = onFilterTab {
        listOf(CameraViewModel.SaveMode.ORIGINAL, CameraViewModel.SaveMode.FILTERED_ONLY, CameraViewModel.SaveMode.BOTH)
            .forEachIndexed { i, mode ->
                val name = "DSC_000${i + 1}.JPG"
                val handle = vm.photos.first { it.filename == name }.handle
                waitFor("thumbnail") { vm.thumbnailByHandle[handle] != null }
                openPickerUntilTileShows(name)
                compose.onNodeWithContentDescription(name).performSemanticsAction(SemanticsActions.OnClick)
                waitFor("preview") { vm.filterPhoto?.handle == handle && !vm.filterBusy && vm.filterPreviewBmp != null }
                vm.chooseSaveMode(mode)
                // By action, not by touch: the button may still be drawn as busy from the preview load.
                compose.onNodeWithText("保存到相册").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
                waitFor("saved") { !vm.filterBusy }
            }
        assertEquals(
            setOf("DSC_0001.JPG", "DSC_0002_CLASSIC_CHROME.jpg", "DSC_0003.JPG", "DSC_0003_CLASSIC_CHROME.jpg"),
            cameraPhotosInGallery(),
        )
        // DSC_0003's EXIF says orientation 6: its preview and the filtered copy are both upright.
        val saved = ApplicationProvider.getApplicationContext<Application>().contentResolver
            .openInputStream(Uri.parse(vm.filterSavedPath))!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(listOf(48 to 64, 48 to 64), listOf(vm.filterPreviewBmp!!, saved).map { it.width to it.height })
    }

    @Test
    fun aDownloadWithAutoApplyOnSavesTheFilteredCopyBesideIt() = onFilterTab {
        compose.onNodeWithText("下载后自动套用当前滤镜").performScrollTo().performClick()
        vm.transferOne(vm.photos.first { it.filename == "DSC_0002.JPG" }.handle)
        waitFor("filtered copy") { "DSC_0002_CLASSIC_CHROME.jpg" in cameraPhotosInGallery() }
        assertEquals(setOf("DSC_0002.JPG", "DSC_0002_CLASSIC_CHROME.jpg"), cameraPhotosInGallery())
    }
}
