package com.soldelor.activation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShortCodeTest {
    @Test
    fun shortCodeRules() {
        assertEquals("AB2DEF34GH56", ShortCode.normalize(" ab2d-EF34 gh56\n"))
        assertTrue(ShortCode.isValid("AB2D-EF34-GH56"))
        assertTrue(ShortCode.isValid("ab2d ef34 gh56"))
        // I, O, 0 and 1 are not in the alphabet; 11 and 13 characters are the wrong length.
        listOf("AB2D-EF34-GH5I", "OB2D-EF34-GH56", "AB2D-EF34-GH50", "1B2D-EF34-GH56", "AB2D-EF34-GH5", "AB2D-EF34-GH567")
            .forEach { assertFalse(it, ShortCode.isValid(it)) }
        assertTrue(ShortCode.looksLikeShort("ab2d-ef34-gh5I"))
        assertFalse(ShortCode.looksLikeShort("A".repeat(110)))
        assertEquals("AB2D-EF34-GH56", ShortCode.format("ab2def34gh56"))
        // As the user types: upper case, characters outside the alphabet dropped, capped at 12.
        assertEquals("AB2", ShortCode.formatForInput("ab2"))
        assertEquals("AB2D-E", ShortCode.formatForInput("ab2de"))
        assertEquals("AB2D", ShortCode.formatForInput("AB2D-"))
        assertEquals("AB2D", ShortCode.formatForInput("a-b 2IO0d1"))
        assertEquals("AB2D-EF34-GH56", ShortCode.formatForInput("AB2D-EF34-GH56X7"))
    }
}
