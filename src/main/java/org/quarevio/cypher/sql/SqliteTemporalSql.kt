package org.quarevio.cypher.sql

import org.quarevio.cypher.store.SqliteTimestamps
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The SQLite form of [TemporalSql], built on the extension functions
 * `quarevio_temporal`, `quarevio_regex_group`, `quarevio_to_char`, `quarevio_trunc` and
 * `quarevio_regexp_replace`.
 *
 * [TemporalSql.numbersBcFromOne] is off here.
 */
internal class SqliteTemporalSql(shared: (List<String>, (List<String>) -> String) -> String) :
    TemporalSql(shared) {

    override val exactTime = true
    override val epoch = "'1970-01-01T00:00:00.000000'"
    @OptIn(ExperimentalTime::class)
    override val now = "'${SqliteTimestamps.write(Clock.System.now().toLocalDateTime(TimeZone.UTC))}'"
    override val trunc = "quarevio_trunc"
    override val toChar = "quarevio_to_char"
    override val numbersBcFromOne = false

    override fun local(text: String, kind: Temporal) = temporal("local", text, "'${kind.name}'")
    override fun utc(text: String, kind: Temporal) = temporal("utc", text, "'${kind.name}'")
    override fun matches(text: String, pattern: String) = "($text REGEXP $pattern)"

    // A trailing unescaped `$` becomes `\z`; an escaped one (odd run of backslashes) is left alone.
    override fun regex(pattern: String) =
        if (pattern.endsWith("$") && pattern.dropLast(1).takeLastWhile { it == '\\' }.length % 2 == 0) {
            pattern.dropLast(1) + """\z"""
        } else pattern

    override fun group(text: String, pattern: String, group: Int) =
        "quarevio_regex_group($text, $pattern, $group)"

    override fun number(text: String) = "CAST(NULLIF($text, '') AS NUMERIC)"

    override fun sortable(timestamp: String): String = timestamp

    override fun micros(timestamp: String) = "substr($timestamp, -6)"

    override fun dayOfWeek(timestamp: String) = temporal("day_of_week", timestamp)

    override fun addMonths(timestamp: String, months: String) = temporal("add_months", timestamp, months)

    override fun addTime(timestamp: String, days: String, seconds: String) =
        addExactTime(timestamp, days, seconds, "0")

    override fun addExactTime(timestamp: String, days: String, seconds: String, nanos: String) =
        temporal("add_time", timestamp, days, seconds, nanos)

    override fun monthsBetween(from: String, to: String) = temporal("months_between", from, to)

    override fun secondsBetween(from: String, to: String): String =
        throw UnsupportedOperationException("SQLite works out the time between two timestamps exactly: see exactBetween.")

    override fun exactBetween(from: String, to: String): Pair<String, String> =
        temporal("seconds_between", from, to) to temporal("nanos_between", from, to)

    override fun nanosOfMinute(timestamp: String) = temporal("extract", timestamp, "'NANOSECOND_OF_MINUTE'")

    override fun truncate(unit: String, timestamp: String): String? =
        if (unit in UNITS) temporal("truncate", timestamp, "'$unit'") else null

    override fun replace(text: String, pattern: String, replacement: String) =
        "quarevio_regexp_replace($text, $pattern, $replacement)"

    override fun floor(number: String) = shared(listOf(number)) { (x) ->
        "($trunc($x) - CASE WHEN $x < 0 AND $x < $trunc($x) - ABS($x) * 1e-15 THEN 1 ELSE 0 END)"
    }

    override fun quotient(dividend: String, divisor: String) = "($dividend + 0.0) / $divisor"

    override fun extract(field: String, timestamp: String): String {
        require(field != "SECOND") {
            "SQLite reads a timestamp's seconds by nanosOfMinute, not extract('SECOND')."
        }
        return temporal("extract", timestamp, "'$field'")
    }

    private fun temporal(operation: String, vararg arguments: String) =
        "quarevio_temporal('$operation', ${arguments.joinToString(", ")})"
}
