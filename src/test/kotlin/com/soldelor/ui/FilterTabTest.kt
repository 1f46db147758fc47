package com.soldelor.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.soldelor.idleUntil
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/** The Filter tab's editor: open a phone photo, looks, LUTs, XMP, grading and the portrait tools. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilterTabTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun waitFor(cond: () -> Boolean) = idleUntil(15_000, cond)

    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    /** A skin-toned JPEG with texture and a dark dot in the middle. */
    private fun jpeg(): ByteArray {
        val n = 160
        val px = IntArray(n * n) { i ->
            val x = i % n; val y = i / n; val t = (x * 7 + y * 13) % 21 - 10
            if ((x - 80) * (x - 80) + (y - 80) * (y - 80) < 9) 0xFF503028.toInt()
            else (0xFF shl 24) or ((200 + t) shl 16) or ((150 + t) shl 8) or (125 + t)
        }
        return ByteArrayOutputStream().also { Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    /** A view model with the test photo open from the phone. */
    private fun opened(): CameraViewModel = CameraViewModel(app).also { vm ->
        vm.pickFilterPhoto(file("DSC_0001.JPG", jpeg()))
        waitFor { vm.filterBaseBmp != null && !vm.filterBusy && vm.filterPreviewBmp === vm.filterBaseBmp }
    }

    /** Runs [edit] and waits for a preview other than [before]; returns it. */
    private fun CameraViewModel.previewAfter(before: Bitmap? = filterPreviewBmp, edit: CameraViewModel.() -> Unit): Bitmap {
        edit()
        waitFor { filterPreviewBmp !== before }
        return filterPreviewBmp!!
    }

    private fun CameraViewModel.differsFromBase(b: Bitmap) = !pixels(b).contentEquals(pixels(filterBaseBmp!!))

    @Test
    fun galleryPhotoOpensAndABuiltInFilterChangesThePreviewUntilStrengthZero() {
        val vm = opened()
        assertEquals(-1, vm.filterPhoto!!.handle)
        assertEquals("DSC_0001.JPG", vm.filterPhoto!!.filename)
        assertTrue(vm.differsFromBase(vm.previewAfter { chooseFilter(FilterKind.CLASSIC_CHROME) }))
        assertSame(vm.filterBaseBmp, vm.previewAfter { setStrength(0f) })
    }

    @Test
    fun aBuiltInLutThenAnImportedCubeApply() {
        val vm = opened()
        val lut = BuiltinLuts.ALL.first()
        val byBuiltin = vm.previewAfter { chooseBuiltinLut(lut) }
        assertEquals(lut.id, vm.builtinLutId)
        assertTrue(vm.differsFromBase(byBuiltin))
        // A 2³ cube that inverts every colour.
        val cube = "LUT_3D_SIZE 2\n" + (0 until 8).joinToString("\n") { i -> "${1 - i % 2} ${1 - i / 2 % 2} ${1 - i / 4}" }
        val inverted = vm.previewAfter(byBuiltin) { loadLut(file("invert.cube", cube.toByteArray())) }
        assertNull(vm.builtinLutId)
        assertEquals("invert", vm.customLutName)
        val base = vm.filterBaseBmp!!.getPixel(10, 10)
        assertEquals(255.0 - (base shr 16 and 0xFF), (inverted.getPixel(10, 10) shr 16 and 0xFF).toDouble(), 3.0)
    }

    @Test
    fun anXmpRecipeApplies() {
        val vm = opened()
        val xmp = """<x:xmpmeta><rdf:Description crs:Exposure2012="+1.00" crs:Saturation="-60"/></x:xmpmeta>"""
        val p = vm.previewAfter { loadLut(file("warm.xmp", xmp.toByteArray())) }
        assertEquals("warm", vm.customLutName)
        assertTrue(vm.customRecipe != null && vm.differsFromBase(p))
    }

    @Test
    fun aFileThatIsNeitherCubeNorXmpReportsTheFailure() {
        val vm = opened()
        vm.loadLut(file("notes.txt", "just some notes".toByteArray()))
        waitFor { vm.statusText.startsWith("不是可用的预设") }
        assertSame(vm.filterBaseBmp, vm.filterPreviewBmp)
    }

    @Test
    fun aGradingChangeShowsInThePreview() {
        val vm = opened()
        val p = vm.previewAfter { updateGrade(GradeParams(exposure = 0.6f)) }
        assertTrue((p.getPixel(10, 10) shr 8 and 0xFF) > (vm.filterBaseBmp!!.getPixel(10, 10) shr 8 and 0xFF))
    }

    @Test
    fun skinSmoothingQualityFilmAndSpotHealEachChangeThePreview() {
        val edits: List<CameraViewModel.() -> Unit> = listOf(
            { editPortrait { skinSmooth = 0.8f } },
            { editPortrait { portraitSharpen = 0.8f } },
            { editPortrait { filmGrain = 0.8f } },
            { addSpot(0.5f, 0.5f) },
        )
        for (edit in edits) {
            val vm = opened()
            assertTrue(vm.differsFromBase(vm.previewAfter(edit = edit)))
        }
    }

    @Test
    fun withNoFaceFoundPortraitAndMakeupLeaveThePhoto() {
        val vm = opened()
        vm.previewAfter(null) { editPortrait { portraitBrighten = 1f; portraitLip = 1f; portraitLipColor = 3; shape = ShapeParams(slim = 1f) } }
        assertSame(vm.filterBaseBmp, vm.filterPreviewBmp)
        assertFalse(vm.filterHasFace)
    }

    @Test
    fun theSavedPhotoCarriesTheSameEditsAsThePreview() {
        val vm = opened()
        vm.previewAfter { chooseFilter(FilterKind.CLASSIC_CHROME) }
        val preview = vm.previewAfter { editPortrait { portraitSharpen = 0.8f; portraitVignette = 0.8f } }
        vm.saveFilter()
        waitFor { vm.filterSavedPath != null }
        val saved = app.contentResolver.openInputStream(Uri.parse(vm.filterSavedPath))!!.use { BitmapFactory.decodeStream(it) }
        fun meanDiff(a: Bitmap) = pixels(a).zip(pixels(saved)).sumOf { (x, y) -> (0..16 step 8).sumOf { abs((x shr it and 0xFF) - (y shr it and 0xFF)) } } / (3.0 * saved.width * saved.height)
        assertEquals(preview.width, saved.width)
        assertTrue(meanDiff(preview) < 3.0 && meanDiff(vm.filterBaseBmp!!) > 3 * meanDiff(preview))
    }
}
