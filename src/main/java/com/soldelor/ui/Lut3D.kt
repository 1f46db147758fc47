/*
 * Stores a 3D colour lookup table as a flat array of RGB triples and maps colours through it with
 * trilinear interpolation. parseCube reads .cube text, checks the size, rescales entries from the
 * declared domain into 0..1 and builds an instance. cubeText writes the table back in the same
 * red-fastest order that valueAt reads, so a parse and write round trip keeps entry positions.
 * sample writes into a caller-supplied array, so one buffer can be reused across many calls.
 */
package com.soldelor.ui

import java.util.Locale
import kotlin.math.floor

/**
 * sample and cubeText read size³×3 entries of data; parseCube always supplies exactly that many.
 */
class Lut3D(val size: Int, private val data: FloatArray) {
    fun sample(r: Float, g: Float, b: Float, out: FloatArray) {
        val n = size - 1
        // Inputs are clamped to 0..1, then scaled to grid units. With size 33 (n=32), r=0.5 gives
        // fr=16, so x0=16, x1=17 and tx=0.
        val fr = r.coerceIn(0f, 1f) * n
        val fg = g.coerceIn(0f, 1f) * n
        val fb = b.coerceIn(0f, 1f) * n
        // At r=1, fr=32, x0=32 and x1 is capped at 32, so the top edge reads the last cell without
        // going out of bounds.
        val x0 = floor(fr).toInt().coerceIn(0, n); val x1 = (x0 + 1).coerceAtMost(n)
        val y0 = floor(fg).toInt().coerceIn(0, n); val y1 = (y0 + 1).coerceAtMost(n)
        val z0 = floor(fb).toInt().coerceIn(0, n); val z1 = (z0 + 1).coerceAtMost(n)
        val tx = fr - x0; val ty = fg - y0; val tz = fb - z0
        for (c in 0..2) {
            val c000 = valueAt(x0, y0, z0, c); val c100 = valueAt(x1, y0, z0, c)
            val c010 = valueAt(x0, y1, z0, c); val c110 = valueAt(x1, y1, z0, c)
            val c001 = valueAt(x0, y0, z1, c); val c101 = valueAt(x1, y0, z1, c)
            val c011 = valueAt(x0, y1, z1, c); val c111 = valueAt(x1, y1, z1, c)
            // Interpolation runs along red first, then green, then blue.
            val c00 = c000 + (c100 - c000) * tx; val c10 = c010 + (c110 - c010) * tx
            val c01 = c001 + (c101 - c001) * tx; val c11 = c011 + (c111 - c011) * tx
            val c0 = c00 + (c10 - c00) * ty; val c1 = c01 + (c11 - c01) * ty
            out[c] = c0 + (c1 - c0) * tz
        }
    }

    /**
     * Red is the fastest-varying index and blue the slowest, with three floats per grid point.
     */
    private fun valueAt(x: Int, y: Int, z: Int, c: Int): Float =
        data[((z * size + y) * size + x) * 3 + c]

    fun cubeText(title: String): String {
        val sb = StringBuilder(size * size * size * 18)
        // Quotes in the title are replaced with spaces so the quoted TITLE value stays
        // well-formed.
        sb.append("TITLE \"").append(title.replace('"', ' '))
        sb.append("\"\nLUT_3D_SIZE ").append(size)
        sb.append("\nDOMAIN_MIN 0 0 0\nDOMAIN_MAX 1 1 1\n")
        // The US locale forces '.' as the decimal separator, which toFloatOrNull in parseCube
        // needs.
        val locale = Locale.US
        // Blue is the outer loop and red the inner loop, which matches the layout used by valueAt.
        for (b in 0 until size) for (g in 0 until size) for (r in 0 until size) {
            val i = ((b * size + g) * size + r) * 3
            sb.append(String.format(locale, "%.6f %.6f %.6f\n", data[i], data[i + 1], data[i + 2]))
        }
        return sb.toString()
    }

    companion object {
        /**
         * Returns null for 1D tables, for a size that is missing or outside 2..129, or for fewer
         * than size³ numeric triples. Extra triples are ignored, and rows without three leading
         * numbers are skipped.
         */
        fun parseCube(text: String): Lut3D? {
            var size = 0
            val values = ArrayList<Float>(1024)
            var domainMin = floatArrayOf(0f, 0f, 0f)
            var domainMax = floatArrayOf(1f, 1f, 1f)
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("TITLE")) continue
                if (line.startsWith("LUT_1D_SIZE")) return null
                if (line.startsWith("LUT_3D_SIZE")) { size = line.substringAfter("LUT_3D_SIZE").trim().toIntOrNull() ?: 0; if (size !in 2..129) return null; continue }
                // A domain component that cannot be parsed falls back to 0 for the minimum and 1
                // for the maximum.
                if (line.startsWith("DOMAIN_MIN")) { val p = line.split(Regex("\\s+")); if (p.size >= 4) domainMin = floatArrayOf(p[1].toFloatOrNull() ?: 0f, p[2].toFloatOrNull() ?: 0f, p[3].toFloatOrNull() ?: 0f); continue }
                if (line.startsWith("DOMAIN_MAX")) { val p = line.split(Regex("\\s+")); if (p.size >= 4) domainMax = floatArrayOf(p[1].toFloatOrNull() ?: 1f, p[2].toFloatOrNull() ?: 1f, p[3].toFloatOrNull() ?: 1f); continue }
                val p = line.split(Regex("\\s+"))
                if (p.size >= 3) { val r = p[0].toFloatOrNull(); val g = p[1].toFloatOrNull(); val b = p[2].toFloatOrNull(); if (r != null && g != null && b != null) { values.add(r); values.add(g); values.add(b) } }
            }
            if (size < 2) return null
            val total = size * size * size
            if (values.size < total * 3) return null
            // A span of 1e-6 or less, including an inverted domain, becomes 1, which avoids
            // dividing by zero.
            val dr = (domainMax[0] - domainMin[0]).takeIf { it > 1e-6f } ?: 1f
            val dg = (domainMax[1] - domainMin[1]).takeIf { it > 1e-6f } ?: 1f
            val db = (domainMax[2] - domainMin[2]).takeIf { it > 1e-6f } ?: 1f
            val data = FloatArray(total * 3)
            for (i in 0 until total * 3 step 3) {
                data[i] = values[i]; data[i + 1] = values[i + 1]; data[i + 2] = values[i + 2]
            }
            // Example: with a domain from 0 to 2 on every channel, dr=2, so the entry 1.5 becomes
            // 0.75; a domain from 1 to 2 moves 1.5 to 0.5. Results are clamped to 0..1.
            if (dr != 1f || dg != 1f || db != 1f || domainMin.any { it != 0f }) {
                for (i in 0 until total * 3 step 3) {
                    data[i] = ((data[i] - domainMin[0]) / dr).coerceIn(0f, 1f)
                    data[i + 1] = ((data[i + 1] - domainMin[1]) / dg).coerceIn(0f, 1f)
                    data[i + 2] = ((data[i + 2] - domainMin[2]) / db).coerceIn(0f, 1f)
                }
            }
            return Lut3D(size, data)
        }
    }
}
