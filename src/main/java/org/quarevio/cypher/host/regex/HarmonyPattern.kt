package org.quarevio.cypher.host.regex

import kotlin.text.MatchGroup
import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * A [JavaPattern] on Kotlin's `Regex`: the pattern is rewritten by [HarmonyRewrite],
 * hidden groups are dropped from results, and surrogate pairs split by a search
 * start are honoured.
 */
internal class HarmonyPattern(java: String) : JavaPattern {
    private val rewritten = HarmonyRewrite.rewritten(java)
    /**
     * The stack check runs before the Regex is compiled and its result is discarded, so only a
     * throw from it can stop construction.
     */
    private val regex = StackRoom.check(StackRoom.reserve(rewritten.path)).let { Regex(rewritten.text) }

    override fun find(text: String): List<String?>? = find(text, 0)?.let { match -> groups(match).map { it?.value } }

    /**
     * Hidden indexes count the rewritten groups, and the kept groups close up. With hidden = {2}
     * among groups 0..3, the results are groups 0, 1 and 3, renumbered 0..2.
     */
    private fun groups(match: MatchResult): List<MatchGroup?> =
        if (rewritten.hidden.isEmpty()) match.groups.toList()
        else match.groups.filterIndexed { index, _ -> index !in rewritten.hidden }

    fun find(text: String, start: Int): MatchResult? {
        // Matching reads the text through the StackRoom guard; matches only carry offsets.
        val read = StackRoom.guarded(text, rewritten)
        var from = start
        while (true) {
            // A start inside a surrogate pair first tries a match at the boundary with the low
            // half read alone, then resumes past the low half.
            val match = if (!splits(text, from)) regex.find(read, from)
                        else halves(read, from) ?: regex.find(read, from + 1)
            val limit = match?.range?.first ?: text.length
            // Without supplementary support, a match at a split boundary before
            // the regular match wins over it.
            if (!rewritten.supplementary) {
                // Boundaries after from, up to the match start, are checked. At text.length splits
                // is false, so no boundary is tried there.
                for (at in (from + 1)..limit) {
                    if (splits(text, at)) halves(read, at)?.let { return it }
                    if (at == limit) break
                }
            }
            // When the regular scan itself lands on a split boundary, skip the
            // boundary like the main scan and retry one past it.
            if (match != null && limit != from && splits(text, limit)) {
                from = limit + 1
                continue
            }
            return match
        }
    }

    /** Matches at a split boundary with the high surrogate hidden, so the low half reads as unpaired. */
    private fun halves(read: CharSequence, at: Int): MatchResult? =
        regex.matchAt(Unpaired(read, at - 1), at)

    private fun splits(text: String, at: Int): Boolean =
        at >= 1 && at < text.length &&
            text[at - 1].isHighSurrogate() && text[at].isLowSurrogate()

    override fun count(text: String): Int = matches(text).count()

    /** Java `Matcher.appendReplacement` semantics: `$0` references the whole match. */
    override fun replaceAll(text: String, replacement: String): String {
        val out = StringBuilder()
        var at = 0
        var any = false
        for (match in matches(text)) {
            any = true
            out.append(text, at, match.range.first)
            expand(replacement, match, out)
            // For an empty match this equals range.first, so no text is skipped.
            at = match.range.last + 1
        }
        // With no match the original string is returned, not a copy.
        return if (any) out.append(text, at, text.length).toString() else text
    }

    /** Shows a NUL in place of the char at [at]. */
    private class Unpaired(private val text: CharSequence, private val at: Int) : CharSequence {
        override val length get() = text.length
        override fun get(index: Int): Char = if (index == at) '\u0000' else text[index]
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            if (startIndex <= at && at < endIndex) toString().substring(startIndex, endIndex)
            else text.subSequence(startIndex, endIndex)
        override fun toString(): String = with(text.toString()) {
            substring(0, at) + "\u0000" + substring(at + 1)
        }
    }

    private fun matches(text: String) = sequence {
        var start = 0
        var match = this@HarmonyPattern.find(text, start)
        while (match != null) {
            yield(match)
            // An empty match moves the start one past it so it is not found again. A start equal
            // to text.length still runs once, so an empty match at the end is reported.
            start = if (match.range.isEmpty()) match.range.first + 1 else match.range.last + 1
            if (start > text.length) break
            match = this@HarmonyPattern.find(text, start)
        }
    }

    private fun digit(c: Char): Int? = if (c in '0'..'9') c - '0' else null

    private fun expand(replacement: String, match: MatchResult, out: StringBuilder) {
        val groups = groups(match)
        // Group 0 is the whole match and is not counted.
        val groupCount = groups.size - 1
        var index = 0
        while (index < replacement.length) {
            when (val c = replacement[index]) {
                '$' -> {
                    // Java reads $ followed by digits greedily, longest valid group number winning.
                    index++
                    if (index >= replacement.length)
                        throw IllegalArgumentException("Illegal group reference: group index is missing")
                    var group = digit(replacement[index])
                        ?: throw IllegalArgumentException("Illegal group reference")
                    index++
                    while (index < replacement.length) {
                        val next = digit(replacement[index]) ?: break
                        // With 12 groups, "$123" reads group 12 then a literal "3". With 5 groups,
                        // "$12" reads group 1 then "2".
                        if (group * 10 + next > groupCount) break
                        group = group * 10 + next
                        index++
                    }
                    if (group > groupCount) throw IndexOutOfBoundsException("No group $group")
                    // A group that did not take part appends nothing.
                    groups[group]?.let { out.append(it.value) }
                }
                '\\' -> {
                    index++
                    if (index >= replacement.length)
                        throw IllegalArgumentException("character to be escaped is missing")
                    out.append(replacement[index])
                    index++
                }
                else -> {
                    out.append(c)
                    index++
                }
            }
        }
    }

}
