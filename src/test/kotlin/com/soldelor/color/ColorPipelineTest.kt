package com.soldelor.color

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ColorPipelineTest {
    private fun halves(w: Int, h: Int) = PhotoPipeline.RgbImage(w, h, ByteArray(w * h * 3) { i ->
        val left = (i / 3) % w < w / 2
        (if ((i % 3 == 0) == left) 180 else 60).toByte()
    })

    private fun mean(img: PhotoPipeline.RgbImage) = img.pixels.sumOf { it.toInt() and 0xFF } / img.pixels.size

    @Test
    fun processFileUprightsAnExifRotatedJpegAndProcessesIt() {
        val jpeg = ByteArrayOutputStream().also {
            ImageIO.write(PicturePipelineAdapter.toBufferedImage(halves(32, 16)), "jpg", it)
        }.toByteArray()
        // APP1 "Exif" with IFD0 holding Orientation = 6 (rotate 90° clockwise), after the JFIF APP0.
        val tiff = byteArrayOf(77, 77, 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0)
        val app1 = byteArrayOf(-1, -31, 0, (2 + 6 + tiff.size).toByte()) + "Exif".toByteArray() + byteArrayOf(0, 0) + tiff
        val source = File(createTempDirectory().toFile(), "DSC_0001.JPG")
        source.writeBytes(jpeg.copyOfRange(0, 20) + app1 + jpeg.copyOfRange(20, jpeg.size))

        val (result, out) = PhotoFileProcessor.processFile(source, PictureControlEngine.BUILTIN.getValue("vivid"))

        assertEquals(6, result.metadata.orientation)
        assertEquals("DSC_0001_鲜艳.JPG", out.name)
        assertTrue(result.meanAbsDifference > 0.005f)
        val img: BufferedImage = ImageIO.read(out)
        assertEquals(16 to 32, img.width to img.height)
        // The left (red) half of the sensor image is now on top, the right (blue) half below.
        val top = img.getRGB(8, 4); val bottom = img.getRGB(8, 28)
        assertTrue((top shr 16 and 0xFF) > (top and 0xFF) + 60)
        assertTrue((bottom and 0xFF) > (bottom shr 16 and 0xFF) + 60)
    }

    @Test
    fun np3WrittenByTheAppAndReadBackIsAppliedByThePipeline() {
        val brighter = IntArray(257) { (sqrt(it / 256.0) * 32767).toInt() }
        val np3 = Np3.serialize(Np3.PictureControl(name = "BRIGHT", saturation = 40, toneCurveRaw = brighter))
        assertEquals("BRIGHT", Np3Record.build(np3)?.name)

        val entry = PhotoPipeline.buildControlList(listOf(Np3.parse(np3))).last()
        val source = halves(8, 8)
        val out = PhotoPipeline.process(source, entry.control)

        assertTrue(entry.isImported)
        assertEquals("BRIGHT", entry.displayName)
        assertTrue(mean(out) > mean(source) + 20)
        // A file cut short inside its curve block is a failure to parse, not a crash.
        val commented = Np3.serialize(Np3.PictureControl(name = "BRIGHT", comment = "c", toneCurveRaw = brighter))
        assertTrue(Np3.parseOrFailure(commented.copyOf(commented.size - 100)) is Np3.Result.Failure)
    }

    @Test
    fun aShadowsBandTintsDarkPixelsAndBarelyTouchesBrightOnes() {
        val rgb = floatArrayOf(0.1f, 0.1f, 0.1f, 0.9f, 0.9f, 0.9f)
        PictureControlEngine.applyGrading(rgb, 2, listOf(PictureControlEngine.GradingBand(PictureControlEngine.GradeZone.SHADOWS, 0f, 1f, 1f)))
        assertTrue(rgb[0] > rgb[1] + 0.01f)
        for (c in 3..5) assertEquals(0.9f, rgb[c], 0.01f)
    }

    @Test
    fun monochromeControlGivesGreyPixels() {
        val out = PhotoPipeline.process(halves(8, 8), PictureControlEngine.BUILTIN.getValue("monochrome"))
        for (i in 0 until out.pixelCount) {
            assertEquals(out.pixels[i * 3], out.pixels[i * 3 + 1])
            assertEquals(out.pixels[i * 3], out.pixels[i * 3 + 2])
        }
    }
}
