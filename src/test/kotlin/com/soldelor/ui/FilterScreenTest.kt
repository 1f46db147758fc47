package com.soldelor.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soldelor.MainActivity
import com.soldelor.freshApp
import com.soldelor.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Filter tab as the app shows it, with the no-face stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilterScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = freshApp()

    @Test
    fun aPhotoWithNoFaceSaysSoAndAFilterTileSelectsItsLook() {
        val photo = Bitmap.createBitmap(IntArray(64 * 48) { 0xFFC89070.toInt() }, 64, 48, Bitmap.Config.ARGB_8888)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: CameraViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
            compose.onNodeWithText("滤镜").performClick()
            vm.filterBaseBmp = photo
            vm.rebuildFilterPreview()
            idleUntil(10_000) { vm.filterPreviewBmp != null }
            compose.onNodeWithText("美妆").performClick()
            compose.onNodeWithText("未检测到人脸", substring = true).assertExists()
            compose.onNodeWithText("内置滤镜").performClick()
            compose.onNodeWithText("经典铬").performSemanticsAction(SemanticsActions.OnClick)
            assertEquals(FilterKind.CLASSIC_CHROME, vm.filterKind)
        }
    }
}
