/*
 * Pulls crs attribute pairs out of XMP text into a map and reads named numeric and boolean
 * settings from it. Each setting is scaled into a clamped Recipe field, and a missing key reads as
 * zero. Returns null when the text has no crs marker or no pair matches.
 */
package com.soldelor.ui

import kotlin.math.abs
import kotlin.math.pow

/**
 * 解析常见导出的 XMP 预设/sidecar 里的 crs:* 基础调整（Exposure2012、Contrast2012、
 * Highlights2012、Shadows2012、Whites2012、Blacks2012、Clarity2012、Temperature、Tint、
 * Saturation、Vibrance、黑白、分离色调等），映射到 Recipe。其余字段忽略。
 */
fun parseXmpPreset(text: String): Recipe? {
    if (!text.contains("crs:")) return null
    val m = HashMap<String, String>()
    val re = Regex("""crs:([A-Za-z0-9_]+)\s*=\s*"([^"]*)"""")
    for (r in re.findAll(text)) {
        // When a key appears more than once, the last value wins.
        m[r.groupValues[1]] = r.groupValues[2]
    }
    if (m.isEmpty()) return null

    // Commas become points, so "0,5" reads as 0.5. Text that does not parse yields the default.
    fun f(k: String, def: Float = 0f): Float = m[k]?.trim()?.replace(",", ".")?.toFloatOrNull() ?: def
    fun b(k: String): Boolean = m[k]?.trim()?.lowercase() in setOf("true", "1")

    val expo = f("Exposure2012")
    val con = f("Contrast2012")
    val hi = f("Highlights2012")
    val sh = f("Shadows2012")
    val wh = f("Whites2012")
    val bl = f("Blacks2012")
    val cl = f("Clarity2012")
    val vib = f("Vibrance")
    val sat = f("Saturation")
    val temp = f("Temperature", 0f)
    val tint = f("Tint", 0f)
    val gray = b("ConvertToGrayscale")
    val splitHiHue = f("SplitToningHighlightHue")
    val splitHiSat = f("SplitToningHighlightSaturation")
    val splitShHue = f("SplitToningShadowHue")
    val splitShSat = f("SplitToningShadowSaturation")
    val splitBalance = f("SplitToningBalance")

    // Exposure in stops is scaled by 0.45 into a gain: +1 gives 2^0.45 ≈ 1.37, which is then
    // clamped to 0.35–2.8.
    val gain = 2.0.pow(expo * 0.45).toFloat().coerceIn(0.35f, 2.8f)
    val tNorm = temp / 100f
    // Each 100 units of temperature raises red and lowers blue by 10%. Each 100 units of tint
    // lowers green by 4%.
    var rAmp = gain * (1f + tNorm * 0.10f)
    var gAmp = gain * (1f + (-tint / 100f) * 0.08f * 0.5f)
    var bAmp = gain * (1f - tNorm * 0.10f)
    rAmp = rAmp.coerceIn(0.4f, 2.4f)
    gAmp = gAmp.coerceIn(0.4f, 2.4f)
    bAmp = bAmp.coerceIn(0.4f, 2.4f)

    fun hueTint(hue: Float, sat: Float): Triple<Float, Float, Float> {
        // A saturation of 0.5 or less yields no tint.
        if (sat <= 0.5f) return Triple(0f, 0f, 0f)
        val h = hue.coerceIn(0f, 360f) / 60f
        // c ramps within each 60-degree sector. For hue 90, h is 1.5, c is 0.5 and the sector is
        // 1, giving (0.5, 1, 0). At saturation 100, s is 0.055, so the result is (0, 0.055,
        // -0.055).
        val c = 1f - abs(h % 2f - 1f)
        val (r, g, bb) = when (h.toInt()) {
            0 -> Triple(1f, c, 0f)
            1 -> Triple(c, 1f, 0f)
            2 -> Triple(0f, 1f, c)
            3 -> Triple(0f, c, 1f)
            4 -> Triple(c, 0f, 1f)
            else -> Triple(1f, 0f, c)
        }
        val s = sat / 100f * 0.055f
        return Triple((r - 0.5f) * 2f * s, (g - 0.5f) * 2f * s, (bb - 0.5f) * 2f * s)
    }
    val hiTint = hueTint(splitHiHue, splitHiSat)
    val shTint = hueTint(splitShHue, splitShSat)
    // Balance from -100 to 100 maps to 0–1 and is then clamped to 0.1–0.9, so 0 gives 0.5.
    val balanceNorm = ((100f + splitBalance) / 200f).coerceIn(0.1f, 0.9f)

    return Recipe(
        sCurve = (con / 100f * 0.55f).coerceIn(-0.8f, 0.8f),
        blackLift = (bl / 100f * 0.05f + sh / 100f * 0.035f).coerceIn(-0.10f, 0.10f),
        highlightRoll = (hi / 100f * 0.16f - wh / 100f * 0.08f).coerceIn(-0.12f, 0.35f).coerceAtLeast(0f),
        gainR = rAmp,
        gainG = gAmp,
        gainB = bAmp,
        shadowTint = shTint,
        highlightTint = hiTint,
        saturation = (1f + sat / 100f * 0.75f).coerceIn(0f, 2f),
        vibrance = (vib / 100f).coerceIn(0f, 1f),
        mono = gray,
        clarity = (cl / 100f * 0.6f).coerceIn(-0.3f, 1f).coerceAtLeast(0f),
        balance = balanceNorm,
    )
}
