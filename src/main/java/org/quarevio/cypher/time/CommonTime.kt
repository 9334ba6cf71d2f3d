package org.quarevio.cypher.time

import com.ionspin.kotlin.bignum.integer.BigInteger
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.number

/**
 * Platform-neutral calendar semantics shared by the temporal scalar types:
 * the rule checks for `Date`/`Time`/`DateTime` strings, calendar arithmetic,
 * the exception `Temporal` raises, wording of structural field-range errors
 * and the geographic-region rule. Only time-zone lookup is platform-specific
 * (see [knownRegion]).
 */
object CommonTime {

    /** Raised for unsatisfiable temporal values. */
    class TemporalException(message: String) : IllegalArgumentException(message)

    /**
     * Normalise a UTC offset suffix (`+HHMM`, `-HH:MM:SS`, ...) to its canonical
     * id (`+HH:MM[:SS]`, or `Z` for a zero offset), or `null` when the suffix is
     * not a legal offset.
     */
    fun offsetId(zone: String): String? {
        if (zone == "Z") return "Z"
        /**
         * Eight characters can only be a mixed form such as `+HH:MMSS` or `+HHMM:SS`, which the
         * regex alone would accept.
         */
        if (zone.length == 8) return null
        val m = Regex("""([+-])([0-9]{1,2})(?::?([0-9]{2})(?::?([0-9]{2}))?)?""").matchEntire(zone)
            ?: return null
        val (sign, h, mm, ss) = m.destructured
        /**
         * A one-digit hour is legal only on its own, so `+5` passes and `+5:30` does not.
         */
        if (h.length == 1 && mm.isNotEmpty()) return null
        var hh = h.toInt(); var mi = if (mm.isEmpty()) 0 else mm.toInt(); var se = if (ss.isEmpty()) 0 else ss.toInt()
        if (hh > 18 || mi > 59 || se > 59 || (hh == 18 && (mi > 0 || se > 0))) return null
        /**
         * For example, `+0530` gives `+05:30`, `-00:00` gives `Z`, and seconds are kept only when
         * nonzero.
         */
        return if (hh == 0 && mi == 0 && se == 0) "Z"
            else sign + hh.twoDigits() + ":" + mi.twoDigits() +
                (if (se != 0) ":" + se.twoDigits() else "")
    }

    /**
     * Whether [zone] names a geographic region (id / offset+id) rather than a
     * plain numeric offset (`±HH:MM`, `Z`). Region recognition is
     * platform-specific, so it is injected ([knownRegion]).
     */
    fun isRegion(zone: String, known: (String) -> Boolean = ::knownRegion): Boolean {
        // `UTC` must be tried before `UT`, or `UTC+01` would leave the suffix `C+01` and be judged
        // as an id.
        val prefix = listOf("UTC", "GMT", "UT").firstOrNull { zone.startsWith(it) }
        val suffix = prefix?.let { zone.substring(it.length) }
        // A bare prefix, or a prefix with a valid offset, counts as a region. A prefix followed by
        // other text falls through to the id check.
        if (suffix != null && (suffix.isEmpty() || suffix[0] == '+' || suffix[0] == '-')) {
            return suffix.isEmpty() || offsetId(suffix) != null
        }
        return zone.matches(Regex("[A-Za-z][A-Za-z0-9~/._+-]+")) && known(zone)
    }

    /**
     * `LocalDate.of(year,month,day)`, mapping the range/"invalid date" checks
     * kotlinx.datetime already performs to this module's [TemporalException].
     */
    fun date(year: Int, month: Int, day: Int): LocalDate =
        try { LocalDate(year, month, day) } catch (e: IllegalArgumentException) {
            throw TemporalException(e.message ?: "Invalid date")
        }

    /**
     * Java's structural range check for a year field: the valid range is
     * ±999999999 and exceeding it throws. Returns the year as an `Int`.
     */
    fun checkYear(year: Long): Int = if (year in -999999999L..999999999L) year.toInt()
        else throw TemporalException("Invalid value for Year (valid values -999999999 - 999999999): $year")

    /**
     * `LocalDate.plusDays` with the epoch-day range check: exceeding the limit
     * throws. Near-range additions take a direct y/m/d path.
     */
    fun plusDays(date: LocalDate, days: Long): LocalDate {
        if (days == 0L) return date
        val y = date.year; val m = date.month.number
        val dom = date.day + days
        // For any dom from 1 to 59, the result stays in this month or the next. The tightest case
        // is January 31 plus 28 days, which gives dom 59 and lands on February 28.
        if (dom in 1..59) {
            val len = lengthOfMonth(y, m)
            return when {
                dom <= len -> LocalDate(y, m, dom.toInt())
                m < 12 -> LocalDate(y, m + 1, (dom - len).toInt())
                else -> LocalDate(checkYear(y + 1L), 1, (dom - len).toInt())
            }
        }
        val from = date.toEpochDays()
        // The sum is checked for overflow before the range check so that it cannot wrap into
        // range.
        val e = (from + days).also {
            // overflow when both operands share a sign the sum does not
            if (((from xor it) and (days xor it)) < 0L) throw ArithmeticException("long overflow")
        }
        if (e !in MIN_EPOCH_DAY..MAX_EPOCH_DAY) throw TemporalException(
            "Invalid value for EpochDay (valid values -365243219162 - 365241780471): $e")
        return LocalDate.fromEpochDays(e)
    }

    internal fun lengthOfMonth(year: Int, month: Int) = when (month) {
        2 -> if (lengthOfYear(year) == 366) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

    /** Monday of ISO week 1 of [year] (`DateTime.truncate`'s 'weekyear'). */
    fun isoWeekOne(year: Int): LocalDate {
        val jan4 = date(year, 1, 4)
        // January 4 always falls in ISO week 1. If it is a Thursday (4), stepping back 3 days
        // gives January 1.
        return plusDays(jan4, -(jan4.dayOfWeek.isoDayNumber - DayOfWeek.MONDAY.isoDayNumber).toLong())
    }

    private const val MIN_EPOCH_DAY = -365243219162L
    private const val MAX_EPOCH_DAY = 365241780471L
    private val MONTHS = listOf("JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY",
        "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER")

    private fun Int.twoDigits() = toString().padStart(2, '0')

    /**
     * The `DateTimeParseException.getMessage` wording Java raises for the ISO
     * parse failures that must be refused. Returns `null` when the string is
     * acceptable.
     */
    fun javaParseError(local: String): String? {
        /** Java's parse-error message, at index 0 when no cause is given. */
        fun refused(s: String, cause: String?) =
            "Text '$s' could not be parsed" + (if (cause == null) " at index 0" else ": $cause")
        // Year `-0000` is refused outright.
        if (local.startsWith("-0000-")) return refused(local, null)
        val dot = local.indexOf('.')
        // Every character after the first dot counts as fraction. With the dot at index 8, the
        // error index is 18.
        if (dot >= 0 && local.length - dot - 1 > 9) return "Text '$local' could not be parsed, unparsed text found at index ${dot + 10}"
        val date = Regex("""^(-?[0-9]{4,})-([0-9]{2})-([0-9]{2})""").find(local)
        if (date != null) {
            val (ys, ms, ds) = date.destructured
            // A year too large for `Int` is refused.
            val y = ys.toIntOrNull() ?: return refused(local, null) // overflow -> Java's generic parse error at index 0
            val m = ms.toInt(); val d = ds.toInt()
            // Month is checked before day, then the day against the month's real length.
            if (m !in 1..12) return refused(local, "Invalid value for MonthOfYear (valid values 1 - 12): $m")
            if (d !in 1..31) return refused(local, "Invalid value for DayOfMonth (valid values 1 - 28/31): $d")
            val len = lengthOfMonth(y, m)
            if (d > len) return refused(local,
                if (m == 2 && d == 29) "Invalid date 'February 29' as '$y' is not a leap year"
                else "Invalid date '${MONTHS[m - 1]} $d'")
        }
        // With a date present, the time is sought only after `T`. Without `T`, no time checks run.
        val timePart = if (date != null) local.substringAfter('T', "") else local
        Regex("""([0-9]{2}):([0-9]{2})(?::([0-9]{2}))?""").find(timePart)?.let {
            val (hs, mins, ss) = it.destructured
            // Minutes are checked before hours, which decides the message when both are out of
            // range.
            if (mins.toInt() > 59) return refused(local, "Invalid value for MinuteOfHour (valid values 0 - 59): ${mins.toInt()}")
            if (hs.toInt() > 23) return refused(local, "Invalid value for HourOfDay (valid values 0 - 23): ${hs.toInt()}")
            if (ss.isNotEmpty() && ss.toInt() > 59) return refused(local, "Invalid value for SecondOfMinute (valid values 0 - 59): ${ss.toInt()}")
        }
        return null
    }

    /**
     * Negative years work too, because `%` keeps a zero remainder, e.g. -4.
     */
    fun lengthOfYear(year: Int) = if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) 366 else 365

    /**
     * Exact decimal digits of a whole-valued Double, without exponent
     * notation. Values inside ±9e18 go through `Long`; larger ones are
     * expanded from the mantissa and binary exponent.
     */
    fun exactWhole(d: Double): String {
        // ±9e18 lies inside `Long` range, so whole values convert exactly.
        if (d > -9e18 && d < 9e18) return d.toLong().toString()
        val bits = d.toRawBits()
        // 1075 is the bias 1023 plus 52 mantissa bits. 2^63 gives e = 11 and m = 2^52.
        val e = ((bits ushr 52) and 0x7FF).toInt() - 1075
        val m = (bits and 0xFFFFFFFFFFFFF) or (1L shl 52)
        val digits = BigInteger.fromLong(m).shl(e)
        return (if (d < 0) "-" else "") + digits
    }
}
