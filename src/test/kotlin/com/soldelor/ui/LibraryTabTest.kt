package com.soldelor.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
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
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Native graphics: BitmapFactory answers an undecodable file (the NEF made into a thumbnail after its download) with null, as on a phone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val camera = CameraStandIn()
    private lateinit var vm: CameraViewModel

    @Before fun setUp() = freshApp()

    @After fun tearDown() = camera.close()

    private fun waitFor(what: String, cond: () -> Boolean) = compose.settleUntil(what, 30_000, {
        "${vm.statusText} ${vm.manualAddressError} ${vm.cameraState} ${vm.isScanning} ${vm.stepHints}"
    }, cond)

    private fun handleOf(name: String) = camera.objects.entries.first { it.value.name == name }.key

    /** Connects to the stand-in by its typed address, confirms the code, then opens the Library tab once it is listed. */
    private fun withLibrary(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
        pairAndList(vm, "127.0.0.1:${camera.port}", ::waitFor)
        compose.onNodeWithText("图库").performClick()
        try { block() } finally { vm.disconnect() }
    }

    @Test
    fun refreshListsTheCamerasPhotosNewestFirstWithThumbnails() = withLibrary {
        // The first screenful comes with its rotations (the stand-in's thumbnails say orientation 6) and the summary line.
        compose.onNodeWithText("预览已就绪：4 张", substring = true).assertExists()
        assertEquals(90, vm.thumbRotation[handleOf("DSC_0001.JPG")])
        compose.onNodeWithText("刷新列表").performClick()
        waitFor("thumbnails") { listOf("DSC_0001.JPG", "DSC_0003.JPG", "DSC_0004.NEF").all { handleOf(it) in vm.thumbnailByHandle } }
        assertEquals(listOf("DSC_0003.JPG", "DSC_0001.JPG", "DSC_0004.NEF", "DSC_0005.MOV"), vm.libraryPhotos.map { it.filename })
        assertArrayEquals(camera.objects.getValue(handleOf("DSC_0001.JPG")).thumb, vm.thumbnailByHandle[handleOf("DSC_0001.JPG")])
        compose.onNodeWithContentDescription("DSC_0004.NEF").assertExists()
    }

    @Test
    fun dateAndKindFiltersNarrowTheGrid() = withLibrary {
        compose.onNodeWithText("今天").performScrollTo().performClick()
        compose.onNodeWithContentDescription("DSC_0004.NEF").assertDoesNotExist()
        assertEquals(listOf("DSC_0003.JPG", "DSC_0001.JPG"), vm.libraryPhotos.map { it.filename })
        compose.onNodeWithText("全部日期").performScrollTo().performClick()
        compose.onNodeWithText("视频").performScrollTo().performClick()
        compose.onNodeWithContentDescription("DSC_0001.JPG").assertDoesNotExist()
        compose.onNodeWithContentDescription("DSC_0005.MOV").assertExists()
    }

    @Test
    fun burstGroupOpensItsMembersAndIsSelectedWhole() = withLibrary {
        compose.onNodeWithContentDescription("DSC_0001.JPG").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("DSC_0003.JPG").performClick()
        assertEquals(listOf("DSC_0001.JPG", "DSC_0002.JPG", "DSC_0003.JPG").map(::handleOf).toSet(), vm.selectedHandles)
        vm.clearSelection()
        compose.onNodeWithText("连拍 2").assertExists()
        compose.onNodeWithContentDescription("DSC_0003.JPG").performClick()
        compose.onNodeWithText("连拍 2 张").assertExists()
        compose.onNodeWithContentDescription("连拍 DSC_0002.JPG").performClick()
        waitFor("viewer") { vm.zoomedPhoto?.filename == "DSC_0002.JPG" }
        compose.onNodeWithText("‹ 返回").performClick()
    }

    @Test
    fun tappingAPhotoOpensTheViewerWithMediumPreviewAndExif() = withLibrary {
        compose.onNodeWithContentDescription("DSC_0004.NEF").performClick()
        val nef = camera.objects.getValue(handleOf("DSC_0004.NEF")).bytes
        val preview = nef.copyOfRange(4 + 4000, nef.size)
        waitFor("medium preview") { vm.zoomedBytes?.contentEquals(preview) == true }
        compose.onNodeWithText("1/250 · F2.8 · ISO 400").assertExists()
        compose.onNodeWithText("‹ 返回").performClick()
        assertEquals(null, vm.zoomedPhoto)
    }

    @Test
    fun deletingASelectedPhotoRemovesItFromCameraAndGrid() = withLibrary {
        val handle = handleOf("DSC_0001.JPG")
        compose.onNodeWithContentDescription("DSC_0001.JPG").performTouchInput { longClick() }
        compose.onNodeWithText("删除 1").performClick()
        compose.onNodeWithText("删除").performClick()
        waitFor("deleted") { vm.deleteProgress == null && vm.photos.none { it.handle == handle } }
        assertTrue(!camera.objects.containsKey(handle) && handle !in vm.thumbRotation)
        compose.onNodeWithContentDescription("DSC_0001.JPG").assertDoesNotExist()
        compose.onNodeWithText("已删除 1 张").assertExists()
    }

    @Test
    fun downloadingTwoSelectedPhotosPutsBothInTheGalleryAndTheDownloadListAndTheViewerStepsBetweenThem() {
        // DSC_0001 without a camera thumbnail, padded so that its file's tail holds no preview either.
        val handle = handleOf("DSC_0001.JPG")
        camera.objects[handle] = camera.objects.getValue(handle).run { CameraStandIn.Obj(parent, format, name, bytes + ByteArray(2 shl 20), date = date) }
        withLibrary {
            val names = listOf("DSC_0001.JPG", "DSC_0004.NEF")
            assertTrue(handle !in vm.thumbnailByHandle)
            compose.onNodeWithContentDescription(names[0]).performTouchInput { longClick() }
            compose.onNodeWithContentDescription(names[1]).performClick()
            compose.onNodeWithText("下载所选 2").performClick()
            waitFor("downloaded") { names.all { vm.photoBadge(handleOf(it)) == "已下载" } }
            assertTrue(galleryNames().containsAll(names))
            compose.onAllNodesWithText("已下载").assertCountEquals(2)
            // The photo the camera gave no thumbnail gets one made from its download.
            waitFor("thumbnail from the download") { handle in vm.thumbnailByHandle }
            // The download list in start order; the viewer steps between them in finish order.
            assertEquals(names.map { "$it · 已下载" }, compose.onAllNodesWithText(" · 已下载", substring = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() })
            compose.onNodeWithContentDescription(names[0]).performClick()
            compose.onNodeWithText("下一张").performClick()
            waitFor("next") { vm.zoomedPhoto?.filename == names[1] }
            compose.onNodeWithText("上一张").performClick()
            waitFor("previous") { vm.zoomedPhoto?.filename == names[0] }
        }
    }

    @Test
    fun aVideoShowsItsDurationAndOnceDownloadedItsPlayButtonOpensIt() = withLibrary {
        val video = handleOf("DSC_0005.MOV")
        waitFor("duration") { vm.videoDurationMs[video] == 5000L }
        // The auto-transfer card above the photos can push the video's cell below the fold.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("▶ 0:05"))
        compose.onNodeWithText("▶ 0:05").assertExists()
        vm.transferOne(video)
        waitFor("downloaded") { vm.photoBadge(video) == "已下载" }
        compose.onNodeWithText("已下载").performClick()
        assertEquals("已下载", vm.photoBadge(video))
        compose.onNodeWithText("▶").performClick()
        val play = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "video/*", play.action to play.type)
    }
}
