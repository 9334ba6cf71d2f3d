/*
 * Parses ISO-style date, time, date-time and offset date-time text, and does calendar and
 * precision arithmetic on kotlinx-datetime values. Each public parse function wraps one reader in
 * `parse`, which creates a `Cursor`. The readers move the cursor's `at` forward and return null on
 * a mismatch. `parse` then throws through `refuse` unless a value came back and all of the text
 * was read. The arithmetic works on packed month counts, day and nano-of-day splits, and ISO week
 * fields, with floor division keeping negative values on the correct side of each boundary.
 */
package org.quarevio.cypher.host.time

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.number

/**
 * Host-side ISO parsing and calendar/precision arithmetic on the kotlinx-datetime types.
 *
 * The parser, the seconds/nanos decomposition, the `year*12 + month` month arithmetic and
 * the ISO week-based year/week fields are written as plain calendrical/epoch arithmetic;
 * shared calendar helpers come from [org.quarevio.cypher.time.CommonTime].
 */
internal object JavaTime {

    // ---- unit constants ----

    private const val NANOS_PER_SECOND = 1_000_000_000L
    private const val SECONDS_PER_DAY = 86_400L
    private const val NANOS_PER_DAY = 86_400_000_000_000L

    /**
     * Always throws. The message is the given reason, else whatever `CommonTime.javaParseError`
     * returns for the text, else a generic message.
     */
    private fun refuse(text: String, reason: String? = null): Nothing =
        throw JavaParseException(
            text, reason ?: org.quarevio.cypher.time.CommonTime.javaParseError(text) ?: "Text '$text' could not be parsed"
        )

    // ---- hand-rolled ISO parser (numbers + 'Z' + sign; never a name) ----------------------------

    internal class Cursor(val text: String) {
        // Readers that fail partway leave `at` where they stopped and do not rewind it. Only
        // `digits` and the optional seconds branches restore an earlier position.
        var at = 0

        val done: Boolean get() = at == text.length

        fun take(c: Char, ignoreCase: Boolean = false): Boolean {
            val taken = at < text.length && text[at].equals(c, ignoreCase)
            if (taken) at++
            return taken
        }

        /** A maximal run of digits in `[min, max]`; `null` if fewer than `min`. */
        fun digits(min: Int, max: Int): String? {
            val start = at
            // Stops at the first non-digit or after `max` digits, so `digits(2, 2)` on "123" takes
            // "12" and leaves "3" unread. With `min` 0 it returns "" instead of null.
            while (at < text.length && text[at] in '0'..'9' && at - start < max) at++
            return if (at - start >= min) text.substring(start, at) else run { at = start; null }
        }
    }

    internal fun date(c: Cursor): LocalDate? {
        val negative = c.take('-')
        val positive = !negative && c.take('+')
        // Without a sign the year must have exactly 4 digits. A '+' year must have more than 4
        // digits. A '-' year takes 4 or more digits but must not be zero, so "+12345-01-01" passes
        // while "+2024-01-01", "12345-01-01" and "-0000-01-01" fail.
        val digits = c.digits(4, 10) ?: return null
        val year = digits.toLong()
        if (negative && year == 0L) return null
        if (positive && digits.length <= 4) return null // "+YYYY" (4 digits) is not permitted
        if (!negative && !positive && digits.length > 4) return null
        if (!c.take('-')) return null
        val month = c.digits(2, 2)?.toInt() ?: return null
        if (!c.take('-')) return null
        val day = c.digits(2, 2)?.toInt() ?: return null
        val y = if (negative) -year else year
        return when {
            // Ten digits can exceed the Int range, so the Long year is range-checked before
            // `toInt`.
            y !in -999_999_999L..999_999_999L || month !in 1..12 || day !in 1..31 -> null
            // Rejects days past the end of the month, for example day 29 of February in a non-leap
            // year.
            day > org.quarevio.cypher.time.CommonTime.lengthOfMonth(y.toInt(), month) -> null
            else -> LocalDate(y.toInt(), month, day)
        }
    }

    internal fun time(c: Cursor): LocalTime? {
        val hour = c.digits(2, 2)?.toInt() ?: return null
        if (!c.take(':')) return null
        val minute = c.digits(2, 2)?.toInt() ?: return null
        var nano = 0
        var second = 0
        val beforeSeconds = c.at
        if (c.take(':')) {
            val secondDigits = c.digits(2, 2)
            if (secondDigits == null) {
                c.at = beforeSeconds // a bare ':' with no seconds is not part of the time
            } else {
                second = secondDigits.toInt()
                if (c.take('.')) {
                    // The fraction is padded on the right, so ".5" becomes 500,000,000 ns, and a
                    // bare "." gives 0. Digits beyond the ninth stay unread, so `parse` then
                    // rejects the text.
                    val frac = c.digits(0, 9) ?: ""
                    nano = frac.padEnd(9, '0').toInt()
                }
            }
        }
        // Hour 24 is rejected, so "24:00" does not parse.
        return if (hour > 23 || minute > 59 || second > 59) null else LocalTime(hour, minute, second, nano)
    }

    private fun offset(c: Cursor): Int? {
        // Returns the signed offset in seconds. 'Z' or 'z' gives 0, and otherwise the sign, hours
        // and minutes are required while seconds are optional.
        if (c.take('Z', ignoreCase = true)) return 0
        val sign = when {
            c.take('+') -> 1
            c.take('-') -> -1
            else -> return null
        }
        val h = c.digits(2, 2)?.toInt() ?: return null
        if (!c.take(':')) return null
        val m = c.digits(2, 2)?.toInt() ?: return null
        var s = 0
        val beforeSeconds = c.at
        if (c.take(':')) {
            // A ':' not followed by two digits is not part of the offset; leave it unread.
            s = c.digits(2, 2)?.toInt() ?: run { c.at = beforeSeconds; 0 }
        }
        if (h > 23 || m > 59 || s > 59) return null
        val total = h * 3600 + m * 60 + s
        // offsets are limited to ±18:00 (64800 seconds)
        if (total > 64_800) return null
        return sign * total
    }

    private fun <T> parse(text: String, read: (Cursor) -> T?): T {
        val c = Cursor(text)
        val value = read(c)
        // A reader that succeeds on a prefix still fails here, so "2024-01-01x" is refused because
        // 'x' is left over.
        if (value == null || !c.done) refuse(text)
        return value
    }

    fun parseDate(text: String): LocalDate = parse(text, ::date)

    fun parseTime(text: String): LocalTime = parse(text, ::time)

    fun parseDateTime(text: String): LocalDateTime = parse(text) { c ->
        val d = date(c) ?: return@parse null
        // The separator must be 'T' or 't'. A space is not accepted.
        if (!c.take('T', ignoreCase = true)) return@parse null
        LocalDateTime(d, time(c) ?: return@parse null)
    }

    /** A full date-time together with its offset in seconds. */
    fun parseOffsetDateTime(text: String): Pair<LocalDateTime, Int> = parse(text) { c ->
        val d = date(c) ?: return@parse null
        if (!c.take('T', ignoreCase = true)) return@parse null
        val t = time(c) ?: return@parse null
        LocalDateTime(d, t) to (offset(c) ?: return@parse null)
    }

    // ---- pure calendrical / epoch arithmetic --------------------------------

    private fun floorDiv(a: Long, b: Long): Long {
        val q = a / b
        // Rounds toward negative infinity, so `floorDiv(-1, 12)` is -1 and `floorMod(-1, 12)` is
        // 11.
        return if (a % b != 0L && (a xor b) < 0) q - 1 else q
    }

    private fun floorMod(a: Long, b: Long): Long = a - floorDiv(a, b) * b

    fun plusDays(date: LocalDate, days: Long): LocalDate = org.quarevio.cypher.time.CommonTime.plusDays(date, days)

    fun plusMonths(date: LocalDate, months: Long): LocalDate {
        if (months == 0L) return date
        // Counts months since year 0 so that floor division carries the year. 2024-01-31 plus 1
        // gives month 2, and the day is clamped to 29. January minus 1 gives packed 24287, which
        // is year 2023, month 12.
        val packed = date.year * 12L + (date.month.number - 1) + months
        val y = org.quarevio.cypher.time.CommonTime.checkYear(floorDiv(packed, 12))
        val m = floorMod(packed, 12).toInt() + 1
        val d = minOf(date.day, org.quarevio.cypher.time.CommonTime.lengthOfMonth(y, m))
        return LocalDate(y, m, d)
    }

    fun plus(clock: LocalDateTime, seconds: Long, nanos: Long): LocalDateTime {
        if (seconds == 0L && nanos == 0L) return clock
        // Kotlin `/` and `%` truncate, so a negative input yields negative whole-day and remainder
        // parts, and `totalNanos` may fall below zero.
        val totalDays = nanos / NANOS_PER_DAY + seconds / SECONDS_PER_DAY
        val oldNanos = clock.time.toNanosecondOfDay()
        val totalNanos = nanos % NANOS_PER_DAY + (seconds % SECONDS_PER_DAY) * NANOS_PER_SECOND + oldNanos
        // Normalises into one day. At 00:00:10 minus 20 seconds, `totalNanos` is -10e9, so
        // `extraDays` is -1 and the result is 23:59:50 on the previous day.
        val extraDays = floorDiv(totalNanos, NANOS_PER_DAY)
        val newNanos = floorMod(totalNanos, NANOS_PER_DAY)
        val d = plusDays(clock.date, totalDays + extraDays)
        // Keeps the existing time when the shift is a whole number of days.
        val t = if (newNanos == oldNanos) clock.time else LocalTime.fromNanosecondOfDay(newNanos)
        return LocalDateTime(d, t)
    }

    /**
     * Whole months from [from] to [to]: the end date is moved one day back towards the start
     * when its time of day would overshoot, then the packed `year*12 + month` / day difference
     * is divided by 32.
     */
    fun monthsBetween(from: LocalDateTime, to: LocalDateTime): Long {
        var endDate = to.date
        // From 2024-01-31T10:00 to 2024-02-29T09:00, the end date becomes 2024-02-28 because the
        // final day is not complete.
        if (endDate > from.date && to.time < from.time) {
            endDate = plusDays(endDate, -1)
        } else if (endDate < from.date && to.time > from.time) {
            endDate = plusDays(endDate, 1)
        }
        val startMonths = monthsBetweenPacked(from.date)
        val endMonths = monthsBetweenPacked(endDate)
        // A day weighs 32, more than any day count, so the day difference only lowers the month
        // count when the end day is earlier. 01-15 to 02-15 gives 32/32 = 1, while 01-31 to 02-28
        // gives 29/32 = 0. Truncating division rounds negative spans toward zero.
        return (endMonths - startMonths) / 32
    }

    private fun monthsBetweenPacked(d: LocalDate): Long =
        (d.year * 12L + d.month.number - 1L) * 32L + d.day

    /** Seconds and nano-of-second between two date-times. */
    fun between(from: LocalDateTime, to: LocalDateTime): Pair<Long, Long> {
        val days = to.date.toEpochDays() - from.date.toEpochDays()
        val nanos = to.time.toNanosecondOfDay() - from.time.toNanosecondOfDay()
        // The nano part stays within 0..999,999,999, so going from 00:00:01 to 00:00:00.5 gives
        // (-1, 500,000,000).
        return (days * SECONDS_PER_DAY + floorDiv(nanos, NANOS_PER_SECOND)) to
            floorMod(nanos, NANOS_PER_SECOND)
    }

    /** ISO week-based year (`WeekFields.ISO.weekBasedYear`). */
    fun weekBasedYear(date: LocalDate): Int {
        var y = date.year
        val doy = date.dayOfYear
        val dow = date.dayOfWeek.isoDayNumber - 1 // 0 = Monday .. 6 = Sunday
        // A date from January 1 to 3 belongs to the previous week-year when its week's Thursday
        // falls before January 1. For example, if January 1 is a Friday, 1 - 4 = -3.
        if (doy <= 3) {
            val firstThursday = doy - dow
            if (firstThursday < -2) y--
        } else if (doy >= 363) {
            // December 29 is day 363, or day 364 in a leap year, and that case gives 0. A date
            // belongs to the next week-year when the Monday of its week falls on or after December
            // 29.
            val lastThursday = doy - 363 - (if (org.quarevio.cypher.time.CommonTime.lengthOfYear(y) == 366) 1 else 0)
            if (lastThursday - dow >= 0) y++
        }
        return y
    }

    /** Weeks in the week-based year (`WeekFields.ISO.getWeekRange(year).maximum`). */
    private fun weeksOf(year: Int): Int {
        val jan1Dow = LocalDate(year, 1, 1).dayOfWeek.isoDayNumber
        // A year has 53 ISO weeks when January 1 is a Thursday, or a Wednesday in a leap year.
        return if (jan1Dow == 4 || jan1Dow == 3 && org.quarevio.cypher.time.CommonTime.lengthOfYear(year) == 366) 53 else 52
    }

    /** ISO week of the year (`WeekFields.ISO.weekOfWeekBasedYear`). */
    fun week(date: LocalDate): Int {
        val dow = date.dayOfWeek.isoDayNumber - 1
        val doy = date.dayOfYear - 1
        // `doyThu0` is the 0-based day of the year of the Thursday in the same week.
        val doyThu0 = doy + (3 - dow)
        val alignedWeek = doyThu0 / 7
        val firstThu = doyThu0 - alignedWeek * 7
        var firstMonDoy = firstThu - 3
        // `firstMonDoy` is the 0-based day of the Monday that starts week 1, kept within -3..3. If
        // January 1 is a Sunday, this gives 1.
        if (firstMonDoy < -3) firstMonDoy += 7
        // Dates before week 1 take the last week of the previous week-year, which is its week
        // count.
        if (doy < firstMonDoy) return weeksOf(org.quarevio.cypher.time.CommonTime.checkYear(date.year - 1L))
        val result = (doy - firstMonDoy) / 7 + 1
        // Week 53 exists only when week 1 started on December 29, or on December 30 in a leap
        // year. Otherwise the date falls in week 1 of the next week-year.
        if (result == 53) return if (firstMonDoy == -3 || firstMonDoy == -2 && org.quarevio.cypher.time.CommonTime.lengthOfYear(date.year) == 366) result else 1
        return result
    }

    /** First day (Monday) of the ISO week-based year. */
    fun weekYearStart(date: LocalDate): LocalDate =
        plusDays(plusDays(date, (1L - week(date)) * 7), 1L - date.dayOfWeek.isoDayNumber)
}
