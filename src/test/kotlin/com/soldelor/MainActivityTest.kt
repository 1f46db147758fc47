package com.soldelor

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import com.soldelor.ui.CameraViewModel
import com.soldelor.ui.StyleIntakeBus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = freshApp()

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent)

    @Test
    fun freshStartShowsConnectTabWithTrialBanner() {
        launch().use {
            compose.onNodeWithText("连接相机").assertExists()
            compose.onNodeWithText("试用", substring = true).assertExists()
        }
    }

    @Test
    fun bottomBarSwitchesTabsAndBackReturnsToConnect() {
        launch().use { scenario ->
            compose.onNodeWithText("图库").performClick()
            compose.onNodeWithText("连接相机").assertDoesNotExist()
            compose.onNodeWithText("滤镜").performClick()
            compose.waitForIdle()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("连接相机").assertExists()
        }
    }

    @Test
    fun backOnTheActivationAndSettingsPagesGoesUpOnePage() {
        launch().use { scenario ->
            compose.onNodeWithText("设置").performClick()
            compose.onNodeWithText("激活码").performClick()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("保存方式").assertExists()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("连接相机").assertExists()
            assertFalse(scenario.state == androidx.lifecycle.Lifecycle.State.DESTROYED)
        }
    }

    @Test
    fun crashRecordShowsDialogAndIgnoreDeletesIt() {
        val crash = File(context.filesDir, "crash.txt").apply { writeText("v\n线程：main\n\nboom") }
        launch().use {
            compose.onNodeWithText("影驿上次闪退了").assertExists()
            compose.onNodeWithText("忽略").performClick()
            compose.onNodeWithText("影驿上次闪退了").assertDoesNotExist()
            assertFalse(crash.exists())
        }
    }

    @Test
    fun endedTrialShowsTheBlockingActivationScreen() {
        context.getSharedPreferences("yy_activation", Context.MODE_PRIVATE).edit()
            .putLong("trial_start_ms", System.currentTimeMillis() - 4L * 24 * 3600_000).commit()
        launch().use {
            compose.onNodeWithText("影驿试用已结束").assertExists()
            compose.onNodeWithText("连接相机").assertDoesNotExist()
        }
    }

    @Test
    fun sharedImageOrLinkGoesToStyleIntakeAndTheFilterTab() {
        val image = Uri.parse("content://media/external/images/media/7")
        launch(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, image)).use {
            compose.onNodeWithText("连接相机").assertDoesNotExist()
            // The Filter tab has taken the image to make a style of it.
            assertNull(StyleIntakeBus.take().first)
        }
        // Nothing listens on port 9: the link is taken out of the text and its download fails.
        launch(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "看这张 http://127.0.0.1:9/a.jpg")).use { scenario ->
            lateinit var vm: CameraViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
            compose.waitUntil(20_000) { vm.styleNote.startsWith("下载失败") }
        }
    }

    @Test
    fun viewedOrSharedNp3GoesToPresetInboxAndTheFilterTabButNotToStyles() {
        val np3 = Uri.parse("content://downloads/my.np3")
        val before = PresetInbox.tick
        launch(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
            .setDataAndType(np3, "application/octet-stream")).use { scenario ->
            assertTrue(PresetInbox.tick > before)
            compose.onNodeWithText("连接相机").assertDoesNotExist()
            // A rotation recreates the activity with the same intent, which was already taken.
            val taken = PresetInbox.tick
            scenario.recreate()
            assertEquals(taken, PresetInbox.tick)
        }
        launch(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, np3)).use { scenario ->
            assertTrue(PresetInbox.tick > before + 1)
            lateinit var vm: CameraViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
            compose.waitForIdle()
            assertEquals(false to "", vm.styleBusy to vm.styleNote)
        }
    }
}
