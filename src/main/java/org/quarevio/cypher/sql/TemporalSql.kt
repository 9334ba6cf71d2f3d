package org.quarevio.cypher.sql

/**
 * A SQL dialect's way of computing with, rendering, and taking apart the temporal
 * types of the Cypher it translates.
 */
abstract class TemporalSql(protected val shared: (List<String>, (List<String>) -> String) -> String) {

    /** [text] read as a local value of [kind]. */
    abstract fun local(text: String, kind: Temporal): String

    /** [text] read as a UTC value of [kind]. */
    abstract fun utc(text: String, kind: Temporal): String

    /** The current timestamp in this dialect. */
    abstract val now: String

    /** Whether [text] matches the regular expression [pattern]. */
    abstract fun matches(text: String, pattern: String): String

    /** The capture [group] of [pattern] matched in [text]. */
    abstract fun group(text: String, pattern: String, group: Int): String

    /** [pattern] as this dialect's regex engine takes it; unchanged by default. */
    open fun regex(pattern: String): String = pattern

    /** [text] as a number. */
    abstract fun number(text: String): String

    /** [timestamp] in a form that sorts in time order. */
    abstract fun sortable(timestamp: String): String

    /** A timestamp's microseconds. */
    abstract fun micros(timestamp: String): String

    /** A timestamp's day of the week. */
    abstract fun dayOfWeek(timestamp: String): String

    /** [timestamp] plus [months] calendar months. */
    abstract fun addMonths(timestamp: String, months: String): String

    /** [timestamp] plus a number of [days] and of [seconds]. */
    abstract fun addTime(timestamp: String, days: String, seconds: String): String

    /** Whether this dialect supports [addExactTime], [exactBetween] and [nanosOfMinute]. */
    open val exactTime: Boolean = false

    /** [timestamp] plus [days], [seconds] and [nanos]; only for dialects with [exactTime]. */
    open fun addExactTime(timestamp: String, days: String, seconds: String,
                          nanos: String): String =
        throw UnsupportedOperationException("This store adds a number of seconds: see addTime.")

    /** The exact time from [from] to [to]; only for dialects with [exactTime]. */
    open fun exactBetween(from: String, to: String): Pair<String, String> =
        throw UnsupportedOperationException("This store works out the seconds between two timestamps: see secondsBetween.")

    /** Nanoseconds within the minute; only for dialects with [exactTime]. */
    open fun nanosOfMinute(timestamp: String): String =
        throw UnsupportedOperationException("This store extracts a timestamp's SECOND: see extract.")

    /** The whole number of months from [from] to [to]. */
    abstract fun monthsBetween(from: String, to: String): String

    /** Seconds from [from] to [to]. */
    abstract fun secondsBetween(from: String, to: String): String

    /** [timestamp] truncated to [unit], or null where this dialect cannot. */
    abstract fun truncate(unit: String, timestamp: String): String?

    /** [number] rounded down to a whole number. */
    open fun floor(number: String): String = "FLOOR($number)"

    /** [number] rounded to [places] decimal places. */
    open fun round(number: String, places: Int): String = "ROUND($number, $places)"

    /** [dividend] over [divisor], however this store divides a number. */
    open fun quotient(dividend: String, divisor: String): String = "$dividend / $divisor"

    /** The part of [timestamp] named by [field], extracted. */
    open fun extract(field: String, timestamp: String): String = "EXTRACT($field FROM $timestamp)"

    /** The proleptic-ISO year: 0 is 1 BC. */
    open fun year(timestamp: String): String =
        if (numbersBcFromOne) shared(listOf(extract("YEAR", timestamp))) { (year) ->
            "($year + CASE WHEN $year < 0 THEN 1 ELSE 0 END)" }
        else extract("YEAR", timestamp)

    /** The year of [text] read from the text, where this dialect has a way; null otherwise. */
    open fun textYear(text: String, kind: Temporal): String? = null

    /** The ISO week-year of [timestamp]. */
    open fun weekYear(timestamp: String): String {
        // Formats the ISO week-year and reads it back as a number.
        fun week(t: String): String = number("$toChar($t, 'IYYY')")
        // The timestamp is bound once through shared because the CASE uses it three times.
        return if (numbersBcFromOne) shared(listOf(timestamp)) { (t) ->
            "CASE WHEN ${extract("YEAR", t)} < 0 THEN 1 - ${week(t)} " +
                    "ELSE ${week(t)} END" }
        else {
            // The dialect's numbering is used as it stands.
            week(timestamp)
        }
    }

    /** [timestamp] formatted as a date, followed by the format fragment [then]. */
    open fun date(timestamp: String, then: String = ""): String =
        "$toChar($timestamp, 'YYYY-MM-DD$then')"

    /** [text] with this dialect's era handling applied; unchanged by default. */
    open fun era(text: String): String = text

    /** The Unix epoch as a timestamp literal. */
    open val epoch: String = "TIMESTAMP '1970-01-01 00:00:00'"

    /** Whether this dialect numbers years BC from -1, so that [year] adds one to them
     *  to get ISO years, where 0 is 1 BC. */
    open val numbersBcFromOne: Boolean = true

    /** This dialect's truncation function. */
    open val trunc: String = "TRUNC"

    /** This dialect's function for formatting a timestamp as text. */
    open val toChar: String = "to_char"

    companion object {
        /**
         * This value is not used anywhere in this class.
         */
        const val BC_BELOW = 49

        /** Longest expression [bcOnly] still wraps in a CASE. */
        const val GUARDED_UP_TO = 200
        /**
         * Matches text such as sh3.v anywhere in a value; the \b keeps it from matching inside a
         * longer word.
         */
        private val BOUND = Regex("""\bsh[0-9]+[.]v""")

        /**
         * Ordered from the largest span to the smallest.
         */
        val UNITS = listOf("millennium", "century", "decade", "year", "weekYear",
            "quarter", "month", "week", "day", "hour", "minute", "second", "millisecond",
            "microsecond")

        /** How many years each multi-year unit spans. */
        val YEARS_OF: Map<String, Int> =
            mapOf("millennium" to 1000, "century" to 100, "decade" to 10)
    }

    /**
     * Texts currently known to be AD, pushed and popped by knownAd.
     */
    private val ad: MutableList<String> = mutableListOf()
    /**
     * Set by readsAd whenever a known-AD text decides a result. It is reset per knownAd call.
     */
    private var readAd: Boolean = false

    /** Runs [block] with [texts] known to be AD, and returns its result together with
     *  whether it relied on that. */
    fun knownAd(texts: List<String>, block: () -> String): Pair<String, Boolean> {
        // The caller's flag is saved and cleared, so the result reports only what this block
        // relied on.
        val read = readAd
        readAd = false
        // Entries act as a stack. Nested calls and repeated texts are both fine, because each call
        // pushes its own copies.
        ad.addAll(texts)
        try {
            return block() to readAd
        } finally {
            // Exactly this call's entries are popped from the end, even when the block throws, so
            // outer knowledge stays intact.
            repeat(texts.size) { ad.removeAt(ad.lastIndex) }
            // Reliance inside the block counts as reliance for the enclosing call as well, so an
            // outer knownAd still sees it.
            readAd = read || readAd
        }
    }

    /** Whether [text] is known to be AD; notes that this was relied on. */
    protected fun readsAd(text: String): Boolean = ad.contains(text).also {
        // Only a hit counts as reliance; a miss leaves the flag as it was.
        if (it) {
            readAd = true
        }
    }

    /** [block]'s result, run with [derived] known to be AD when [of] is. */
    fun asAd(of: String, derived: List<String>, block: () -> String): String =
        if (!readsAd(of)) block() else knownAd(derived, block).first

    /** [text], with its zone offset removed when [zoned], passed through [era] unless
     *  [text] is known to be AD. */
    protected fun eraOf(text: String, zoned: Boolean = false): String {
        // The AD check uses the original text, which is what knownAd registered, not the unzoned
        // form.
        val local = if (zoned) unzoned(text) else text
        return if (readsAd(text)) local else era(local)
    }

    /** [ad] when [value] is known to be AD; otherwise a CASE on [test] between [bc] and
     *  [ad], or [bc] alone when [value] is longer than [GUARDED_UP_TO], NULL, or bound. */
    protected fun bcOnly(value: String, test: String, bc: String, ad: String = value): String =
        when {
            // Checked first, so a known-AD value yields ad even when it is long, NULL or bound,
            // and the reliance is recorded.
            readsAd(value) -> ad
            // In these cases no CASE is built and the bc branch is returned unguarded.
            value.length > GUARDED_UP_TO || value == "NULL" || BOUND.containsMatchIn(value) -> bc
            else -> "CASE WHEN $test THEN $bc ELSE $ad END"
        }

    /** [text] with matches of [pattern] replaced by [replacement]. */
    open fun replace(text: String, pattern: String, replacement: String): String =
        "REGEXP_REPLACE($text, $pattern, $replacement)"

    /** [text] with a trailing zone offset (Z or ±HH[:]MM) removed. */
    protected fun unzoned(text: String): String =
        replace(text, "'${regex("(Z|[+-][0-9]{2}:?[0-9]{2})$")}'", "''")
}
