package org.quarevio.cypher.host.regex

/**
 * Java case mapping over code points, built from [RegexTables.CASE_MAP].
 */
internal object JavaCase {

    /**
     * Built once on first use. The default lazy is synchronized.
     */
    private val maps: Maps by lazy {
        val upper = HashMap<Int, Int>()
        val lower = HashMap<Int, Int>()
        for (entry in RegexTables.CASE_MAP.split(' ')) {
            // Entries are "cp:up:low" in hex, separated by single spaces. An entry with fewer than
            // three fields throws.
            val (cp, up, low) = entry.split(':').map { it.toInt(16) }
            // Only mappings that change the code point are stored, so lookups default to the code
            // point itself.
            if (up != cp) upper[cp] = up
            if (low != cp) lower[cp] = low
        }
        // Folds through the maps under construction: uppercase, then lowercase.
        fun fold(cp: Int) = (upper[cp] ?: cp).let { lower[it] ?: it }
        val byFold = HashMap<Int, MutableList<Int>>()
        // Members are grouped under their fold target, which need not itself be a key.
        for (cp in upper.keys + lower.keys) {
            val f = fold(cp)
            if (f != cp) byFold.getOrPut(f) { mutableListOf() }.add(cp)
        }
        Maps(upper, lower, byFold)
    }

    /** Latin-1 code points kept out of the bit-set alphabet in case-insensitive mode. */
    private val LATIN1_SINGLES = setOf(
        'ÿ'.code, 'µ'.code,
        'I'.code, 'i'.code, 'S'.code, 's'.code, 'K'.code, 'k'.code,
        'Å'.code, 'å'.code,
    )

    private fun upper(cp: Int) = maps.upper[cp] ?: cp

    private fun lower(cp: Int) = maps.lower[cp] ?: cp

    // Uppercase, then lowercase.
    private fun fold(cp: Int) = lower(upper(cp))

    /** All members of the case-fold class, sorted and de-duplicated. */
    private fun folded(f: Int) = (listOf(f) + (maps.byFold[f] ?: emptyList())).distinct().sorted()

    /** The code point alone when its uppercase is its own lowercase, else its whole fold class. */
    fun single(cp: Int): List<Int> {
        val up = upper(cp)
        val low = lower(up)
        return if (up == low) listOf(cp) else folded(low)
    }

    /** Folded mode: the whole class, always including the code point itself. */
    fun inSlice(cp: Int): List<Int> = folded(fold(cp))

    /**
     * Case variants of a code point inside a character class: for the bit-set
     * alphabet, its variants below `0x100`; otherwise [single].
     */
    fun inClass(cp: Int): List<Int> = when {
        // ASCII uses fixed letter shifts rather than the table. Variants at 0x100 or above are
        // dropped, since they lie outside the bit-set alphabet.
        inBits(cp, caseInsensitive = true) -> (if (cp < 0x80) listOf(cp, asciiUpper(cp), asciiLower(cp))
            else listOf(cp, lower(cp), upper(cp)))
            .filter { it < 0x100 }.distinct().sorted()
        else -> single(cp)
    }

    /** Whether a code point is in the bit-set alphabet under the given case-insensitive flag. */
    fun inBits(cp: Int, caseInsensitive: Boolean) = cp < 0x100 && (!caseInsensitive || cp !in LATIN1_SINGLES)

    /** Sorted code points outside the range whose uppercase or fold lies inside it. */
    fun range(range: IntRange): List<Int> {
        val seen = HashSet<Int>()
        // A code point without any mapping folds to itself, so it can only be inside the range,
        // and those are skipped.
        for (cp in (maps.upper.keys + maps.lower.keys)) {
            if (cp in range) continue
            val up = upper(cp)
            if (up in range || lower(up) in range) seen.add(cp)
        }
        return seen.sorted()
    }

    private fun asciiUpper(cp: Int) = if (cp in 'a'.code..'z'.code) cp - 0x20 else cp

    private fun asciiLower(cp: Int) = if (cp in 'A'.code..'Z'.code) cp + 0x20 else cp

    private class Maps(
        val upper: Map<Int, Int>,
        val lower: Map<Int, Int>,
        val byFold: Map<Int, List<Int>>,
    )
}
