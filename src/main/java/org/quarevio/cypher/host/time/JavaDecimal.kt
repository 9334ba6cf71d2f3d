package org.quarevio.cypher.host.time

import kotlin.math.log2

/**
 * The slice of `java.math.BigDecimal` that Java's temporal-string parsers observe, emulated on an
 * unscaled digit string with a decimal scale.
 *
 * The value is `(negative ? -1 : 1) * digits × 10^zeros × 10^-scale`, `digits` nonempty ascii with
 * no leading zeros (`"0"` once the value is exactly zero).
 */
internal class JavaDecimal private constructor(
    private val negative: Boolean,
    private val digits: String,
    /** trailing zeros of the unscaled value, kept as a count rather than appended to `digits` */
    private val zeros: Long,
    val scale: Long,
) {
    /**
     * This relies on the invariant that digits is "0" only for an exact zero.
     */
    val signum: Int get() = if (digits == "0") 0 else if (negative) -1 else 1 // BigDecimal.signum()

    /**
     * Rounds to [places] decimal places, half away from zero, like
     * `BigDecimal.setScale(places, RoundingMode.HALF_UP)`.
     *
     * Raising the scale throws `ArithmeticException` for gaps past `Int.MAX_VALUE`, past
     * [TEN_POW_REFUSED], or when the result's magnitude would grow too large.
     */
    fun halfUp(places: Long): JavaDecimal { // BigDecimal.setScale(long, RoundingMode HALF_UP)
        if (places == scale) return this
        if (signum == 0) return JavaDecimal(false, "0", 0, places) // zero takes the requested scale
        if (places > scale) {
            val raise = places - scale // the raise becomes further trailing zeros
            if (raise > Int.MAX_VALUE) throw ArithmeticException("Underflow")
            // The log2 test estimates the result's bit length from its total digit count, refusing
            // before any digits are materialised.
            if (raise >= TEN_POW_REFUSED || log2Of(digits.length.toLong() + zeros + raise) >= Int.MAX_VALUE) overflow()
            return JavaDecimal(negative, digits, zeros + raise, places)
        }
        val drop = scale - places
        // The cap applies even when only stored zeros would be dropped.
        if (drop >= TEN_POW_REFUSED) overflow()
        if (drop <= zeros) return JavaDecimal(negative, digits, zeros - drop, places) // pure zero-drop — no digit reads
        // Example: 12000 at scale 5 (digits "12", zeros 3) to 0 places gives cut 2, so kept is
        // empty and '1' rounds down to 0.
        val cut = drop - zeros // the rounding boundary now lies on the digit string
        if (cut > digits.length) return JavaDecimal(false, "0", 0, places) // less than half a unit rounds to 0
        val kept = digits.substring(0, digits.length - cut.toInt())
        // The first dropped digit decides the rounding: 1.25 (digits "125", scale 2) to 1 place
        // keeps "12", sees '5' and becomes "13", i.e. 1.3.
        val rounded = if (digits[kept.length] >= '5') increment(kept) else kept.ifEmpty { "0" }
        // Rounding that reaches zero drops the sign, keeping zero unsigned.
        return if (rounded == "0") JavaDecimal(false, "0", 0, places)
        else JavaDecimal(negative, rounded, 0, places)
    }

    /**
     * Drops the trailing zeros of the unscaled value (including [zeros]), lowering the scale
     * accordingly.
     */
    fun stripTrailingZeros(): JavaDecimal { // BigDecimal.stripTrailingZeros()
        if (signum == 0) return JavaDecimal(false, "0", 0, 0) // ZERO.stripTrailingZeros() is ZERO
        val trimmed = digits.trimEnd('0')
        // Example: digits "1200", zeros 2, scale 5 gives "12" at scale 1, i.e. 1.2; the scale may
        // go negative.
        return JavaDecimal(negative, trimmed, 0, scale - zeros - (digits.length - trimmed.length))
    }

    /**
     * The low 64 bits of the whole value, like `BigInteger.longValue`; the scale must be zero.
     */
    fun wrappedLong(): Long {
        check(scale == 0L) { "Not a whole number" }
        var low = 0L
        for (c in digits) low = low * 10 + (c - '0') // Horner mod 2^64 (longs add/multiply wrap)
        for (i in 0 until minOf(zeros, 64L).toInt()) low *= 10 // 10^64 is 0 mod 2^64, so 64 factors suffice
        // Negation wraps too, so Long.MIN_VALUE maps to itself.
        return if (negative) -low else low
    }

    /** `log_2` of an unscaled value of [length] digits, estimated from its first 17 digits */
    private fun log2Of(length: Long): Double {
        val lead = digits.take(17)
        // A Double holds only about 17 significant digits, so the rest count only toward the
        // length.
        return log2(lead.toDouble()) + LOG2_10 * (length - lead.length)
    }

    /** Renders the value without an exponent, like `BigDecimal.toPlainString()`. */
    fun toPlainString(): String { // BigDecimal.toPlainString()
        val sign = if (negative) "-" else ""
        val unscaled = digits + "0".repeat(zeros.toInt())
        return when {
            scale <= 0 -> sign + unscaled + "0".repeat((-scale).toInt())
            unscaled.length > scale -> {
                val intPart = unscaled.substring(0, unscaled.length - scale.toInt())
                sign + intPart + "." + unscaled.substring(unscaled.length - scale.toInt())
            }
            else -> sign + "0." + unscaled.padStart(scale.toInt(), '0')
        }
    }

    companion object {
        /** Thrown where the JDK's `BigInteger` would exceed its supported range. */
        private fun overflow(): Nothing = throw ArithmeticException("BigInteger would overflow supported range")

        private const val TEN_POW_REFUSED = 536_870_920L

        /** Adds one to a digit string, carrying through trailing nines. */
        private fun increment(digits: String): String {
            val last = digits.indexOfLast { it != '9' }
            val head = if (last < 0) "1" else digits.substring(0, last) + (digits[last] + 1)
            // Every trailing nine becomes zero: "129" gives "130", and all-nines "99" (last = -1)
            // gives "100".
            return head + "0".repeat(digits.length - last - 1)
        }

        fun of(value: Long): JavaDecimal = // `Long.toString()` is the exact decimal
            JavaDecimal(value < 0, value.toString().removePrefix("-"), 0, 0)

        private val LOG2_10 = log2(10.0)

        /**
         * Parses a decimal with optional sign, fraction and exponent. Anything else, and any exponent
         * or resulting scale outside the `Int` range, is refused with `NumberFormatException`.
         */
        fun parse(text: String): JavaDecimal {
            fun refuse(): Nothing = throw NumberFormatException(
                "Character array is missing \"exponent\" mark 'e' or 'E', or is no decimal: $text"
            )

            var at = 0
            val negative = text.startsWith('-')
            if (negative || text.startsWith('+')) at++
            val digits = StringBuilder()
            var fraction = 0L
            var point = false
            while (at < text.length) {
                val c = text[at]
                when {
                    // isDigit also accepts non-ASCII digits; digitToInt maps them back so digits
                    // stays ASCII.
                    c.isDigit() -> { digits.append('0' + c.digitToInt()); if (point) ++fraction }
                    c == '.' && !point -> point = true
                    // The break leaves at on the 'e', which the exponent branch below depends on.
                    c == 'e' || c == 'E' -> break
                    else -> refuse()
                }
                ++at
            }
            // A lone sign or "." with no digits is refused here.
            if (digits.isEmpty()) refuse() // no mantissa digits
            var exponent = 0L
            if (at < text.length) { // mantissa ended at the 'e'
                ++at
                val sign = if (at < text.length && (text[at] == '-' || text[at] == '+')) text[at++] else '+'
                if (at == text.length) refuse() // 'e' with no digits
                val exponentDigits = StringBuilder()
                while (at < text.length) {
                    val c = text[at++]
                    if (!c.isDigit()) refuse() // `1ex` is a NumberFormatException
                    exponentDigits.append('0' + c.digitToInt())
                }
                val magnitude = exponentDigits.toString().trimStart('0').ifEmpty { "0" }
                if (magnitude.length > 10) refuse() // more than 10 digits can never fit the Int range
                exponent = magnitude.toLong() * if (sign == '-') -1 else 1
                if (exponent !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) refuse()
            }
            // Example: "1.25e1" has fraction 2 and exponent 1, giving 125 at scale 1, i.e. 12.5.
            val scale = fraction - exponent
            if (scale !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) refuse()
            // leading zeros vanish and the sign drops at zero
            val unscaled = digits.toString().trimStart('0').ifEmpty { "0" }
            return JavaDecimal(negative && unscaled != "0", unscaled, 0, scale)
        }
    }
}
