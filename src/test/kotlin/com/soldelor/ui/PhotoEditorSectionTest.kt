package com.soldelor.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.soldelor.MainActivity
import com.soldelor.freshApp
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoEditorSectionTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = freshApp()

    @Test
    fun importedNp3IsOfferedAsAControlOnTheFilterTab() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("滤镜").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("用 NP3「", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasText("用 NP3「", substring = true))[0].performScrollTo().performClick()
            compose.onNodeWithText("可用于处理照片", substring = true).assertExists()
        }
    }
}
