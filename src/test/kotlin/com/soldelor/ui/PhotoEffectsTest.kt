package com.soldelor.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEffectsTest {
    private val n = 192

    /** Textured skin tone, a bright band at the top and a dark dot in the middle. */
    private fun picture(): Bitmap {
        val px = IntArray(n * n) { i ->
            val x = i % n; val y = i / n
            val t = (x * 7 + y * 13) % 21 - 10
            when {
                y < 20 -> 0xFFFAFAF5.toInt()
                (x - 96) * (x - 96) + (y - 96) * (y - 96) < 4 -> 0xFF503028.toInt()
                else -> (0xFF shl 24) or ((205 + t) shl 16) or ((160 + t) shl 8) or (135 + t)
            }
        }
        return Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888)
    }

    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    private fun changed(src: Bitmap, out: Bitmap) = !pixels(src).contentEquals(pixels(out))

    private fun ring(cx: Float, cy: Float, rx: Float, ry: Float, k: Int) =
        List(k) { PointF(cx + rx * cos(it * 6.2832f / k), cy + ry * sin(it * 6.2832f / k)) }

    private fun face(eyeRadius: Float = 20f, withLids: Boolean = true): FaceRegion {
        val eyes = listOf(EyeMark(PointF(74f, 80f), eyeRadius), EyeMark(PointF(118f, 80f), eyeRadius))
        val lids = if (!withLids) emptyList() else eyes.map { e -> List(5) { PointF(e.center.x - 12f + 6f * it, e.center.y - 6f + (it - 2) * (it - 2) * 1.4f) } }
        val brows = eyes.map { e -> ring(e.center.x, 60f, 14f, 3f, 8) }
        val box = Rect(48, 32, 144, 160)
        val marks = FaceMarks(
            ring(96f, 96f, 48f, 64f, 36), ring(96f, 128f, 16f, 8f, 12), brows, eyes, lids,
            listOf(PointF(72f, 112f), PointF(120f, 112f)), PointF(96f, 108f),
            listOf(PointF(80f, 128f), PointF(112f, 128f)), PointF(96f, 160f), PointF(96f, 36f), box,
        )
        return FaceRegion(12, 12, FloatArray(144) { 1f }, listOf(box), 150f, 205, 160, 135, 100,
            eyes, PointF(96f, 128f), 16f, listOf(marks))
    }

    @Test
    fun builtInFiltersGiveTheirLookAndStrengthZeroTheOriginal() {
        val src = picture()
        val faceOnly = setOf(FilterKind.FACE_OIL, FilterKind.FACE_WARM, FilterKind.FACE_COOL, FilterKind.FACE_ROSY)
        for (kind in FilterKind.entries) {
            if (kind == FilterKind.NONE) continue
            if (kind in faceOnly) assertSame(kind.name, src, applyFilter(src, kind, 1f, null))
            else assertTrue(kind.name, changed(src, applyFilter(src, kind, 1f, null)))
        }
        assertFalse(changed(src, applyFilter(src, FilterKind.VELVIA, 0f, null)))
        val mono = pixels(applyFilter(src, FilterKind.ACROS, 1f, null))[n * 50 + 20]
        assertEquals((mono shr 16) and 0xFF, mono and 0xFF)
    }

    @Test
    fun builtInCubeAssetsParseAndApply() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        for (lut in BuiltinLuts.ALL) assertNotNull(lut.id, BuiltinLuts.load(ctx, lut))
        val amber = BuiltinLuts.load(ctx, BuiltinLuts.byId("slay_amber")!!)!!
        val src = picture()
        val out = pixels(applyLut3D(src, amber, 1f, null))
        assertTrue((out[n * 50 + 20] and 0xFF) < (pixels(src)[n * 50 + 20] and 0xFF))
    }

    @Test
    fun xmpRecipeApplies() {
        val xmp = """<x:xmpmeta><rdf:Description crs:Exposure2012="+0.50" crs:Contrast2012="-40"
            crs:ConvertToGrayscale="True" crs:Temperature="20"/></x:xmpmeta>"""
        val recipe = parseXmpPreset(xmp)!!
        assertTrue(recipe.mono && recipe.sCurve < 0f)
        val src = picture()
        val out = applyRecipe(src, recipe, 1f, null)
        val p = pixels(out)[n * 50 + 20]
        assertTrue(changed(src, out) && ((p shr 16) and 0xFF) == ((p shr 8) and 0xFF))
    }

    @Test
    fun retouchQualityAndFilmStepsChangeThePicture() {
        val src = picture()
        assertTrue(changed(src, smoothSkinBitmap(src, 1f, null)))
        for (q in listOf(QualityParams(denoise = 1f), QualityParams(sharpen = 1f), QualityParams(clarity = 1f),
            QualityParams(vignette = 1f), QualityParams(highlight = 1f), QualityParams(shadow = 1f))) {
            assertTrue(q.toString(), changed(src, applyQuality(src, q)))
        }
        assertTrue(changed(src, applyFilmTexture(src, grain = 1f)))
        assertTrue(changed(src, applyFilmTexture(src, halation = 1f)))
        assertTrue(changed(src, applyFilmTexture(src, softFocus = 1f)))
        val healed = pixels(healSpots(src, listOf(floatArrayOf(0.5f, 0.5f))))[n * 96 + 96]
        assertTrue(((healed shr 16) and 0xFF) > 150)
    }

    @Test
    fun slimFaceAtTheRightEdgeSamplesOnlyPixelsThatAreThere() {
        // Red 100, and 200 in the last two columns, where the face's cheek ends.
        val w = 64
        val src = Bitmap.createBitmap(IntArray(w * w) { if (it % w >= 62) 0xFFC86464.toInt() else 0xFF646464.toInt() }, w, w, Bitmap.Config.ARGB_8888)
        val box = Rect(20, 10, 62, 50)
        val face = FaceRegion(12, 12, FloatArray(144) { 1f }, listOf(box), 100f, 100, 100, 100, 100, marks = listOf(FaceMarks(box = box)))
        assertTrue(pixels(slimFace(src, face, 1f)).all { (it shr 16 and 0xFF) <= 200 })
    }

    @Test
    fun faceStepsWorkOnAGivenFaceAndTheStandInFindsNone() {
        val src = picture()
        val face = face()
        assertTrue(changed(src, warpPortrait(src, face, ShapeParams(eye = 1f, slim = 1f))))
        assertTrue(changed(src, retouchPortrait(src, face, brighten = 1f, eyes = 1f)))
        assertTrue(changed(src, applyMakeup(src, face, lip = 1f, lipColor = MakeupPalette.LIP[3])))
        assertTrue(changed(src, applyMakeup(src, face, lash = 1f)))
        assertTrue(changed(src, applyMakeup(src, face, eyeliner = 1f)))
        // Smaller eyes (radius 10) still get eyeliner, along the lids or on the arc without them.
        assertTrue(changed(src, applyMakeup(src, face(eyeRadius = 10f), eyeliner = 1f)))
        assertTrue(changed(src, applyMakeup(src, face(eyeRadius = 10f, withLids = false), eyeliner = 1f)))
        assertTrue(changed(src, applyFilter(src, FilterKind.FACE_WARM, 1f, face)))

        FaceDetectionContext.appContext = ApplicationProvider.getApplicationContext()
        val found = analyzeFaceRegion(src)
        assertNull(found)
        assertSame(src, warpPortrait(src, found, ShapeParams(slim = 1f)))
        assertSame(src, retouchPortrait(src, found, brighten = 1f))
        assertSame(src, applyMakeup(src, found, lip = 1f))
    }
}
