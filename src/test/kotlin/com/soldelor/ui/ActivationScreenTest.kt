package com.soldelor.ui

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.soldelor.activation.ActivationManager
import com.soldelor.stubs.LicenseServerStub
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivationScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = LicenseServerStub()
    private val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private var refreshed = 0

    @Before
    fun pointAtStub() {
        ShadowEnvironment.addExternalDir("storage") // the device's shared storage, read by hasAllFilesAccess
        System.setProperty("soldelor.activation.api", stub.base)
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("stub", stub.certificate) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
    }

    @After
    fun stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        System.clearProperty("soldelor.activation.api")
        stub.close()
    }

    private fun show(state: ActivationManager.State) = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
        setContent { MaterialTheme { ActivationPage(state, onBack = {}, onActivated = { refreshed++ }) } }
    }

    private fun awaitText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private val trial = ActivationManager.State.Trial(remainingMs = 3_600_000, trialEndMs = 0)

    @Test
    fun malformedShortCodeShowsFormatErrorAndSendsNothing() {
        show(trial)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("ab2d ef3")
        rule.onNodeWithText("AB2D-EF3").assertExists()
        rule.onNodeWithText("激活").performClick()
        awaitText("激活码格式不对，请核对后重新输入")
        assertEquals(emptyList<String>(), stub.requests)
    }

    @Test
    fun wellFormedShortCodeReachesServerAndShowsItsRefusal() {
        show(trial)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("ab2d-ef34-gh56")
        rule.onNodeWithText("激活").performClick()
        awaitText("激活码不存在或已作废")
        assertEquals(listOf("/api/activate"), stub.requests)
        assertEquals(0, refreshed)
    }

    @Test
    fun legacyDeviceCodeIsShownAndCopiedAndWrongCodeRefused() {
        val activity = show(trial)
        rule.onNodeWithText("旧版激活码（设备码）").performClick()
        val device = ActivationManager.deviceCode(activity)
        rule.onNodeWithText(device).assertExists()
        rule.onNodeWithText("复制设备码").performScrollTo().performClick()
        rule.onNodeWithText("已复制").assertExists()
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(device, clip.getItemAt(0).text.toString())
        // 110 characters with version 2 and the server key id, but no valid signature.
        rule.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("AgE" + "A".repeat(107))
        rule.onNodeWithText("用旧码激活").performScrollTo().performClick()
        awaitText("激活码无效")
        assertEquals(emptyList<String>(), stub.requests)
    }

    @Test
    fun unbindWithoutLicenceReportsThereIsNoneAndSendsNothing() {
        show(ActivationManager.State.Activated)
        rule.onNodeWithText("解绑本机激活").performClick()
        rule.onNodeWithText("解绑").performClick()
        awaitText("本机没有已绑定的激活码，无需解绑")
        assertEquals(emptyList<String>(), stub.requests)
        assertEquals(1, refreshed)
    }
}
