/*
 * Checks DoubleText's shortest round-tripping text against the JDK's toString, DoubleParse against
 * Double.parseDouble on awkward and random literals, and DecimalRound's rounding by mode. Random
 * inputs come from fixed seeds, so each run checks the same values.
 */
package org.quarevio.cypher.number

import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.quarevio.cypher.sql.RoundingMode

class DoubleTextTest {
    /**
     * Edges of the double range: the smallest subnormal, the border between subnormal and normal,
     * the largest value and negative zero. It also holds values around 1.0E-3 and 1.0E7, where the
     * JDK switches between plain and E notation.
     */
    private val awkward = listOf(
        0.1, 0.3, 2.675, 1.0E23, 9.007199254740993E15, 5.0E-324, 4.9E-324, 2.2250738585072014E-308,
        2.225073858507201E-308, Double.MAX_VALUE, Double.MIN_VALUE, 1.0E-3, 9.999999999999999E6, 1.0E7,
        123456.789, 100.0, -0.0, 0.0, 1.0 / 3, 2.0E-3, 5.0E-5, 1.7976931348623157E308, 6.626E-34,
    )

    @Test
    fun `text is the shortest that reads back, laid out as the JDK lays it out`() {
        val random = Random(7)
        // Random bit patterns reach every exponent. NaN and the infinities are filtered out here
        // and checked on their own below.
        val values = awkward + List(20_000) { Double.fromBits(random.nextLong()) }.filter { it.isFinite() }
        for (value in values) {
            val text = DoubleText.of(value)
            assertEquals(value, java.lang.Double.parseDouble(text), text)
            val jdk = value.toString()
            assertTrue(text.length <= jdk.length, "$text is longer than $jdk")
            // JDK 17 is not always shortest; where it is as short, the texts agree.
            if (text.length == jdk.length) assertEquals(jdk, text)
        }
        assertEquals("NaN", DoubleText.of(Double.NaN))
        assertEquals("-Infinity", DoubleText.of(Double.NEGATIVE_INFINITY))
        assertEquals("2.0E-3".toDouble(), DoubleText.of(0.002).toDouble())
    }

    @Test
    fun `parsing agrees with the JDK on awkward literals`() {
        val random = Random(11)
        val texts = awkward.map { it.toString() } + listOf(
            "0.1", "1e23", "2.4703282292062327e-324", "2.4703282292062328e-324", "1e-400", "1e400",
            "9007199254740993", "179769313486231580793728971405303415079934132710037826936173778980444968292764750946649" +
                "01787888787887878787878787878787878787878787878787878787878787878787878787878787878787878787878787878787" +
                "878787878787878787878787878787878787878787878787878787878787878787878787878787878787878787878787878787878787",
            "0x1.8p1", "0x1p-1074", "+Infinity", "-NaN", "  12.5d ", "1.e5", ".5", "00000000000000000000001.5",
            "2.2250738585072011e-308", "7.3177701707893310e+15", "4.503599627370497e15",
        ) + List(20_000) { "${random.nextLong()}e${random.nextInt(-340, 310)}" } +
            List(5_000) { "0.${random.nextLong().toULong()}${random.nextLong().toULong()}e${random.nextInt(-300, 300)}" }
        // parseOrNull returns a Double?, so assertEquals compares boxed values with equals: NaN
        // matches NaN, and 0.0 differs from -0.0.
        for (text in texts) assertEquals(java.lang.Double.parseDouble(text), DoubleParse.parseOrNull(text), text)
        for (bad in listOf("abc", ".", "0x", "1e", "--1", "", "1.0.0")) assertNull(DoubleParse.parseOrNull(bad), bad)
    }

    @Test
    fun `decimal rounding starts from the shortest text and refuses an unnecessary rounding`() {
        // The double 2.675 lies below 2.675, but rounding starts from its shortest text, so
        // HALF_UP gives 2.68 and HALF_DOWN 2.67.
        assertEquals(2.68, DecimalRound.of(2.675, 2, RoundingMode.HALF_UP))
        assertEquals(2.67, DecimalRound.of(2.675, 2, RoundingMode.HALF_DOWN))
        assertEquals(-3.0, DecimalRound.of(-2.5, 0, RoundingMode.UP))
        // A negative scale rounds to the left of the point: 1234 rounded to hundreds is 1200.0.
        assertEquals(1200.0, DecimalRound.of(1234L, -2, RoundingMode.HALF_EVEN))
        // UNNECESSARY refuses because two places would drop the final 5.
        assertThrows<ArithmeticException> { DecimalRound.of(2.675, 2, RoundingMode.UNNECESSARY) }
    }
}
