package org.quarevio.cypher.sql

/** PostgreSQL's renderings of temporal values and functions. */
class PostgresTemporalSql(
    shared: (List<String>, (List<String>) -> String) -> String,
) : TemporalSql(shared) {

    /**
     * statement_timestamp is fixed within one statement, and AT TIME ZONE 'UTC' turns it into a
     * zoneless timestamp holding the UTC wall clock.
     */
    override val now = "(statement_timestamp() AT TIME ZONE 'UTC')"

    override fun local(text: String, kind: Temporal): String = when (kind) {
        // Going through date first sets the time of day to midnight.
        Temporal.DATE -> "CAST(CAST(${eraOf(text)} AS date) AS timestamp)"
        Temporal.LOCAL_DATE_TIME -> "CAST(${eraOf(text)} AS timestamp)"
        Temporal.DATE_TIME -> "CAST(${eraOf(text, true)} AS timestamp)"
        // A bare time gains the epoch date so it can be cast to a timestamp.
        Temporal.LOCAL_TIME -> "CAST('1970-01-01 ' || $text AS timestamp)"
        Temporal.TIME -> "CAST('1970-01-01 ' || ${unzoned(text)} AS timestamp)"
        Temporal.DURATION -> error("a duration is no moment")
    }

    override fun utc(text: String, kind: Temporal): String = when (kind) {
        // Read with its offset, then shown as the wall clock in UTC.
        Temporal.DATE_TIME -> "(CAST(${eraOf(text)} AS timestamptz) AT TIME ZONE 'UTC')"
        Temporal.TIME -> "(CAST('1970-01-01 ' || $text AS timestamptz) AT TIME ZONE 'UTC')"
        else -> local(text, kind)
    }

    override fun era(text: String) = shared(listOf(text)) { (value) ->
        bcOnly(
            value,
            // Starts with `-` or `0` (below '1'): year 0000 or earlier.
            "ascii($value) < $BC_BELOW",
            "regexp_replace($value, '^(-[0-9]{4}|0000)(.*)\$', " +
                // Astronomical year y is year 1 - y BC.
                "to_char(1 - CAST(substring($value from '^-?[0-9]{4}') AS int), 'FM0000') || '\\2 BC')",
        )
    }

    override fun date(timestamp: String, then: String): String =
        bcOnly(
            timestamp,
            // `to_char` prints Common Era years, so `0002` for year 2 BC.
            "$timestamp < $FIRST_AD",
            "to_char(${year(timestamp)}, 'FM0000') || to_char($timestamp, '-MM-DD$then')",
            super.date(timestamp, then),
        )

    override fun year(timestamp: String) =
        // Lifted into AD before extracting, so BC years come out astronomical (1 BC is 0).
        "(EXTRACT(YEAR FROM ($timestamp) + $LIFT) - $LIFT_YEARS)"

    /**
     * The year is read from the text itself, sign included, so -0044-03-15 gives -44.
     */
    override fun textYear(text: String, kind: Temporal): String? = when (kind) {
        // `left(..., -6)` drops `-MM-DD` from the right.
        Temporal.DATE -> "CAST(left($text, -6) AS numeric)"
        Temporal.LOCAL_DATE_TIME, Temporal.DATE_TIME ->
            // Likewise, on the date part before `T`.
            "CAST(left(split_part($text, 'T', 1), -6) AS numeric)"
        else -> null
    }

    /**
     * This uses the same lift as year, and IYYY gives the ISO week-numbering year as text.
     */
    override fun weekYear(timestamp: String) =
        "(" + number("to_char(($timestamp) + $LIFT, 'IYYY')") + " - $LIFT_YEARS)"

    override fun matches(text: String, pattern: String) = "($text ~ $pattern)"

    override fun group(text: String, pattern: String, group: Int) = "(regexp_match($text, $pattern))[$group]"

    /**
     * NULLIF turns an empty text into null instead of failing the cast.
     */
    override fun number(text: String) = "CAST(NULLIF($text, '') AS numeric)"

    // `round` to places takes a numeric, and the TRUNC of an integer is a double.
    override fun round(number: String, places: Int) = "ROUND(CAST($number AS numeric), $places)"

    override fun sortable(timestamp: String) =
        "to_char($timestamp, 'YYYY-MM-DD\"T\"HH24:MI:SS.US')"

    override fun micros(timestamp: String) = "to_char($timestamp, 'US')"

    override fun dayOfWeek(timestamp: String) =
        // ISODOW reads Monday as 1 and Sunday as 7.
        "CAST(EXTRACT(ISODOW FROM $timestamp) AS numeric)"

    override fun addMonths(timestamp: String, months: String) =
        "($timestamp + make_interval(months => CAST($months AS int)))"

    override fun addTime(timestamp: String, days: String, seconds: String) =
        "($timestamp + make_interval(days => CAST($days AS int), secs => CAST($seconds AS double precision)))"

    /**
     * Days are dropped, so an age of 1 year 2 mons 20 days gives 14.
     */
    override fun monthsBetween(from: String, to: String) =
        // Whole months of the `age`, each year counted as twelve.
        shared(listOf("age($to, $from)")) { (age) ->
            "(EXTRACT(YEAR FROM $age) * 12 + EXTRACT(MONTH FROM $age))"
        }

    /**
     * The epoch of the difference counts its seconds, fractions kept.
     */
    override fun secondsBetween(from: String, to: String) =
        "EXTRACT(EPOCH FROM ($to - $from))"

    /**
     * For a decade and year -3, the first MOD gives -3, adding 10 and taking MOD again gives 7, so
     * the value steps back to year -10. For weekYear, a value in ISO week 3 steps back two weeks.
     */
    override fun truncate(unit: String, timestamp: String): String? = when (unit) {
        in setOf("year", "quarter", "month", "week", "day", "hour", "minute", "second", "millisecond") ->
            "date_trunc('$unit', $timestamp)"
        "microsecond" -> "date_trunc('microseconds', $timestamp)"
        // Units of whole years: step back to a year divisible by the unit's length in years.
        in YEARS_OF -> shared(listOf(timestamp)) { (value) ->
            "(date_trunc('year', $value) - " +
                "make_interval(years => MOD(MOD(CAST(${year(value)} AS int), ${YEARS_OF.getValue(unit)}) + ${YEARS_OF.getValue(unit)}, ${YEARS_OF.getValue(unit)})))"
        }
        // Back to the Monday of week 1.
        "weekYear" -> shared(listOf(timestamp)) { (value) ->
            "(date_trunc('week', $value) - make_interval(weeks => CAST(EXTRACT(WEEK FROM $value) AS int) - 1))"
        }
        else -> null
    }

    private companion object {
        /** [year] and [weekYear] shift the timestamp forward by this before extracting. */
        const val LIFT_YEARS = 4800
        /**
         * Years down to 4800 BC land in AD: 4800 BC plus 4800 years is 1 AD, which extracts as 1 -
         * 4800 = -4799.
         */
        const val LIFT = "interval '$LIFT_YEARS years'"
        const val FIRST_AD = "timestamp '0001-01-01'"
    }
}
