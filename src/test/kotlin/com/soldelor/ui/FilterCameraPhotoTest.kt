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

    @Test
    fun aCameraPhotoOpensAndEachSaveModeWritesItsFiles() = onFilterTab {
        listOf(CameraViewModel.SaveMode.ORIGINAL, CameraViewModel.SaveMode.FILTERED_ONLY, CameraViewModel.SaveMode.BOTH)
            .forEachIndexed { i, mode ->
                val name = "DSC_000${i + 1}.JPG"
                val handle = vm.photos.first { it.filename == name }.handle
                waitFor("thumbnail") { vm.thumbnailByHandle[handle] != null }
                compose.onNodeWithText("相机照片").performScrollTo().performClick()
                waitFor("tile") { compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithContentDescription(name).performSemanticsAction(SemanticsActions.OnClick)
                waitFor("preview") { vm.filterPhoto?.handle == handle && !vm.filterBusy && vm.filterPreviewBmp != null }
                vm.chooseSaveMode(mode)
                compose.onNodeWithText("保存到相册").performScrollTo().performClick()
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
