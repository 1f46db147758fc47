package com.soldelor

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soldelor.ptp.Ptp
import com.soldelor.stubs.UpdateServer
import com.soldelor.transfer.AppUpdater
import com.soldelor.transfer.CameraAccountStore
import com.soldelor.ui.CameraViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = freshApp()

    private fun openSettings(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.onNodeWithText("设置").performClick() }

    private fun checkUpdateAt(address: String) {
        compose.onNodeWithText("更新地址").performScrollTo().performTextReplacement(address)
        compose.onNodeWithText("检查更新").performClick()
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("检查更新失败").or(hasText("发现新版本", substring = true))).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The apk that the build made for this run: the app's manifest and resources, not signed. */
    private fun builtApk(): ByteArray = File("target/resources.ap_").readBytes()

    @Test
    fun newerVersionDownloadsVerifiesAndIsRefusedBySignerCheck() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        UpdateServer(BuildConfig.VERSION_CODE + 1, "9.9.9", builtApk(), notes = "修复若干问题").use { server ->
            openSettings().use { scenario ->
                checkUpdateAt(server.address)
                compose.onNodeWithText("修复若干问题").assertExists()
                var vm: CameraViewModel? = null
                scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
                compose.onNodeWithText("立即更新").performScrollTo().performClick()
                // Polled on the view model: Compose is not always idle while the download runs.
                val end = System.currentTimeMillis() + 60_000
                while (vm!!.updateError == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    Thread.sleep(20)
                }
                assertEquals("安装失败", vm!!.updateStatus)
                assertEquals("更新包签名与当前 App 不一致，已拒绝安装（可能被替换过）", vm!!.updateError)
                val apk = File(AppUpdater.updatesDir(app), "Soldelor-9.9.9-${BuildConfig.VERSION_CODE + 1}.apk")
                assertTrue(apk.isFile)
            }
        }
    }

    @Test
    fun wrongSha256IsRefused() {
        UpdateServer(BuildConfig.VERSION_CODE + 1, "9.9.9", builtApk(), wrongSha256 = true).use { server ->
            openSettings().use {
                checkUpdateAt(server.address)
                compose.onNodeWithText("立即更新").performScrollTo().performClick()
                compose.waitUntil(60_000) { compose.onAllNodes(hasText("下载失败")).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("SHA256 校验不通过", substring = true).assertExists()
            }
        }
    }

    @Test
    fun addressThatIsNotHttpShowsTheUpdatersMessage() {
        openSettings().use {
            checkUpdateAt("ftp://127.0.0.1/update.json")
            compose.onNodeWithText("更新地址必须以 http:// 或 https:// 开头", substring = true).assertExists()
        }
    }

    @Test
    fun rememberedCameraCanBeDeletedAndStaysGone() {
        val info = Ptp.DeviceInfo(100, 10, 100, "", 0, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), "Nikon Corporation", "Z 6III", "1.0", "7001234")
        CameraAccountStore.record(app, info, "127.0.0.1")
        openSettings().use {
            compose.onNodeWithText("Nikon Corporation Z 6III").performScrollTo().assertExists()
            compose.onNodeWithText("删除").performScrollTo().performClick()
            compose.onAllNodes(hasText("删除"))[1].performClick()
            compose.onNodeWithText("还没有连接过相机").performScrollTo().assertExists()
        }
        openSettings().use { compose.onNodeWithText("还没有连接过相机").performScrollTo().assertExists() }
        assertEquals(emptyList<Any>(), CameraAccountStore.list(app))
    }

    @Test
    fun chosenSaveModePersists() {
        openSettings().use { compose.onNodeWithText("只存滤镜图").performScrollTo().performClick() }
        // Read by the next start's view model. Its start-up loads end before the test does, so none
        // of them writes state while Robolectric resets the looper for the next test.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: CameraViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
            assertEquals(CameraViewModel.SaveMode.FILTERED_ONLY, vm.saveMode)
            compose.waitUntil(30_000) { vm.np3FolderPresets.isNotEmpty() }
        }
    }
}
