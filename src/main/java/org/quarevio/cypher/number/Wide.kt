package org.quarevio.cypher.number

/**
 * 64-bit-word arithmetic with no Kotlin equivalent. Pure Kotlin, no `actual`: usable from
 * `commonMain`.
 */
object Wide {
    /** High 64 bits of the unsigned 128-bit product `x * y`, via four 32-bit partial products. */
    fun multiplyHigh(x: Long, y: Long): Long {
        val x0 = x and 0xFFFFFFFFL
        val x1 = x ushr 32
        val y0 = y and 0xFFFFFFFFL
        val y1 = y ushr 32
        val w0 = x0 * y0
        // (2^32 - 1)^2 + (2^32 - 1) < 2^64, so t fits in 64 unsigned bits. ushr keeps the reads
        // unsigned.
        val t = x1 * y0 + (w0 ushr 32)
        val w1 = (t and 0xFFFFFFFFL) + x0 * y1
        return x1 * y1 + (t ushr 32) + (w1 ushr 32)
    }

    /** Unsigned `x < y`, branchlessly. */
    fun unsignedLess(x: Long, y: Long) = (x xor Long.MIN_VALUE) < (y xor Long.MIN_VALUE)
}
