package com.soldelor.ui

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.soldelor.idleUntil
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditorViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val resolver = shadowOf(app.contentResolver)
    private val media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val vm = PhotoEditorViewModel(app)

    private fun settle(done: () -> Boolean) = idleUntil(30_000, done)

    /** A row in Robolectric's fake MediaStore; its bytes are served by the shadow resolver. */
    private fun galleryPhoto(name: String, bytes: ByteArray): Uri =
        app.contentResolver.insert(media, ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, name) })!!
            .also { resolver.registerInputStream(it, bytes.inputStream()) }

    private fun galleryRows(vararg columns: String): List<List<String?>> =
        app.contentResolver.query(media, columns, null, null, null)!!.use { c ->
            List(c.count) { c.moveToPosition(it); List(columns.size) { i -> c.getString(i) } }
        }

    @Test
    fun appliesABuiltInControlToAGalleryPhotoAndSavesACopyKeepingItsDate() {
        val bmp = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 60, 40)) }
        val jpeg = File.createTempFile("src", ".jpg").apply {
            writeBytes(ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray())
            ExifInterface(path).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09") }.saveAttributes()
        }
        vm.selectPhoto(galleryPhoto("DSC_0001.JPG", jpeg.readBytes()), "DSC_0001.JPG")
        settle { vm.statusText.startsWith("已选择") }
        vm.selectControl("monochrome")
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(ContentUris.withAppendedId(media, 2), saved)  // the next row's id
        vm.applyAndSave()
        settle { !vm.isProcessing }

        assertTrue(vm.statusText, vm.statusText.startsWith("处理完成"))
        val out = saved.toByteArray()
        val px = BitmapFactory.decodeByteArray(out, 0, out.size).getPixel(16, 8)
        assertTrue(Color.red(px) - Color.blue(px) < 8)
        val exif = ExifInterface(out.inputStream())
        assertEquals("2024:05:06 07:08:09", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
        val taken = parseExifDateTimeMillis("2024:05:06 07:08:09").toString()
        val rows = galleryRows(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.IS_PENDING, MediaStore.Images.Media.DATE_TAKEN)
        assertEquals(listOf("DSC_0001_单色.JPG", "Pictures/影驿", "0", taken), rows.last())
    }

    @Test
    fun unreadableFilesShowTheirErrors() {
        vm.selectPhoto(Uri.fromFile(File("/nonexistent/DSC_0002.JPG")), "DSC_0002.JPG")
        settle { vm.statusText.startsWith("读取失败") }
        vm.applyAndSave()
        assertEquals("请先选择一张照片", vm.statusText)

        vm.selectPhoto(galleryPhoto("notes.jpg", "not a picture".toByteArray()), "notes.jpg")
        settle { vm.statusText.startsWith("已选择") }
        vm.applyAndSave()
        settle { !vm.isProcessing }
        assertTrue(vm.statusText, vm.statusText.startsWith("处理失败：无法解码这张图片"))
        assertEquals(1, galleryRows(MediaStore.Images.Media.DISPLAY_NAME).size)
    }
}
