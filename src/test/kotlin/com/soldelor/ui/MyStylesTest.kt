package com.soldelor.ui

import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soldelor.MainActivity
import com.soldelor.freshApp
import com.soldelor.idleUntil
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** 我的风格: a look taken from a reference photo (shared, picked or linked), then renamed, favourited, deleted, exported. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyStylesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = freshApp()

    private fun waitFor(cond: () -> Boolean) = idleUntil(20_000, cond)

    private fun png(px: IntArray, w: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(px, w, px.size / w, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A dark, warm reference: luma about 44..137, red well above blue. */
    private fun reference() = png(IntArray(100 * 20) { i -> val x = i % 100; Color.rgb(60 + x, 40 + x, 20 + x / 2) }, 100)

    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    private fun CameraViewModel.made(uri: Uri) = apply { newStyleFromUri(uri); waitFor { !styleBusy } }

    /** The new style is selected, and in the preview it turns a light grey picture darker and warmer, like the reference. */
    private fun assertSelectedStylePullsGreyTowardReference(vm: CameraViewModel) {
        assertEquals(vm.styleNote, vm.customStyles.last().id, vm.customStyleId)
        vm.filterBaseBmp = Bitmap.createBitmap(IntArray(16 * 16) { Color.rgb(200, 200, 200) }, 16, 16, Bitmap.Config.ARGB_8888)
        vm.rebuildFilterPreview()
        waitFor { vm.filterPreviewBmp != null }
        val p = vm.filterPreviewBmp!!.getPixel(8, 8)
        assertTrue(Integer.toHexString(p), Color.green(p) < 170 && Color.red(p) > Color.blue(p) + 10)
    }

    @Test
    fun aSharedImageBecomesTheSelectedStyle() {
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, file("ref.png", reference()))
        ActivityScenario.launch<MainActivity>(share).use { scenario ->
            lateinit var vm: CameraViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[CameraViewModel::class.java] }
            compose.waitForIdle()
            waitFor { vm.customStyles.isNotEmpty() && !vm.styleBusy }
            assertSelectedStylePullsGreyTowardReference(vm)
        }
    }

    @Test
    fun anImageLinkOnALocalServerBecomesTheSelectedStyle() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ref.png") { ex -> val b = reference(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        server.start()
        try {
            val vm = CameraViewModel(app)
            vm.newStyleFromUrl("http://127.0.0.1:${server.address.port}/ref.png")
            waitFor { !vm.styleBusy }
            assertSelectedStylePullsGreyTowardReference(vm)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun anUnreadableFileAndABlankImageSaySo() {
        val vm = CameraViewModel(app).made(file("notes.jpg", "not a picture".toByteArray()))
        assertTrue(vm.styleNote, vm.styleNote.startsWith("这张图读不出来"))
        vm.made(file("blank.png", png(IntArray(32 * 32), 32)))
        assertTrue(vm.styleNote, vm.styleNote.startsWith("图太小或几乎全透明"))
        assertTrue(vm.customStyles.isEmpty())
    }

    @Test
    fun renameFavouriteAndDeletePersistAcrossARestartAndANewStyleTakesAFreeNumber() {
        val vm = CameraViewModel(app)
        repeat(3) { vm.made(file("ref$it.png", reference())) }
        val (a, b, c) = vm.customStyles.map { it.id }
        vm.renameCustomStyle(a, "暖调")
        vm.toggleFavoriteStyle(a)
        vm.deleteCustomStyle(b)
        assertEquals(listOf(a, c), vm.customStyles.map { it.id })
        val again = CameraViewModel(app)
        assertEquals(listOf(Triple(a, "暖调", true), Triple(c, "我的风格 3", false)), again.customStyles.map { Triple(it.id, it.name, it.favorite) })
        again.made(file("ref3.png", reference()))
        assertEquals(setOf("暖调", "我的风格 3", "我的风格 1"), again.customStyles.map { it.name }.toSet())
    }

    @Test
    fun exportWritesACubeToDownloadsThatParsesBack() {
        val vm = CameraViewModel(app).made(file("ref.png", reference()))
        val style = vm.customStyles.single()
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        vm.exportStyleCube(style)
        waitFor { !vm.styleBusy }
        assertEquals("已导出：下载/影驿滤镜/我的风格 1.cube", vm.styleNote)
        val back = Lut3D.parseCube(saved.toString())!!
        val (x, y) = FloatArray(3) to FloatArray(3)
        back.sample(0.3f, 0.6f, 0.9f, x)
        style.lut.sample(0.3f, 0.6f, 0.9f, y)
        for (i in 0..2) assertEquals(y[i], x[i], 1e-4f)
    }
}
