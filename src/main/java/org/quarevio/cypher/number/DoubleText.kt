package org.quarevio.cypher.number

/**
 * Renders a [Double] as the shortest text token that decodes back to that double: it picks the
 * shortest decimal inside the double's exact rounding interval. NaN and the infinities render
 * as `NaN`, `Infinity` and `-Infinity`.
 */
object DoubleText {

    private const val P = 53                       // significand bits, hidden bit included
    private const val Q_MIN = -1074                // subnormal binary-exponent floor
    private const val C_MIN = 4503599627370496L    // 2^52: smallest normal mantissa
    private const val C_TINY = 3L                  // subnormal mantissas below this get one extra digit
    private const val T_MASK = 4503599627370495L   // the stored mantissa bits
    private const val MASK_63 = 0x7FFFFFFFFFFFFFFFL

    /** The shortest-round-trip token for `v`. */
    fun of(v: Double): String {
        val bits = v.toRawBits()
        val t = bits and T_MASK
        val bq = ((bits ushr (P - 1)) and 0x7FF).toInt()
        if (bq == 2047) return if (t != 0L) "NaN" else if (bits < 0L) "-Infinity" else "Infinity"
        val sign = if (bits < 0L) "-" else ""
        if (bq == 0) { // zero or subnormal: a value below the smallest normal, no hidden bit.
            if (t == 0L) return "${sign}0.0"
            val digits = if (t < C_TINY) decimal(Q_MIN, 10 * t, -1)  // one digit more, offset by dk
            else decimal(Q_MIN, t, 0)
            return sign + digits
        }
        val q = bq - 1075 // normal: value = c * 2^q
        val c = (1L shl (P - 1)) or t // the hidden bit
        // For example, 3.0 has c = 3 * 2^51 and q = -51. Shifting leaves f = 3 with nothing lost,
        // so it renders as "3.0".
        if (q < 0 && q > -P) { // an integral value renders directly from its integer digits.
            val f = c shr (-q)
            if (f shl (-q) == c) return sign + layout(f, 0)
        }
        return sign + decimal(q, c, 0)
    }

    /**
     * The shortest decimal inside the rounding interval of `c * 2^q`, laid out by [layout].
     * [dk] is an external decimal-exponent offset — `-1` when the caller scaled `c` by ten,
     * `0` otherwise.
     */
    private fun decimal(q: Int, c: Long, dk: Int): String {
        // With an odd mantissa, ties-to-even would round a bound to the other neighbour, so adding
        // out excludes an exact bound match.
        val out = c and 1L // odd mantissa: the interval bounds are excluded
        // In quarter units of the ulp, the interval bounds are cb ± 2, half an ulp each side.
        val cb = c shl 2
        val cbr = cb + 2
        val cbl: Long
        val k: Int
        if (c == C_MIN && q != Q_MIN) { // at a power of two the gap below is half the gap above.
            // Below a power of two, the gap is half as wide, so the lower bound is only a quarter
            // ulp away.
            cbl = cb - 1L
            k = floorLog10ThreeQuartersPow2(q)
        } else {
            cbl = cb - 2
            k = floorLog10Pow2(q)
        }
        val h = q + floorLog2Pow10(-k) + 2
        val at = 2 * (k - -324) // two table words per power of ten, from 10^-324
        val g1 = DoubleTables.G[at]
        val g0 = DoubleTables.G[at + 1]

        // The value and its interval bounds, in units of 10^k / 4.
        val vb = scaled(g1, g0, cb shl h)
        val vbl = scaled(g1, g0, cbl shl h)
        val vbr = scaled(g1, g0, cbr shl h)

        // One digit shorter first: if exactly one of the neighbouring multiples of ten lies
        // inside the interval, it is the answer.
        val s = vb shr 2
        if (s >= 100L) {
            val sp10 = 10 * (s / 10)
            val tp10 = sp10 + 10
            val upIn = (vbl + out) <= (sp10 shl 2)
            val wpIn = ((tp10 shl 2) + out) <= vbr
            if (upIn != wpIn) return layout(if (upIn) sp10 else tp10, k + dk)
        }
        // Full length: the neighbour inside the interval when exactly one is.
        val u = s
        val w = s + 1L
        val uIn = (vbl + out) <= (u shl 2)
        val wIn = ((w shl 2) + out) <= vbr
        if (uIn != wIn) return layout(if (uIn) u else w, k + dk)

        // Otherwise round the scaled value to the nearer of u, w; a tie rounds to the even one.
        val cmp = vb - ((u + w) shl 1)
        // vb is in quarter units, and (u + w) shl 1 = 4u + 2 is the midpoint u + 1/2, so cmp is
        // the signed distance from the midpoint.
        val round = cmp >= 0L && (cmp != 0L || (u and 1L) != 0L)
        return layout(if (round) w else u, k + dk)
    }

    /** High bits of the 128-bit table value `g1:g0` times `cp`, with a sticky lowest bit. */
    private fun scaled(g1: Long, g0: Long, cp: Long): Long {
        val x1 = Wide.multiplyHigh(g0, cp)
        val y0 = g1 * cp
        val y1 = Wide.multiplyHigh(g1, cp)
        val z = (y0 ushr 1) + x1
        val vbp = y1 + (z ushr 63)
        // (z and MASK_63) + MASK_63 carries into bit 63 exactly when any of the low 63 bits is
        // set.
        return vbp or (((z and MASK_63) + MASK_63) ushr 63) // set if any dropped bit is non-zero.
    }

    /** Strip trailing zeros into the exponent, then lay the digits out plain or scientific. */
    internal fun layout(f: Long, e: Int): String {
        var digits = f.toString()
        var exponent = e
        val kept = digits.trimEnd('0')
        // For example, f = 1200 gives digits "12" and exponent 2, so point = 4 and the text is
        // "1200.0".
        exponent += digits.length - kept.length
        digits = kept
        val point = digits.length + exponent
        return buildString(26) {
            if (point in -2..7) { // plain notation for 1E-3 <= |v| < 1E7
                when {
                    point <= 0 -> append("0.").append("0".repeat(-point)).append(digits)
                    point >= digits.length -> append(digits).append("0".repeat(point - digits.length)).append(".0")
                    else -> append(digits, 0, point).append('.').append(digits, point, digits.length)
                }
            } else {
                append(digits[0]).append('.')
                if (digits.length > 1) append(digits, 1, digits.length) else append('0')
                append('E').append(point - 1)
            }
        }
    }

    // Integer logarithms by fixed-point multiplication, floor semantics, exact over the double range.
    internal fun floorLog10Pow2(q: Int) = ((q * 0x9A209A84FBL) shr 41).toInt()
    internal fun floorLog10ThreeQuartersPow2(q: Int) = (((q * 0x9A209A84FBL) - 0x3FF7F85779L) shr 41).toInt()
    internal fun floorLog2Pow10(e: Int) = ((e * 0xD49A784BCDL) shr 38).toInt()
}
