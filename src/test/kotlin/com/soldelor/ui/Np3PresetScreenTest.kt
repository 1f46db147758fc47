package com.soldelor.ui

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soldelor.MainActivity
import com.soldelor.PresetInbox
import com.soldelor.color.Np3
import com.soldelor.freshApp
import com.soldelor.color.Np3Record
import com.soldelor.ptp.PtpCameraClient
import com.soldelor.ptp.PtpIpTransport
import com.soldelor.stubs.camera.CameraStandIn
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The preset section of the Filter tab: browse the bundled pack, select, share, favourite, then read and write the camera's slots. */
@RunWith(RobolectricTestRunner::class)
class Np3PresetScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun browsingSelectsAPresetThatTheSlotListWritesToTheCamera() {
        val camera = CameraStandIn()
        freshApp()
        camera.pictureControlSlots[2] = Np3Record.build(Np3.serialize(Np3.PictureControl(name = "On Camera")))!!.record
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: CameraViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
            compose.onNodeWithText("滤镜").performClick()
            compose.onNodeWithText("浏览预设").performScrollTo().performClick()
            waitForText("▸ Film")
            compose.onNodeWithText("▸ Film").performClick()
            compose.onNodeWithText("Warm Film").performClick()
            compose.onNodeWithText("NP3 预设 · 当前：Warm Film").assertExists()

            vm.client = PtpCameraClient(PtpIpTransport(camera.host, camera.port)).apply { openSession() }
            compose.onNodeWithText("相机槽位").performScrollTo().performClick()
            compose.onNodeWithText("读取相机槽位").performClick()
            waitForText("C-3  On Camera")
            compose.onNodeWithText("写入 C-2").performClick()
            waitForText("C-2  Warm Film")
            assertArrayEquals(vm.np3Record, camera.pictureControlSlots[1])
            vm.client?.close()
        }
        camera.close()
    }

    @Test
    fun aSharedPresetIsCurrentAndUnderMineAFavouriteIsChosenFromTheFavouritesAndAWrongFileSaysSo() {
        freshApp()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val np3 = Uri.fromFile(File(app.cacheDir, "s.np3").apply { writeBytes(Np3.serialize(Np3.PictureControl(name = "Shared"))) })
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: CameraViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
            compose.waitUntil(10_000) { vm.np3FolderPresets.isNotEmpty() }
            PresetInbox.post(listOf(np3)) // as MainActivity posts a shared file
            waitForText("NP3 预设 · 当前：Shared")
            vm.toggleNp3Favorite("Warm Film")
            compose.onNodeWithText("浏览预设").performScrollTo().performClick()
            compose.onNodeWithText("▸ 我导入的").performClick()
            compose.onNodeWithText("Shared ✓").assertExists()
            compose.onNodeWithText("‹ 返回").performClick()
            compose.onNodeWithText("★ Warm Film").performClick()
            compose.onNodeWithText("NP3 预设 · 当前：Warm Film").assertExists()
            compose.onNodeWithText("全部预设").assertDoesNotExist()
            // 打开单个预设 answers under the section: a file that isn't NP3 says so.
            vm.loadNp3FromUri(Uri.fromFile(File(app.cacheDir, "x.jpg").apply { writeText("not np3") }))
            waitForText("这不是合法的 NP3 文件（缺少 NCP 标识或名称）")
        }
    }
}
