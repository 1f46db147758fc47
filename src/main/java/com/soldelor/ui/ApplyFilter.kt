/*
 * Renders a built-in FilterKind: each kind's look is a Recipe, chosen to fit its label and
 * category, and goes through applyRecipe. The four FACE_ kinds ("仅脸…") reach only the detected
 * face: their result is blended in by the face mask, and without a face the source comes back.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import kotlin.math.roundToInt

private val FACE_ONLY = setOf(FilterKind.FACE_OIL, FilterKind.FACE_WARM, FilterKind.FACE_COOL, FilterKind.FACE_ROSY)

fun applyFilter(src: Bitmap, kind: FilterKind, strength: Float, face: FaceRegion?): Bitmap {
    val faceOnly = kind in FACE_ONLY
    if (faceOnly && face?.hasFace != true) return src
    val out = applyRecipe(src, filterRecipe(kind), strength, face)
    if (!faceOnly) return out
    val w = src.width; val h = src.height
    val a = IntArray(w * h); val b = IntArray(w * h)
    src.getPixels(a, 0, w, 0, 0, w, h); out.getPixels(b, 0, w, 0, 0, w, h)
    for (i in a.indices) {
        val m = face!!.at(i % w, i / w, w, h)
        fun ch(sh: Int): Int {
            val s = (a[i] ushr sh) and 0xFF
            return (s + (((b[i] ushr sh) and 0xFF) - s) * m).roundToInt().coerceIn(0, 255)
        }
        b[i] = (a[i] and 0xFF000000.toInt()) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }
    out.setPixels(b, 0, w, 0, 0, w, h)
    return out
}

private fun t(r: Float, g: Float, b: Float) = Triple(r, g, b)

/** 六个色相段（红、黄、绿、青、蓝、品红），每段：色相偏移°、饱和度增减、明度增减。 */
private fun hsl(vararg v: Float) = v

/** 每种滤镜的配方。 */
private fun filterRecipe(kind: FilterKind): Recipe = when (kind) {
    FilterKind.NONE -> Recipe()
    FilterKind.CLASSIC_CHROME -> Recipe(sCurve = 0.25f, saturation = 0.8f, shadowTint = t(-0.01f, 0f, 0.02f), highlightTint = t(0.01f, 0.005f, -0.01f))
    FilterKind.VELVIA -> Recipe(sCurve = 0.3f, saturation = 1.45f, vibrance = 0.3f)
    FilterKind.ASTIA -> Recipe(sCurve = -0.1f, highlightRoll = 0.2f, saturation = 1.05f, skinLift = 0.05f)
    FilterKind.ACROS -> Recipe(sCurve = 0.3f, mono = true, monoW = t(0.3f, 0.6f, 0.1f))
    FilterKind.CLASSIC_NEG -> Recipe(sCurve = 0.35f, curveBlack = 0.03f, saturation = 0.85f, shadowTint = t(0f, 0.01f, 0.02f), highlightTint = t(0.02f, 0.01f, -0.01f))
    FilterKind.PRO_NEG_HI -> Recipe(sCurve = 0.3f, saturation = 0.95f, skinProtect = 0.6f)
    FilterKind.MELANCHOLY -> Recipe(blackLift = 0.05f, gainR = 0.95f, gainB = 1.06f, saturation = 0.7f)
    FilterKind.SUMMER -> Recipe(gainR = 1.05f, gainG = 1.03f, gammaG = 1.05f, saturation = 1.2f, vibrance = 0.2f)
    FilterKind.CINEMA -> Recipe(sCurve = 0.3f, saturation = 0.9f, shadowTint = t(-0.02f, 0.01f, 0.03f), highlightTint = t(0.03f, 0.01f, -0.02f))
    FilterKind.AUTUMN -> Recipe(gainR = 1.08f, gainB = 0.9f, saturation = 1.15f, hsl = hsl(0f, 0.1f, 0f, -8f, 0.2f, 0f, -25f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
    FilterKind.PURE -> Recipe(highlightRoll = 0.15f, gammaR = 1.1f, gammaG = 1.1f, gammaB = 1.1f, saturation = 0.9f, skinLift = 0.08f)
    FilterKind.CREAMY -> Recipe(sCurve = -0.1f, blackLift = 0.04f, gainR = 1.03f, gainB = 0.97f, saturation = 0.9f, skinLift = 0.1f)
    FilterKind.PEACH -> Recipe(gainR = 1.06f, gainG = 0.98f, gainB = 1.02f, highlightTint = t(0.02f, -0.005f, 0.01f), saturation = 1.05f, skinLift = 0.06f)
    FilterKind.COOL_WHITE -> Recipe(gainR = 0.97f, gainB = 1.05f, gammaR = 1.12f, gammaG = 1.12f, gammaB = 1.12f, saturation = 0.88f, skinLift = 0.1f)
    FilterKind.WARM_PORTRAIT -> Recipe(gainR = 1.08f, gainB = 0.92f, highlightTint = t(0.02f, 0.01f, -0.01f), skinLift = 0.05f)
    FilterKind.WEDDING -> Recipe(sCurve = -0.15f, blackLift = 0.05f, highlightRoll = 0.25f, gammaR = 1.1f, gammaG = 1.1f, gammaB = 1.1f, saturation = 0.9f)
    FilterKind.FACE_OIL -> Recipe(sCurve = 0.25f, saturation = 1.3f, clarity = 0.4f, skinProtect = 0f)
    FilterKind.FACE_WARM -> Recipe(gainR = 1.1f, gainB = 0.9f, skinProtect = 0f)
    FilterKind.FACE_COOL -> Recipe(gainR = 0.94f, gainB = 1.08f, gammaR = 1.08f, gammaG = 1.08f, gammaB = 1.08f, skinProtect = 0f)
    FilterKind.FACE_ROSY -> Recipe(gainR = 1.08f, gainG = 0.97f, saturation = 1.1f, skinProtect = 0f)
    FilterKind.FRESH_JP -> Recipe(sCurve = -0.15f, blackLift = 0.06f, gainG = 1.02f, gainB = 1.03f, gammaR = 1.12f, gammaG = 1.12f, gammaB = 1.12f, saturation = 0.85f)
    FilterKind.CLEAR -> Recipe(sCurve = 0.1f, gammaR = 1.06f, gammaG = 1.06f, gammaB = 1.06f, vibrance = 0.3f, clarity = 0.3f)
    FilterKind.AIRY -> Recipe(sCurve = -0.2f, blackLift = 0.08f, highlightRoll = 0.2f, gammaR = 1.15f, gammaG = 1.15f, gammaB = 1.15f, saturation = 0.8f)
    FilterKind.SUMMER_TALE -> Recipe(blackLift = 0.04f, gainG = 1.03f, gainB = 1.04f, gammaR = 1.1f, gammaG = 1.1f, gammaB = 1.1f, highlightTint = t(0.01f, 0.02f, 0f), saturation = 0.9f)
    FilterKind.SAKURA -> Recipe(gainR = 1.05f, gainG = 0.97f, gainB = 1.04f, gammaR = 1.08f, gammaG = 1.08f, gammaB = 1.08f, saturation = 0.95f)
    FilterKind.VISTA -> Recipe(sCurve = 0.35f, saturation = 1.15f, vibrance = 0.4f, clarity = 0.35f)
    FilterKind.CLEAR_PEAKS -> Recipe(highlightRoll = 0.2f, gainB = 1.03f, vibrance = 0.3f, clarity = 0.45f)
    FilterKind.JOURNEY -> Recipe(sCurve = 0.15f, blackLift = 0.03f, gainR = 1.04f, saturation = 1.05f)
    FilterKind.GOLDEN_HOUR -> Recipe(gainR = 1.12f, gainG = 1.03f, gainB = 0.85f, highlightTint = t(0.03f, 0.015f, -0.02f), saturation = 1.1f)
    FilterKind.BLUE_SKY -> Recipe(highlightRoll = 0.15f, vibrance = 0.2f, hsl = hsl(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.2f, 0f, 0f, 0.35f, -0.1f, 0f, 0f, 0f))
    FilterKind.TEAL_ORANGE -> Recipe(sCurve = 0.3f, shadowTint = t(-0.04f, 0.01f, 0.05f), highlightTint = t(0.05f, 0.015f, -0.04f))
    FilterKind.NIGHT_BLUE -> Recipe(sCurve = 0.3f, blackLift = -0.02f, gainR = 0.9f, gainB = 1.12f, gammaR = 0.9f, gammaG = 0.9f, gammaB = 0.9f, saturation = 0.85f)
    FilterKind.HK_FILM -> Recipe(sCurve = 0.25f, gainR = 1.05f, gainG = 1.04f, gainB = 0.9f, shadowTint = t(0f, 0.02f, 0.01f), saturation = 1.1f)
    FilterKind.BLACK_GOLD -> Recipe(sCurve = 0.3f, gammaR = 0.9f, gammaG = 0.9f, gammaB = 0.9f, hsl = hsl(5f, 0.2f, 0f, -10f, 0.3f, 0.05f, 0f, -1f, 0f, 0f, -1f, 0f, 0f, -1f, -0.2f, 0f, -0.8f, 0f))
    FilterKind.COMMERCIAL -> Recipe(sCurve = 0.2f, gainB = 1.05f, saturation = 0.85f, clarity = 0.2f)
    FilterKind.NEON -> Recipe(sCurve = 0.3f, shadowTint = t(0.02f, -0.02f, 0.05f), highlightTint = t(-0.02f, 0.03f, 0.03f), saturation = 1.3f)
    FilterKind.VAPORWAVE -> Recipe(blackLift = 0.05f, gainR = 1.06f, gainG = 0.9f, gainB = 1.1f, saturation = 1.25f)
    FilterKind.GLITCH -> Recipe(sCurve = 0.4f, gainG = 0.92f, gainB = 1.08f, gammaR = 0.9f, gammaG = 0.9f, gammaB = 0.9f, saturation = 1.2f)
    FilterKind.BLUE_PURPLE -> Recipe(gainR = 1.04f, gainG = 0.88f, gainB = 1.15f, saturation = 1.2f)
    FilterKind.NEON_PINK -> Recipe(gainR = 1.1f, gainG = 0.9f, gainB = 1.08f, saturation = 1.25f)
    FilterKind.CCD -> Recipe(sCurve = 0.2f, blackLift = 0.02f, gainB = 1.04f, saturation = 1.15f, clarity = 0.2f)
    FilterKind.FUJI_NEG -> Recipe(sCurve = 0.2f, shadowTint = t(-0.01f, 0.015f, 0.015f), highlightTint = t(0.01f, 0.01f, 0f), saturation = 0.9f)
    FilterKind.KODAK_GOLD -> Recipe(blackLift = 0.03f, gainR = 1.07f, gainG = 1.03f, gainB = 0.88f, saturation = 1.15f)
    FilterKind.MONO_FILM -> Recipe(sCurve = 0.2f, blackLift = 0.04f, mono = true, monoW = t(0.35f, 0.5f, 0.15f))
    FilterKind.POLAROID -> Recipe(sCurve = -0.1f, blackLift = 0.08f, highlightRoll = 0.2f, shadowTint = t(0f, 0.01f, 0.03f), highlightTint = t(0.02f, 0.015f, -0.01f), saturation = 0.85f)
    FilterKind.HK_RETRO -> Recipe(blackLift = 0.05f, gainR = 1.06f, gainG = 1.02f, gainB = 0.9f, shadowTint = t(-0.01f, 0.02f, 0.02f), saturation = 1.05f)
    FilterKind.OLD_MOVIE -> Recipe(sCurve = -0.1f, blackLift = 0.08f, highlightRoll = 0.25f, gainR = 1.06f, gainB = 0.85f, saturation = 0.45f)
    FilterKind.KOWLOON -> Recipe(sCurve = 0.35f, gainR = 1.06f, gainG = 0.96f, gainB = 1.04f, shadowTint = t(0f, 0.02f, 0.03f), saturation = 1.2f)
    FilterKind.NIGHT_LIFT -> Recipe(highlightRoll = 0.3f, gammaR = 1.35f, gammaG = 1.35f, gammaB = 1.35f, curveBlack = 0.03f, saturation = 1.05f)
    FilterKind.NEON_STREET -> Recipe(sCurve = 0.3f, gainB = 1.05f, saturation = 1.35f, vibrance = 0.3f)
    FilterKind.STARRY -> Recipe(sCurve = 0.3f, blackLift = -0.02f, gainR = 0.94f, gainB = 1.1f, saturation = 1.1f, clarity = 0.3f)
    FilterKind.FOOD_WARM -> Recipe(gainR = 1.08f, gainG = 1.02f, gainB = 0.9f, gammaR = 1.05f, gammaG = 1.05f, gammaB = 1.05f, saturation = 1.2f)
    FilterKind.MILK_TEA -> Recipe(sCurve = -0.1f, blackLift = 0.05f, gainR = 1.05f, gainG = 1.01f, gainB = 0.92f, saturation = 0.75f)
    FilterKind.FRESH_FRUIT -> Recipe(gammaR = 1.05f, gammaG = 1.05f, gammaB = 1.05f, saturation = 1.3f, vibrance = 0.35f, clarity = 0.15f)
    FilterKind.WHITE_COOL -> Recipe(gainR = 0.97f, gainB = 1.06f, gammaR = 1.15f, gammaG = 1.15f, gammaB = 1.15f, saturation = 0.85f, skinLift = 0.12f)
    FilterKind.WHITE_SOFT -> Recipe(sCurve = -0.15f, highlightRoll = 0.2f, gammaR = 1.12f, gammaG = 1.12f, gammaB = 1.12f, saturation = 0.9f, skinLift = 0.1f)
    FilterKind.WHITE_JP -> Recipe(blackLift = 0.05f, gainB = 1.03f, gammaR = 1.15f, gammaG = 1.15f, gammaB = 1.15f, saturation = 0.85f, skinLift = 0.1f)
    FilterKind.WHITE_PORCELAIN -> Recipe(gainR = 0.98f, gainB = 1.02f, gammaR = 1.1f, gammaG = 1.1f, gammaB = 1.1f, saturation = 0.8f, skinLift = 0.15f)
    FilterKind.WHITE_CREAM -> Recipe(blackLift = 0.04f, gainR = 1.03f, gainB = 0.97f, gammaR = 1.1f, gammaG = 1.1f, gammaB = 1.1f, saturation = 0.9f, skinLift = 0.1f)
    FilterKind.ROSY_PEACH -> Recipe(gainR = 1.07f, gainG = 0.97f, gainB = 1.02f, saturation = 1.05f, skinLift = 0.06f)
    FilterKind.ROSY_VITAL -> Recipe(gainR = 1.08f, gammaR = 1.05f, gammaG = 1.05f, gammaB = 1.05f, saturation = 1.15f, vibrance = 0.2f)
    FilterKind.ROSY_SUN -> Recipe(gainR = 1.1f, gainG = 1.02f, gainB = 0.9f, saturation = 1.1f)
    FilterKind.ROSY_ROSE -> Recipe(gainR = 1.08f, gainG = 0.95f, gainB = 1.04f, saturation = 1.1f)
    FilterKind.ROSY_DUSK -> Recipe(sCurve = 0.15f, gainR = 1.09f, gainB = 0.92f, highlightTint = t(0.03f, 0.01f, -0.01f), saturation = 1.05f)
    FilterKind.FUJI_ETERNA -> Recipe(blackLift = 0.03f, highlightRoll = 0.25f, shadowTint = t(-0.01f, 0.01f, 0.01f), saturation = 0.72f)
    FilterKind.FUJI_NEG_SOFT -> Recipe(sCurve = -0.1f, highlightRoll = 0.2f, gainG = 1.01f, saturation = 0.85f)
    FilterKind.FUJI_PROVIA -> Recipe(sCurve = 0.15f, saturation = 1.1f)
    FilterKind.FUJI_NOSTALGIC -> Recipe(sCurve = 0.1f, blackLift = 0.04f, gainR = 1.05f, gainB = 0.9f, shadowTint = t(0.01f, 0.005f, -0.01f), saturation = 0.9f)
    FilterKind.FUJI_REALA -> Recipe(sCurve = 0.05f, gainG = 1.01f, saturation = 1.02f, vibrance = 0.1f)
    FilterKind.CLOUDY_CLEAR -> Recipe(sCurve = 0.15f, gammaR = 1.1f, gammaG = 1.1f, gammaB = 1.1f, vibrance = 0.35f, clarity = 0.35f)
    FilterKind.CLOUDY_WARM -> Recipe(gainR = 1.07f, gainB = 0.92f, gammaR = 1.06f, gammaG = 1.06f, gammaB = 1.06f, vibrance = 0.2f)
    FilterKind.CLOUDY_DEBLUE -> Recipe(gainR = 1.04f, gainB = 0.9f, vibrance = 0.15f, hsl = hsl(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -0.2f, 0f, 0f, -0.3f, 0f, 0f, 0f, 0f))
    FilterKind.CLOUDY_FILM -> Recipe(sCurve = 0.1f, blackLift = 0.05f, gainB = 1.05f, shadowTint = t(-0.01f, 0.01f, 0.02f), saturation = 0.8f)
    FilterKind.CLOUDY_VIVID -> Recipe(sCurve = 0.25f, gammaR = 1.05f, gammaG = 1.05f, gammaB = 1.05f, saturation = 1.35f, vibrance = 0.3f)
    FilterKind.TONE_ACES -> Recipe(toneMap = 1)
    FilterKind.TONE_HABLE -> Recipe(toneMap = 2)
    FilterKind.TONE_HEJL -> Recipe(toneMap = 3, sCurve = -0.1f)
    FilterKind.TONE_LOG -> Recipe(toneMap = 4)
    FilterKind.BLEACH_BYPASS -> Recipe(sCurve = 0.45f, saturation = 0.5f, clarity = 0.2f)
    FilterKind.PASTEL -> Recipe(sCurve = -0.2f, blackLift = 0.08f, gammaR = 1.1f, gammaG = 1.1f, gammaB = 1.1f, saturation = 0.75f)
    FilterKind.CANDLELIGHT -> Recipe(gainR = 1.12f, gainB = 0.8f, gammaR = 0.95f, gammaG = 0.95f, gammaB = 0.95f, highlightTint = t(0.03f, 0.015f, -0.02f))
}
