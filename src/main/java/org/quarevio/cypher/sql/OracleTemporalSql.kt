/*
 * Renders Cypher temporal operations as Oracle SQL text: it parses ISO strings into TIMESTAMPs,
 * formats them back and does calendar arithmetic. Several methods pass their operands through
 * shared and build from the entries it hands back. When a stored era is given, non-AD conversions
 * call the stored functions named by OracleCypherCompiler and invoke callsStored each time;
 * otherwise they are written inline through bcOnly.
 */
package org.quarevio.cypher.sql

class OracleTemporalSql(
    shared: (List<String>, (List<String>) -> String) -> String,
    private val procedural: () -> Boolean,
    storedEra: String? = null,
    private val callsStored: () -> Unit = {},
) : TemporalSql(shared) {

    private val storedEraText: String? = storedEra?.let { OracleCypherCompiler.eraName(it) }

    private val storedEraDate: String? = storedEra?.let { OracleCypherCompiler.eraDateName(it) }

    // Times of day get the date 1970-01-01 in front so they parse as full timestamps; a DURATION
    // has no moment and fails.
    override fun local(text: String, kind: Temporal): String = when (kind) {
        Temporal.DATE -> "TO_TIMESTAMP(${eraOf(text)}, 'SYYYY-MM-DD')"
        Temporal.LOCAL_DATE_TIME -> iso(eraOf(text), "TIMESTAMP")
        Temporal.DATE_TIME -> iso(eraOf(text, true), "TIMESTAMP")
        Temporal.LOCAL_TIME -> iso("'1970-01-01T' || $text", "TIMESTAMP")
        Temporal.TIME -> iso("'1970-01-01T' || ${unzoned(text)}", "TIMESTAMP")
        Temporal.DURATION -> error("a duration is no moment")
    }

    override fun utc(text: String, kind: Temporal): String = when (kind) {
        // Zoned values are parsed with their offset, moved to UTC by SYS_EXTRACT_UTC and cast back
        // to a plain TIMESTAMP; other kinds have no zone and match local.
        Temporal.DATE_TIME -> "CAST(SYS_EXTRACT_UTC(${iso(eraOf(text), "TIMESTAMP WITH TIME ZONE")}) AS TIMESTAMP)"
        Temporal.TIME -> "CAST(SYS_EXTRACT_UTC(${iso("'1970-01-01T' || $text", "TIMESTAMP WITH TIME ZONE")}) AS TIMESTAMP)"
        else -> local(text, kind)
    }

    // Oracle has no year zero, so astronomical years of 0 and below move down by one: '0000-01-01'
    // gives TO_NUMBER('0000') - 1 = -1, written '-0001', and '-0001' becomes '-0002'.
    override fun era(text: String): String {
        val storedEra = storedEraText
        if (storedEra != null) {
            if (readsAd(text)) return text
            callsStored()
            return "$storedEra($text)"
        }
        // texts starting below '1' in ASCII ('-' or '0') carry a non-AD year
        return shared(listOf(text)) { (t) ->
            bcOnly(
                t,
                "ASCII($t) < $BC_BELOW",
                "REGEXP_REPLACE($t, '^(-[0-9]{4}|0000)', TO_CHAR(TO_NUMBER(REGEXP_SUBSTR($t, '^-?[0-9]{4}')) - 1, 'FM0000'))",
            )
        }
    }

    // Non-AD text takes its leading signed digits as written, so '-0003-…' yields -3 with no era
    // shift; kinds without a date give null.
    override fun textYear(text: String, kind: Temporal): String? = when (kind) {
        Temporal.DATE, Temporal.LOCAL_DATE_TIME, Temporal.DATE_TIME ->
            if (readsAd(text)) extract("YEAR", local(text, kind)) else "TO_NUMBER(REGEXP_SUBSTR($text, '^-?[0-9]+'))"
        else -> null
    }

    // This reverses era. SYYYY renders 1 BC as '-0001', and that sign-led year is replaced by
    // EXTRACT(YEAR) + 1 = 0, written '0000'. AD timestamps go to super.date.
    override fun date(timestamp: String, then: String): String {
        val callStored = storedEraDate
        if (callStored != null && !readsAd(timestamp)) {
            callsStored()
            return "$callStored(LTRIM(TO_CHAR($timestamp, 'SYYYY-MM-DD$then')))"
        }
        return bcOnly(
            timestamp,
            "$timestamp < TIMESTAMP '0001-01-01 00:00:00'",
            "REGEXP_REPLACE(LTRIM(TO_CHAR($timestamp, 'SYYYY-MM-DD$then')), '^-[0-9]{4}', " +
                "TO_CHAR(EXTRACT(YEAR FROM $timestamp) + 1, 'FM0000'))",
            super.date(timestamp, then),
        )
    }

    override val now: String
        get() = if (procedural()) NOW else CLOCK

    override fun matches(text: String, pattern: String): String = "REGEXP_LIKE($text, $pattern)"

    override fun group(text: String, pattern: String, group: Int): String =
        "REGEXP_SUBSTR($text, $pattern, 1, 1, NULL, $group)"

    override fun number(text: String): String = "TO_NUMBER($text)"

    override fun sortable(timestamp: String): String = "TO_CHAR($timestamp, 'YYYY-MM-DD\"T\"HH24:MI:SS.FF6')"

    override fun micros(timestamp: String): String = "TO_CHAR($timestamp, 'FF6')"

    // This is the ISO weekday, Monday 1 to Sunday 7: the days since the Monday that starts the ISO
    // week, plus one, so a Wednesday gives 2 + 1 = 3.
    override fun dayOfWeek(timestamp: String): String = shared(listOf(timestamp)) { (t) ->
        "(TRUNC(CAST($t AS DATE)) - TRUNC(CAST($t AS DATE), 'IW') + 1)"
    }

    // The month is added from its first day, then the day is added back clamped to the last day of
    // that month, plus the original time of day, so Jan 31 plus one month gives Feb 1 + (LEAST(31,
    // 28) - 1) days = Feb 28.
    override fun addMonths(timestamp: String, months: String): String = shared(listOf(timestamp, months)) { (t, m) ->
        shared(listOf("ADD_MONTHS(TRUNC(CAST($t AS DATE), 'MM'), $m)")) { (first) ->
            "(CAST($first AS TIMESTAMP) + NUMTODSINTERVAL(LEAST(EXTRACT(DAY FROM $t), " +
                "EXTRACT(DAY FROM LAST_DAY($first))) - 1, 'DAY') + ($t - CAST(TRUNC(CAST($t AS DATE)) AS TIMESTAMP)))"
        }
    }

    override fun addTime(timestamp: String, days: String, seconds: String): String =
        "($timestamp + NUMTODSINTERVAL($days, 'DAY') + NUMTODSINTERVAL($seconds, 'SECOND'))"

    // Day and time are compared as fixed-width text, so Jan 31 to Feb 28 gives m = 1, but '28…' <
    // '31…' makes it 0.
    override fun monthsBetween(from: String, to: String): String = shared(listOf(from, to)) { (f, t) ->
        val (since, until) = listOf(f, t).map { "TO_CHAR($it, 'DDHH24MISSFF6')" }
        // a month only counts once the day and time of day are reached
        shared(listOf("((${year(t)} - ${year(f)}) * 12 + EXTRACT(MONTH FROM $t) - EXTRACT(MONTH FROM $f))")) { (m) ->
            "($m - CASE WHEN $m > 0 AND $until < $since THEN 1 WHEN $m < 0 AND $until > $since THEN -1 ELSE 0 END)"
        }
    }

    // Subtracting timestamps gives a day-to-second interval, whose fields are summed into seconds,
    // fractions included.
    override fun secondsBetween(from: String, to: String): String = shared(listOf(from, to)) { (f, t) ->
        val diff = "($t - $f)"
        "(EXTRACT(DAY FROM $diff) * 86400 + EXTRACT(HOUR FROM $diff) * 3600 + " +
            "EXTRACT(MINUTE FROM $diff) * 60 + EXTRACT(SECOND FROM $diff))"
    }

    override fun truncate(unit: String, timestamp: String): String? {
        val format = mapOf(
            "year" to "YYYY",
            "weekYear" to "IYYY",
            "quarter" to "Q",
            "month" to "MM",
            "week" to "IW",
            "day" to "DD",
            "hour" to "HH24",
            "minute" to "MI",
        )[unit]
        return when {
            format != null -> "CAST(TRUNC(CAST($timestamp AS DATE), '$format') AS TIMESTAMP)"
            unit == "second" -> "CAST(CAST($timestamp AS DATE) AS TIMESTAMP)"
            unit == "millisecond" ->
                "TO_TIMESTAMP(TO_CHAR($timestamp, 'SYYYY-MM-DD HH24:MI:SS.FF3'), 'SYYYY-MM-DD HH24:MI:SS.FF3')"
            unit == "microsecond" -> timestamp
            // This steps back to a multiple of the span: for 10 years and year 1987, MOD gives 7
            // and ADD_MONTHS moves back 84 months to 1980. The outer MOD keeps the offset
            // non-negative for negative years.
            TemporalSql.YEARS_OF.containsKey(unit) -> shared(listOf(timestamp)) { (t) ->
                "CAST(ADD_MONTHS(TRUNC(CAST($t AS DATE), 'YYYY'), -12 * MOD(MOD(${year(t)}, " +
                    "${TemporalSql.YEARS_OF.getValue(unit)}) + ${TemporalSql.YEARS_OF.getValue(unit)}, ${TemporalSql.YEARS_OF.getValue(unit)})) AS TIMESTAMP)"
            }
            else -> null
        }
    }

    private fun iso(text: String, type: String): String =
        "JSON_VALUE(JSON_SCALAR($text), '$' RETURNING $type)"

    companion object {
        const val CLOCK = "CAST(SYS_EXTRACT_UTC(SYSTIMESTAMP) AS TIMESTAMP)"
        const val NOW = "cy_now"
    }
}
