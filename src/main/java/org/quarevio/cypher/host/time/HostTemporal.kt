package org.quarevio.cypher.host.time

import kotlin.math.abs
import kotlin.math.round
import kotlin.math.ulp

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.number

import org.quarevio.cypher.host.HostArgs
import org.quarevio.cypher.host.HostResult
import org.quarevio.cypher.host.SqlType
import org.quarevio.cypher.sql.Temporal
import org.quarevio.cypher.sql.TemporalSql
import org.quarevio.cypher.store.SqliteTimestamps

/**
 * The time host functions: each one reads and writes timestamps in the text form
 * [org.quarevio.cypher.store.SqliteTimestamps] writes (`YYYY-MM-DDTHH:MM:SS.nnnnnnnnn`), and does
 * its calendar work through [JavaTime].
 */
object HostTemporal {

    private fun write(clock: LocalDateTime): String = SqliteTimestamps.write(clock)

    // --- The temporal function -----------------------------------------------------------------
    //
    // `quarevio_temporal(operation, …)` — the operation names what to compute, the arguments after
    // it are its own.

    /**
     * Computes the temporal [operation][HostArgs.text] in argument 0 over the [count] arguments.
     * Any null argument after the operation makes the result null.
     */
    fun temporal(args: HostArgs, count: Int, result: HostResult) {
        val operation = if (count <= 0) null else args.text(0)
        // Argument 0 is not part of this check. With count of 1 or less there is nothing to check.
        if ((1 until count).any { args.isNull(it) }) {
            result.nullValue(); return
        }
        // A missing operation reaches the else branch as null.
        when (operation) {
            "truncate" -> result.text(write(truncate(temporalClock(count, operation, args, 1), temporalArg(count, operation, args, 2))))
            "nanos_between" -> result.long(JavaTime.between(temporalClock(count, operation, args, 1), temporalClock(count, operation, args, 2)).second)
            "seconds_between" -> result.long(JavaTime.between(temporalClock(count, operation, args, 1), temporalClock(count, operation, args, 2)).first)
            "months_between" -> result.long(JavaTime.monthsBetween(temporalClock(count, operation, args, 1), temporalClock(count, operation, args, 2)))
            "add_months" -> {
                val clock = temporalClock(count, operation, args, 1)
                result.text(write(LocalDateTime(JavaTime.plusMonths(clock.date, temporalWhole(args, count, operation, 2)), clock.time)))
            }
            // Days, then seconds, then nanoseconds.
            "add_time" -> {
                val clock = temporalClock(count, operation, args, 1)
                // Adding days changes only the date, so the time of day stays as it was.
                var moved = LocalDateTime(JavaTime.plusDays(clock.date, temporalWhole(args, count, operation, 2)), clock.time)
                moved = JavaTime.plus(moved, temporalWhole(args, count, operation, 3), 0)
                moved = JavaTime.plus(moved, 0, temporalWhole(args, count, operation, 4))
                result.text(write(moved))
            }
            "extract" -> result.long(extract(temporalClock(count, operation, args, 1), temporalArg(count, operation, args, 2)))
            "day_of_week" -> result.long(temporalClock(count, operation, args, 1).date.dayOfWeek.isoDayNumber.toLong())
            "utc" -> result.text(write(named(temporalArg(count, operation, args, 1)) { utc(it, kind(temporalArg(count, operation, args, 2))) }))
            "local" -> result.text(write(named(temporalArg(count, operation, args, 1)) { local(it, kind(temporalArg(count, operation, args, 2))) }))
            else ->
                throw IllegalArgumentException(
                    "quarevio_temporal has no operation $operation.",
                )
        }
    }

    /**
     * Reads [text] as a value of [kind] and gives its local clock, any written offset dropped.
     * Dates start at midnight, times stand on [EPOCH_DAY].
     */
    private fun local(text: String, kind: Temporal): LocalDateTime = when (kind) {
        Temporal.DATE -> LocalDateTime(JavaTime.parseDate(text), LocalTime(0, 0))
        Temporal.LOCAL_DATE_TIME -> JavaTime.parseDateTime(text)
        Temporal.DATE_TIME -> JavaTime.parseDateTime(unzoned(text)) // the local clock the offset belongs to
        Temporal.LOCAL_TIME -> LocalDateTime(EPOCH_DAY, JavaTime.parseTime(text))
        Temporal.TIME -> LocalDateTime(EPOCH_DAY, JavaTime.parseTime(unzoned(text)))
        Temporal.DURATION -> throw IllegalArgumentException("A duration is no moment.")
    }

    /**
     * Reads [text] as a value of [kind] and gives its clock in UTC: a written offset moves the
     * clock back by itself. Kinds without an offset read as [local].
     */
    private fun utc(text: String, kind: Temporal): LocalDateTime = when (kind) {
        Temporal.DATE_TIME -> (JavaTime.parseOffsetDateTime(text.withColon())).inUtc()
        // The time is read on EPOCH_DAY, so moving it to UTC can carry it to another day:
        // "01:00+02:00" gives 1969-12-31T23:00.
        Temporal.TIME -> (JavaTime.parseOffsetDateTime("$EPOCH_DAY" + "T" + text.withColon())).inUtc()
        else -> local(text, kind) // no offset to move by
    }

    /** The UTC clock of a clock paired with its offset in seconds. */
    private fun Pair<LocalDateTime, Int>.inUtc(): LocalDateTime = JavaTime.plus(first, -second.toLong(), 0)

    /**
     * Where the trailing offset of [text] stands — `Z`, `+HH:MM` or `+HHMM` (or with `-`) —
     * or null when it has none.
     */
    private fun offsetAt(text: String): IntRange? {
        if (text.endsWith('Z')) return text.length - 1 until text.length
        val n = text.length
        // Tries the colon form first, six characters like "+05:30", then the bare form, five
        // characters like "+0530".
        for (colon in listOf(true, false)) {
            val start = n - (if (colon) 6 else 5)
            val sign = start >= 0 && (text[start] == '+' || text[start] == '-')
            // Only the colon form checks its digits here. The bare form has all four digits
            // checked through the hours test below.
            val minutes = sign && (!colon || (text[start + 3] == ':' &&
                offsetAtDigits(text, start + 1, start + 3) && offsetAtDigits(text, start + 4, n)))
            val hours = colon || offsetAtDigits(text, start + 1, n)
            if (sign && minutes && hours) return start until n
        }
        return null
    }

    /** Whether [text] holds only digits from [from] until [to]. */
    private fun offsetAtDigits(text: String, from: Int, to: Int): Boolean {
        if (from < 0) return false
        return (from until to).all { text[it] in '0'..'9' }
    }

    /** [text] without the offset [offsetAt] finds. */
    private fun unzoned(text: String): String {
        val at = offsetAt(text)
        return if (at != null) text.substring(0, at.first) else text
    }

    /**
     * The text with a four-digit `+HHMM` offset written as `+HH:MM`.
     *
     * @throws JavaParseException when the text has no offset.
     */
    private fun String.withColon(): String {
        // Inside [named] this JavaParseException becomes a NoTemporalValue.
        val at = offsetAt(this) ?: throw JavaParseException(this, "Text '$this' has no offset of hours and minutes")
        val zone = substring(at.first)
        // For example "+0530" becomes "+05:30". "Z" and offsets that already have a colon are kept
        // as they are.
        return substring(0, at.first) + if (zone == "Z" || zone.contains(':')) zone else "${zone.substring(0, 3)}:${zone.substring(3)}"
    }

    private fun extract(clock: LocalDateTime, field: String): Long = when (field) {
        "YEAR" -> clock.year.toLong()
        "MONTH" -> clock.month.number.toLong()
        "DAY" -> clock.day.toLong()
        "HOUR" -> clock.hour.toLong()
        "MINUTE" -> clock.minute.toLong()
        "NANOSECOND_OF_MINUTE" -> clock.second * 1_000_000_000L + clock.nanosecond
        else -> throw IllegalArgumentException("A timestamp has no field $field.")
    }

    /**
     * [clock] cut to the start of [unit]. "week" is ISO: the week begins on its Monday.
     *
     * @throws IllegalArgumentException when [unit] is none of the known units.
     */
    private fun truncate(clock: LocalDateTime, unit: String): LocalDateTime {
        val d = clock.date
        // [TemporalSql.YEARS_OF] maps the multi-year units to their length in years.
        val years = TemporalSql.YEARS_OF[unit]
        // Named units are matched before the YEARS_OF lookup is used.
        return when (unit) {
            "year" -> truncateMidnight(LocalDate(d.year, 1, 1))
            "quarter" -> {
                // For example August (8) gives (8 - 1) / 3 * 3 + 1 = 7, so July.
                val quarter = (d.month.number - 1) / 3 * 3 + 1
                truncateMidnight(LocalDate(d.year, quarter, 1))
            }
            "month" -> truncateMidnight(LocalDate(d.year, d.month.number, 1))
            "week" -> {
                val dow = d.dayOfWeek.isoDayNumber  // monday = 1 .. sunday = 7
                // For example a Wednesday (3) moves back 2 days to its Monday.
                truncateMidnight(JavaTime.plusDays(d, -(dow.toLong() - 1)))
            }
            "day" -> truncateMidnight(d)
            "hour" -> truncateTime(d, clock.hour)
            "minute" -> truncateTime(d, clock.hour, clock.minute)
            "second" -> truncateTime(d, clock.hour, clock.minute, clock.second)
            "millisecond" -> truncateTime(d, clock.hour, clock.minute, clock.second,
                    (clock.nanosecond / 1_000_000) * 1_000_000)
            "microsecond" -> truncateTime(d, clock.hour, clock.minute, clock.second,
                    (clock.nanosecond / 1_000) * 1_000)
            else -> when {
                // mod never returns a negative here, so a year is rounded down: 2023 by 10 gives
                // 2020, and -5 by 10 gives -10.
                years != null -> truncateMidnight(LocalDate(d.year - d.year.mod(years), 1, 1))
                unit == "weekYear" -> truncateMidnight(JavaTime.weekYearStart(d))
                else -> throw IllegalArgumentException("A timestamp is not truncated to $unit.")
            }
        }
    }

    private fun truncateMidnight(d: LocalDate): LocalDateTime = LocalDateTime(d, LocalTime(0, 0))

    private fun truncateTime(
        d: LocalDate,
        hour: Int,
        minute: Int = 0,
        second: Int = 0,
        nanosecond: Int = 0,
    ): LocalDateTime = LocalDateTime(d, LocalTime(hour, minute, second, nanosecond))

    /**
     * Cuts argument 0 to a whole number: integers stay, reals lose their fraction and become
     * integers when they fit in a long.
     */
    fun trunc(args: HostArgs, result: HostResult) {
        when (args.type(0)) {
            SqlType.NULL -> result.nullValue()
            SqlType.INTEGER -> result.long(args.long(0))
            else -> {
                val number = args.double(0)
                val whole = round(number)
                // A real within two ulps of a whole number is taken as that number.
                val cut = if (abs(number - whole) <= 2 * number.ulp) whole else kotlin.math.truncate(number)
                if (cut >= Long.MIN_VALUE.toDouble() && cut < Long.MAX_VALUE.toDouble()) {
                    result.long(cut.toLong())
                } else {
                    result.double(cut)
                }
            }
        }
    }

    fun toChar(args: HostArgs, result: HostResult) {
        // A null format answers null before argument 0 is looked at.
        val format: String = args.text(1) ?: run {
            result.nullValue(); return
        }
        if (args.isNull(0)) {
            result.nullValue(); return
        }
        if (format.startsWith("FM")) {
            // An FM pattern formats a number: an integer argument as its long, any other as a decimal.
            val decimal = if (args.type(0) == SqlType.INTEGER) JavaDecimal.of(args.long(0)) else JavaDecimal.parse(args.text(0)!!)
            result.text(number(decimal, format.removePrefix("FM")))
        } else {
            // Any other pattern formats a timestamp, a space allowed in place of the `T`.
            val argument: String = args.text(0)!!
            val moment = try {
                JavaTime.parseDateTime(argument.replace(' ', 'T'))
            } catch (e: JavaParseException) {
                throw IllegalArgumentException("Text '${e.parsed}' could not be parsed: ${e.message}")
            }
            result.text(clock(moment, format))
        }
    }

    /**
     * [value] written by a numeric [pattern]: without a point, rounded half up to a whole number
     * padded to the pattern's count of zeros; with one, rounded half up to the pattern's fraction
     * digits and stripped of trailing zeros.
     */
    private fun number(value: JavaDecimal, pattern: String): String {
        val dot = pattern.indexOf('.')
        if (dot < 0) {
            // For example pattern "000" with 7.5 gives "008", and with -7.5 gives "-008".
            val whole = value.halfUp(0)
            val digits = whole.toPlainString().removePrefix("-").padStart(pattern.count { it == '0' }, '0')
            // The sign leads the padded digits.
            return if (whole.signum < 0) "-$digits" else digits
        }
        // Every character after the point counts as a fraction digit. For example "0.00" with
        // 1.005 gives 1.01, and with 2.001 gives 2.00, which strips to 2.
        val rounded = value.halfUp(pattern.length - dot - 1L).stripTrailingZeros()
        // A whole result keeps a trailing point: 2 is written "2." and 100 is written "100.".
        val read = if (rounded.scale <= 0) "${rounded.halfUp(0).toPlainString()}." else rounded.toPlainString()
        // A value that rounds to zero drops its minus sign.
        return if (read.startsWith("-0") && rounded.signum == 0) read.removePrefix("-") else read
    }

    /**
     * [clock] written by a date-time [pattern]: each token in [TOKENS] is replaced by its field,
     * quoted runs are written without their quotes, and every other character as it stands.
     */
    private fun clock(clock: LocalDateTime, pattern: String): String {
        val written = StringBuilder()
        var at = 0
        while (at < pattern.length) {
            if (pattern[at] == '"') {
                // An unclosed quote runs to the end of the pattern.
                val end = pattern.indexOf('"', at + 1).takeIf { it > at } ?: pattern.length
                written.append(pattern, at + 1, end)
                // After an unclosed quote, at passes the end and the loop stops.
                at = end + 1
                continue
            }
            val token = TOKENS.firstOrNull { pattern.startsWith(it, at) }
            if (token == null) {
                written.append(pattern[at++])
            } else {
                written.append(
                    when (token) {
                        "DD" -> clockPad(clock.day, 2)
                        "IW" -> clockPad(JavaTime.week(clock.date), 2)
                        "MI" -> clockPad(clock.minute, 2)
                        "MM" -> clockPad(clock.month.number, 2)
                        "DDD" -> clockPad(clock.date.dayOfYear, 3)
                        "HH24" -> clockPad(clock.hour, 2)
                        "IYYY" -> year(JavaTime.weekBasedYear(clock.date))
                        "YYYY" -> year(clock.year)
                        else -> clockPad(clock.second, 2)
                    },
                )
                at += token.length
            }
        }
        return written.toString()
    }

    private fun clockPad(n: Int, width: Int): String = n.toString().padStart(width, '0')

    /** A year of at least four digits, its sign in front. */
    private fun year(year: Int): String =
        (if (year < 0) "-" else "") + abs(year.toLong()).toString().padStart(4, '0')

    /** The [Temporal] constant called [name]. */
    private fun kind(name: String): Temporal =
        Temporal.entries.firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("No enum constant org.quarevio.cypher.sql.Temporal.$name")

    /**
     * @throws NoTemporalValue when [read] cannot parse [text].
     */
    private fun named(text: String, read: (String) -> LocalDateTime): LocalDateTime {
        try {
            return read(text)
        } catch (e: JavaParseException) {
            throw NoTemporalValue(text, e.message ?: "")
        }
    }

    /** Argument [i] as text; throws when fewer arguments were given. */
    private fun temporalArg(count: Int, operation: String?, args: HostArgs, i: Int): String {
        // i is an index counted from the operation, so index i needs at least i arguments after
        // it. count - 1 is how many were given.
        if (i >= count)
            throw IllegalArgumentException(
                "quarevio_temporal('$operation', …) takes $i arguments after the operation at least, not ${count - 1}.",
            )
        // Null arguments were answered before any argument is read.
        return args.text(i)!!
    }

    /** Argument [i] read as a timestamp, a space allowed in place of the `T`. */
    private fun temporalClock(count: Int, operation: String?, args: HostArgs, i: Int): LocalDateTime {
        val text = temporalArg(count, operation, args, i)
        try {
            // For example "2024-03-01 10:00" is read as "2024-03-01T10:00".
            return JavaTime.parseDateTime(text.replace(' ', 'T'))
        } catch (e: JavaParseException) {
            throw NoTemporalValue(e.parsed, e.message ?: "")
        }
    }

    /** Argument [i] as a whole number: an INTEGER as it is, any other rounded half up. */
    private fun temporalWhole(args: HostArgs, count: Int, operation: String?, i: Int): Long {
        val text = temporalArg(count, operation, args, i)
        // For example a non-integer value of 2.5 gives 3.
        return if (args.type(i) == SqlType.INTEGER) args.long(i)
            else JavaDecimal.parse(text).halfUp(0).wrappedLong()
    }

    /** The date every time of day is placed on. */
    private val EPOCH_DAY = LocalDate(1970, 1, 1)

    /** The date-time pattern tokens, tried in order, so DDD comes before DD. */
    private val TOKENS = listOf("HH24", "IYYY", "YYYY", "DDD", "IW", "MM", "DD", "MI", "SS")

    /** A text that could not be read as a temporal value, and the reason. */
    private class NoTemporalValue(text: String, reason: String) :
        IllegalArgumentException("'$text' is no temporal value: $reason")
}
