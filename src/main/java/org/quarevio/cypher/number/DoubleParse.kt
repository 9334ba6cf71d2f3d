package org.quarevio.cypher.number

import com.ionspin.kotlin.bignum.integer.BigInteger
import kotlin.math.max

/**
 * Decodes a Cypher float literal to the nearest [Double], correctly rounded for every input —
 * the **decode** half of the round-trip. [DoubleText] renders the shortest token that decodes
 * back to the writer's double, and this makes any *other* valid literal (`"0.1"`,
 * `"6.626e-34"`, hex, `Infinity`) decode to that same double.
 *
 * An Eisel-Lemire fast path decides most inputs; the rest fall back to an **exact** decimal ->
 * binary64 round-to-nearest-even, driven by `bignum` big integers. It shares its arithmetic
 * with [DoubleText] — [Wide] for 64x64 products, [DoubleTables] for the powers of five.
 *
 * Accepts the full double literal form: optional sign, decimal with optional fraction and
 * exponent, hexadecimal (`0x`/`0X` with `p`/`P`), `Infinity`, `NaN`, and — for Java/Groovy
 * compatibility — an optional `f`/`F`/`d`/`D` suffix. Malformed input (`"abc"`, a bare `.`,
 * `"0x"`) returns null. Leading/trailing whitespace is accepted and significand digits may be
 * an arbitrary number of zeros — both only a leniency, never a value difference.
 */
object DoubleParse {

    /**
     * Digits beyond this cap only set the sticky flag. This bounds the size of the big integers in
     * exact.
     */
    private const val MAX_EXACT_DIGITS = 800

    /** The nearest double to the literal, or null if it is not a double literal. */
    fun parseOrNull(text: String): Double? {
        var start = 0
        var end = text.length
        // Any char up to U+0020, control characters included, counts as whitespace.
        while (start < end && text[start] <= ' ') start++
        while (end > start && text[end - 1] <= ' ') end--
        if (start == end) return null

        var i = start
        val negative = text[i] == '-'
        if (text[i] == '-' || text[i] == '+') i++
        if (i == end) return null

        val magnitude: Double = when (text[i]) {
            'I' -> if (text.regionMatches(i, "Infinity", 0, 8) && i + 8 == end) Double.POSITIVE_INFINITY else return null
            'N' -> return if (text.regionMatches(i, "NaN", 0, 3) && i + 3 == end) Double.NaN else null
            else -> {
                // Java/Groovy suffix, stripped here only on decimal: in hex a final `f`/`d` may
                // be a digit, so [hexadecimal] handles its suffix after the `p` exponent.
                if (end - i > 1 && "fFdD".indexOf(text[end - 1]) >= 0 && !hex(text, i, end)) end--
                if (hex(text, i, end)) hexadecimal(text, i + 2, end) ?: return null
                else decimal(text, i, end) ?: return null
            }
        }
        // The sign is applied last, so "-0" and "-0e5" give -0.0. NaN returns earlier and never
        // takes a sign.
        return if (negative) -magnitude else magnitude
    }

    /** `0x`/`0X` followed by at least one more character (len > 2) — the hex form. */
    private fun hex(text: String, i: Int, end: Int) =
        end - i > 2 && text[i] == '0' && (text[i + 1] == 'x' || text[i + 1] == 'X')

    private fun decimal(text: String, from: Int, end: Int): Double? {
        var i = from
        // Only the first 19 significant digits reach the Eisel-Lemire fast path (they fit in a
        // Long); [truncated] records a non-zero digit past them. The first MAX_EXACT_DIGITS
        // digits are kept for [exact], and [beyond] records a non-zero digit past those.
        var digits = 0
        // Nineteen digits can exceed Long.MAX_VALUE (19 nines is about 1e19), so w is read as an
        // unsigned 64-bit word. w + 1 never wraps because 19 nines is below 2^64 - 1.
        var w = 0L
        var exponent = 0L
        var seen = false
        var truncated = false
        var beyond = false
        val first = StringBuilder()
        fun digit(d: Int, afterPoint: Boolean) {
            seen = true
            // Leading zeros only shift the decimal point; the value is unaffected.
            if (digits == 0 && d == 0) {
                // Example: "0.0012" has two zeros after the point, bringing exponent to -2, then
                // "12" brings it to -4, giving 12e-4.
                if (afterPoint) exponent--
                return
            }
            if (digits < 19) w = w * 10 + d else if (d != 0) truncated = true
            // Integer digits past the cap each scale the kept prefix by ten. Fractional digits
            // past the cap move nothing.
            if (digits >= 19 && !afterPoint) exponent++      // digits past the 19-digit cap are integer digits
            if (digits < 19 && afterPoint) exponent--        // digits within the cap shift the decimal point
            digits++
            if (digits <= MAX_EXACT_DIGITS) first.append('0' + d) else if (d != 0) beyond = true
        }
        while (i < end && text[i] in '0'..'9') digit(text[i++] - '0', false)
        if (i < end && text[i] == '.') {
            i++
            while (i < end && text[i] in '0'..'9') digit(text[i++] - '0', true)
        }
        if (!seen) return null  // no digits before the exponent: "abc", bare ".", "+."
        if (i < end && (text[i] == 'e' || text[i] == 'E')) {
            i++
            var negativeExponent = false
            if (i < end && (text[i] == '-' || text[i] == '+')) {
                negativeExponent = text[i] == '-'
                i++
            }
            if (i == end) return null  // bare exponent: "1e", "1e+"
            var written = 0L
            val digitsFrom = i
            while (i < end && text[i] in '0'..'9') {
                // Digits are still consumed past 1e9, but the value stops growing and never
                // overflows. Any such exponent is clamped anyway.
                if (written < 1_000_000_000L) written = written * 10 + (text[i] - '0')
                i++
            }
            if (i == digitsFrom) return null
            exponent += if (negativeExponent) -written else written
        }
        if (i != end) return null

        // All significand digits were zero, so the exponent is irrelevant and the caller supplies
        // the sign.
        if (digits == 0) return 0.0

        // Past ±342 the fast path already saturates to 0 or infinity, so clamping loses nothing
        // and keeps toInt and the index arithmetic in range.
        val q = exponent.coerceIn(-100_000L, 100_000L).toInt()
        val fast = eiselLemire(w, q)
        // The true significand lies between w and w + 1 times 10^q, so when both ends round to the
        // same double, the value between them rounds to it too.
        if (fast != null && (!truncated || eiselLemire(w + 1, q) == fast)) return fast
        return exact(first.toString(), digits, q, beyond)
    }

    /**
     * Eisel-Lemire: the nearest double to `w0 * 10^q`, from the 128-bit product of the
     * normalized `w0` and the table's truncated power of five. Returns null when the truncated
     * product cannot decide the rounding; the caller then takes the exact path.
     */
    private fun eiselLemire(w0: Long, q: Int): Double? {
        if (w0 == 0L) return 0.0
        // w0 < 2^64, so w0 * 10^-343 is below half the smallest subnormal, and w0 >= 1 puts any q
        // > 308 above Double.MAX_VALUE.
        if (q < -342) return 0.0
        if (q > 308) return Double.POSITIVE_INFINITY

        val lz = w0.countLeadingZeroBits()
        val w = w0 shl lz

        // Two table words per power, starting at q = -342.
        val at = 2 * (q - -342)
        // w times the first table word, as the 128-bit product hi:lo.
        var lo = w * DoubleTables.FIVE[at]
        var hi = Wide.multiplyHigh(w, DoubleTables.FIVE[at])
        // All ones below the kept bits: the truncated part of the power may carry into them,
        // so add in the product with the next table word.
        if (hi and 0x1FF == 0x1FFL) {
            val carry = Wide.multiplyHigh(w, DoubleTables.FIVE[at + 1])
            val sum = lo + carry
            if (Wide.unsignedLess(sum, carry)) hi += 1
            lo = sum
        }
        // Still undecided outside the exponent range where this cannot happen: give up.
        if (lo == -1L && (q < -27 || q > 55)) return null

        // Keep the top 54 bits (53 + one rounding bit); `upper` is the product's top bit.
        val upper = (hi ushr 63).toInt()
        // hi has its top bit at 63 or 62. Shifting by 10 or 9 always leaves 54 bits.
        var mantissa = hi ushr (upper + 64 - 52 - 3)
        // 217706 / 2^16 approximates log2(10), so this is floor(q * log2 10) plus the
        // normalization shift and the 1023 bias.
        var power2 = (217706 * q shr 16) + 63 + upper - lz + 1023

        if (power2 <= 0) {
            // Subnormal: mantissa gets shifted right by 1 - power2, then rounds once more.
            if (-power2 + 1 >= 64) return 0.0
            mantissa = mantissa ushr (-power2 + 1)
            mantissa += mantissa and 1L
            mantissa = mantissa ushr 1
            power2 = if (mantissa < (1L shl 52)) 0 else 1
            return Double.fromBits((power2.toLong() shl 52) or mantissa)
        }

        // Round-to-even correction: an exact halfway case loses the bit that would round it up.
        if ((lo == 0L || lo == 1L) && q in -4..23 &&
            mantissa and 3L == 1L && mantissa shl (upper + 64 - 52 - 3) == hi
        ) mantissa = mantissa and 1L.inv()

        // Round off the extra bit to nearest (ties cleared above, ties-up here).
        mantissa += mantissa and 1L
        mantissa = mantissa ushr 1
        // Ties-up carried past 53 bits, so the mantissa becomes 2^52 at the next binary exponent.
        if (mantissa >= (1L shl 53)) {  // the round-up carried past 53 bits
            mantissa = 1L shl 52
            power2++
        }
        mantissa = mantissa and (1L shl 52).inv()
        // Exponent field 0x7FF encodes infinity and NaN, so reaching it overflows.
        if (power2 >= 0x7FF) return Double.POSITIVE_INFINITY
        return Double.fromBits((power2.toLong() shl 52) or mantissa)
    }

    /**
     * Exact decimal -> binary64 by big integers: `written` holds the significand's first digits
     * (at most [MAX_EXACT_DIGITS]), scaled by the decimal exponent and rounded to nearest,
     * ties-to-even, dividing with one sticky remainder. [inexact] records non-zero digits
     * dropped beyond that slice and is OR-ed into sticky.
     */
    private fun exact(written: String, count: Int, q: Int, inexact: Boolean): Double {
        // `q` scales the first 19 digits; rescale it to the `kept` digits of `written`.
        val kept = written.length
        // Rescales the exponent to the kept digits. A 25-digit integer has q = 6 (six digits past
        // the cap) and kept = 25, so q10 = 6 + 19 - 25 = 0.
        val q10 = if (count > 19) q + 19 - kept else q
        // Decimal exponent of the leading digit; far outside the double range it is 0 or infinity.
        val lead = kept - 1 + q10
        if (lead < -325) return 0.0
        if (lead > 309) return Double.POSITIVE_INFINITY

        val digits = BigInteger.parseString(written)  // non-empty: it starts at a non-zero digit
        val result: Double
        if (q10 >= 0) {
            result = binary(digits * BigInteger.TEN.pow(q10), 0, inexact)
        } else {
            val divisor = BigInteger.TEN.pow(-q10)
            // Shift the numerator so the integer quotient keeps enough bits for the rounding;
            // a non-zero remainder becomes the sticky bit.
            val shift = max(0, 56 + divisor.bitLength() - digits.bitLength())
            val (quotient, remainder) = digits.shl(shift).divideAndRemainder(divisor)
            result = binary(quotient, -shift, inexact || !remainder.isZero())
        }
        return result
    }

    /** The nearest double to the hex mantissa `mantissa * 2^exponent` (ties-to-even). */
    private fun hexadecimal(text: String, from: Int, end: Int): Double? {
        var i = from
        var mantissa = BigInteger.ZERO
        var exponent = 0L
        var seen = false
        while (i < end && hexDigit(text[i]) >= 0) {
            mantissa = mantissa * 16 + hexDigit(text[i])
            seen = true
            i++
        }
        if (i < end && text[i] == '.') {
            i++
            while (i < end && hexDigit(text[i]) >= 0) {
                mantissa = mantissa * 16 + hexDigit(text[i])
                // Each fraction hex digit is four binary places. For example, "0x1.8p1" gives
                // mantissa 0x18 = 24 and exponent -3, so 24 / 8 = 3.0.
                exponent -= 4
                seen = true
                i++
            }
        }
        // Significand digits are required; the `p` exponent digits are mandatory too.
        if (!seen || i == end || (text[i] != 'p' && text[i] != 'P')) return null
        i++
        var negativeExponent = false
        if (i < end && (text[i] == '-' || text[i] == '+')) {
            negativeExponent = text[i] == '-'
            i++
        }
        if (i == end) return null
        var written = 0L
        val digitsFrom = i
        while (i < end && text[i] in '0'..'9') {
            if (written < 1_000_000_000L) written = written * 10 + (text[i] - '0')
            i++
        }
        if (i == digitsFrom) return null
        // The suffix is accepted only directly after the exponent digits.
        if (i == end - 1 && "fFdD".indexOf(text[i]) >= 0) i++  // optional Java suffix
        if (i != end) return null
        exponent += if (negativeExponent) -written else written
        if (mantissa.isZero()) return 0.0
        // Binary exponent of the leading bit; far outside the double range it is 0 or infinity.
        val lead = mantissa.bitLength() - 1 + exponent
        if (lead < -1080) return 0.0
        if (lead > 1030) return Double.POSITIVE_INFINITY
        return binary(mantissa, exponent.toInt(), false)
    }

    /** Exact round-to-nearest-even of `(m + sticky fraction) * 2^e`, m a positive integer. */
    private fun binary(m: BigInteger, e: Int, sticky: Boolean): Double {
        if (m.isZero()) return 0.0
        val lead = m.bitLength() - 1 + e  // binary exponent of the leading bit
        if (lead > 1023) return Double.POSITIVE_INFINITY
        // The floor at -1074 makes subnormal results keep fewer than 53 bits.
        var last = max(lead - 52, -1074)  // binary exponent of the result's last kept bit
        val drop = last - e               // low bits discarded
        var mantissa: Long
        if (drop <= 0) {
            mantissa = m.shl(-drop).longValue(false)  // fits: at most 53 bits
        } else {
            val kept = m.shr(drop)
            mantissa = kept.longValue(false)
            val rest = m - kept.shl(drop)
            val half = BigInteger.ONE.shl(drop - 1)
            val c = rest.compareTo(half)
            // Ties go to even, but a sticky bit means the true value is past the halfway point, so
            // it rounds up.
            if (c > 0 || (c == 0 && (sticky || mantissa and 1L == 1L))) mantissa++
        }
        // A round-up that grows past 53 bits (e.g. 9007199254740991 -> 2^53) needs renormalizing —
        // and at the top, that is where the exponent starts to overflow.
        if (mantissa == (1L shl 53)) {
            mantissa = 1L shl 52
            last++
        }
        // 971 + 52 = 1023, the largest binary exponent.
        if (last > 971) return Double.POSITIVE_INFINITY
        if (mantissa < (1L shl 52)) return Double.fromBits(mantissa)  // subnormal
        // The field is last + 52 + 1023. A subnormal that rounded up to 2^52 lands here with field
        // 1, the smallest normal.
        return Double.fromBits(((last + 1075).toLong() shl 52) or (mantissa and ((1L shl 52) - 1)))
    }

    private fun hexDigit(c: Char) = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }
}
