package org.quarevio.cypher.number

import com.ionspin.kotlin.bignum.integer.BigInteger

/**
 * The 128-bit tables that [DoubleParse] and [DoubleText] read, two words a power, computed with
 * big integers at first use rather than written out.
 */
internal object DoubleTables {
    private val TWO = BigInteger.TWO
    private val FIVE_BIG = BigInteger.fromInt(5)
    private val TEN = BigInteger.TEN

    /**
     * The powers of five 5^q for q = -342..308 that the Eisel-Lemire path reads, each scaled into
     * [2^127, 2^128) and truncated, high word then low word. A negative power is the reciprocal,
     * taken one above its floor before the truncation, so that it never falls short.
     */
    val FIVE: LongArray by lazy {
        val words = LongArray(2 * (308 + 342 + 1))
        for (q in -342..308) {
            val scaled = if (q >= 0) {
                val power = FIVE_BIG.pow(q)
                val bits = power.bitLength()
                if (bits <= 128) power shl (128 - bits) else power shr (bits - 128)
            } else {
                val power = FIVE_BIG.pow(-q)
                val z = (power - BigInteger.ONE).bitLength() // the least z with 2^z >= 5^-q
                val b = if (q >= -27) z + 127 else 2 * z + 128
                val reciprocal = TWO.pow(b) / power + BigInteger.ONE
                val bits = reciprocal.bitLength()
                if (bits <= 128) reciprocal else reciprocal shr (bits - 128)
            }
            split(scaled, 64, words, 2 * (q + 342))
        }
        words
    }

    /**
     * The Schubfach g table for k = -324..292: 10^-k = beta * 2^r with 2^125 <= beta < 2^126 and
     * g = floor(beta) + 1, as g1 (its bits from 63 up) then g0 (its low 63 bits).
     */
    val G: LongArray by lazy {
        val words = LongArray(2 * (292 + 324 + 1))
        for (k in -324..292) {
            val beta = if (k <= 0) {
                val power = TEN.pow(-k)
                val bits = power.bitLength()
                if (bits <= 126) power shl (126 - bits) else power shr (bits - 126)
            } else {
                val power = TEN.pow(k)
                // 2^s / 10^k with s chosen so that the quotient has 126 bits.
                val s = power.bitLength() + 125
                TWO.pow(s) / power
            }
            split(beta + BigInteger.ONE, 63, words, 2 * (k + 324))
        }
        words
    }

    /** Store [value]'s bits from [low] up, then its low [low] bits, at [at] and [at] + 1. */
    private fun split(value: BigInteger, low: Int, words: LongArray, at: Int) {
        val high = value shr low
        words[at] = high.longValue(false)
        words[at + 1] = (value - (high shl low)).longValue(false)
    }
}
