/*
 * Generates SQL expression text for temporal values stored as strings: it formats them
 * canonically, reads their components, builds them from fields, adds durations, truncates,
 * compares and measures spans. Inputs pass through the `shared` callback, and the expressions are
 * built from the strings it hands back. Where a value's kind is known only at run time, ofKinds
 * and byKind emit a CASE with one WHEN per kind, each testing the text against that kind's
 * pattern. Dialect pieces such as local and UTC readings, truncation and month arithmetic come
 * from `sql`. When `sql.exactTime` holds, seconds and nanoseconds are carried as separate integers
 * instead of fractional seconds. Durations are reduced to months, days and seconds (Parts) and
 * rendered back to ISO text by text or exactText, while the companion's canonical does the same
 * normalization in Kotlin for literals.
 */
package org.quarevio.cypher.sql

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.ionspin.kotlin.bignum.decimal.RoundingMode
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atDate
import kotlinx.datetime.atTime
import kotlinx.datetime.number
import org.quarevio.cypher.time.CommonTime

/** Builds SQL for temporal values: formatting, fields, arithmetic and comparison. */
internal class Temporals(
    private val sql: TemporalSql,
    private val shared: (List<String>, (List<String>) -> String) -> String,
    private val binding: () -> Boolean = { true },
) {

    /** Details of a component selected on one temporal value. */
    class Field(val sql: String, val text: Boolean)

    /** A value whose omitted components are copied, with the kinds it may have. */
    class Base(val text: String, val kinds: List<Temporal>)

    /** Components and time zone replacing those of a truncated value. */
    class Overrides(val fields: Map<String, String>, val timezone: String?)

    /** Every field name a temporal value or duration exposes. */
    val fieldNames: Set<String> = setOf(
        "year", "quarter", "month", "week", "weekYear", "day", "ordinalDay", "dayOfQuarter", "dayOfWeek", "weekDay",
        "hour", "minute", "second", "millisecond", "microsecond", "nanosecond", "epochSeconds", "epochMillis",
        "timezone", "offset", "offsetMinutes", "offsetSeconds", "years", "quarters", "months", "weeks", "days",
        "hours", "minutes", "seconds", "milliseconds", "microseconds", "nanoseconds",
        "quartersOfYear", "monthsOfQuarter", "monthsOfYear", "daysOfWeek", "minutesOfHour",
        "secondsOfMinute", "millisecondsOfSecond", "microsecondsOfSecond", "nanosecondsOfSecond",
    )

    /** Matches this timestamp by its native storage format. */
    fun isKind(text: String, kind: Temporal) = sql.matches(text, literal(sql.regex(kind.pattern)))

    /**
     * Produces branches in which temporal values share a rendered format. The callback runs once
     * per CASE branch, receiving each kind and stored value that chose it.
     */
    fun byKind(
        text: String,
        kinds: List<Temporal> = Temporal.instants,
        body: (Temporal, String) -> String,
    ) = shared(listOf(text)) {
        /**
         * The branches refer to t, the string shared hands back for text, and never to text
         * itself.
         */
        val t = it[0]
        ofKinds(listOf(t), kinds) { kind -> body(kind, t) }
    }

    // Builds one CASE with a WHEN per kind. Each WHEN requires every text in texts to match that
    // kind and yields body(kind). There is no ELSE, so values matching none of the kinds give
    // NULL. Where the dialect numbers BC years from one and a kind has an adPattern, sql.knownAd
    // may report a variant, which is placed in an earlier WHEN guarded by the AD pattern.
    private fun ofKinds(
        texts: List<String>,
        kinds: List<Temporal>,
        body: (Temporal) -> String,
    ): String {
        // WHENs for AD patterns; they are joined ahead of all own WHENs, so a value matching both
        // takes the AD branch.
        val first = mutableListOf<String>()
        val own = mutableListOf<String>()
        for (kind in kinds) {
            // Null unless the kind has an AD pattern and sql.numbersBcFromOne holds.
            val ad = kind.adPattern?.takeIf { sql.numbersBcFromOne }
            // Without an AD pattern, body runs once and read is false; otherwise knownAd returns
            // the text built by body together with read.
            val (plain, read) = if (ad == null) body(kind) to false else sql.knownAd(texts) { body(kind) }
            // The AD branch is added only when read is true and either binding() holds or the
            // built text is at most TemporalSql.GUARDED_UP_TO characters long.
            if (read && ad != null && (binding() || plain.length <= TemporalSql.GUARDED_UP_TO)) {
                first += ofKindsWhens(texts, { sql.matches(it, literal(sql.regex(ad))) }, plain)
            }
            // When read is true, body runs a second time for the general branch; otherwise the
            // text already built is reused.
            own += ofKindsWhens(texts, { isKind(it, kind) }, if (read) body(kind) else plain)
        }
        return "CASE " + (first + own).joinToString(" ") + " END"
    }

    /** Formats one known temporal kind. */
    fun format(timestamp: String, kind: Temporal, offset: String? = null): String = shared(listOf(timestamp)) {
        // Assembles the canonical text of kind from the reading t inside sql.asAd: a date,
        // HH24:MI:SS plus the fraction, and for zoned kinds the given offset expression or 'Z'.
        // DURATION throws while the SQL is being built, not when it runs.
        val t = it[0]
        sql.asAd(timestamp, listOf(t)) {
            val time = sql.toChar + "(" + t + ", 'HH24:MI:SS') || " + fraction(t)
            val text = when (kind) {
                Temporal.DATE -> sql.date(t)
                Temporal.LOCAL_DATE_TIME -> sql.date(t, "\"T\"") + " || " + time
                Temporal.DATE_TIME -> sql.date(t, "\"T\"") + " || " + time + " || " + (offset ?: "'Z'")
                Temporal.LOCAL_TIME -> time
                Temporal.TIME -> time + " || " + (offset ?: "'Z'")
                Temporal.DURATION -> error("a duration is no moment")
            }
            // Non-date kinds are wrapped so that a NULL timestamp yields NULL, whatever the
            // dialect does when NULL is concatenated with the literal offset.
            if (kind == Temporal.DATE) text else "CASE WHEN " + t + " IS NOT NULL THEN " + text + " END"
        }
    }

    /** Renders the fractional seconds, as milliseconds when the remaining digits are zero. */
    private fun fraction(timestamp: String) = shared(listOf(sql.micros(timestamp))) {
        // f is the six-digit microsecond text: '000000' gives '', '120000' gives '.120' and
        // '123456' gives '.123456'.
        val f = it[0]
        "CASE WHEN " + f + " = '000000' THEN '' WHEN SUBSTR(" + f + ", 4, 3) = '000' THEN '.' || SUBSTR(" + f + ", 1, 3) ELSE '.' || " + f + " END"
    }

    /** Reformats a trailing numeric offset or `Z`. */
    fun offset(text: String): String = sql.replace(
        sql.group(text, literal(sql.regex("(Z|[+-][0-9]{2}:?[0-9]{2})$")), 1),
        literal(sql.regex("^[+-]00:?00$")),
        "'Z'",
    ).let { sql.replace(it, literal(sql.regex("^([+-][0-9]{2})([0-9]{2})$")), "'\\1:\\2'") }

    // Picks the offset for a value converted between kinds. A zoned target keeps the source's own
    // offset, or gets 'Z' when the source has none; a target without a zone gets null, which
    // format does not use. offset(text) keeps only the trailing Z or ±HH[:]MM, turns +00:00 or
    // -0000 into 'Z' and adds a colon to ±HHMM, so '+0530' becomes '+05:30'.
    private fun offset(text: String, from: Temporal, to: Temporal): String? =
        if (to.zoned) if (from.zoned) offset(text) else "'Z'" else null

    /** Converts a timestamp to another temporal kind. */
    fun convert(text: String, from: Temporal, to: Temporal): String = shared(listOf(text)) {
        val t = it[0]
        // The source is read with sql.local for its own kind, and that reading is formatted as the
        // target kind with the offset chosen by offset(t, from, to).
        val clock = sql.local(t, from)
        sql.asAd(t, listOf(clock)) { format(clock, to, offset(t, from, to)) }
    }

    /** Converts a value of any instant kind to another temporal kind. */
    fun convert(text: String, to: Temporal): String =
        byKind(text) { from, timestamp -> convert(timestamp, from, to) }

    /** Formats the current time as one kind. */
    fun now(kind: Temporal) = format(sql.now, kind)

    /** Builds one temporal value from fields. */
    fun of(fields: Map<String, String>, timezone: String?, kind: Temporal): String {
        // Fractions are folded into whole microseconds: millisecond 12, microsecond 5 and
        // nanosecond 999 give trunc(12000 + 5 + 0.999) = 12005, printed as '012005'. Digits below
        // the microsecond are dropped.
        val micros = "${sql.trunc}(${fields["millisecond"] ?: "0"} * 1000 + ${fields["microsecond"] ?: "0"} + ${fields["nanosecond"] ?: "0"} / 1000)"
        // Omitted date fields default to year 1970, month 1 and day 1, and omitted time fields to
        // 0; ofField zero-pads each one.
        val date = ofField(fields, "year", "1970", 4) + " || '-' || " + ofField(fields, "month", "1", 2) + " || '-' || " + ofField(fields, "day", "1", 2)
        val time = ofField(fields, "hour", "0", 2) + " || ':' || " + ofField(fields, "minute", "0", 2) +
            " || ':' || " + ofField(fields, "second", "0", 2) + " || '.' || " + sql.toChar + "(" + micros + ", 'FM000000')"
        // timezone is an SQL expression appended as it is; when it is absent, the zoned kinds get
        // 'Z'.
        val zone = timezone ?: "'Z'"
        val text = when (kind) {
            Temporal.DATE -> date
            Temporal.LOCAL_DATE_TIME -> date + " || 'T' || " + time
            Temporal.DATE_TIME -> date + " || 'T' || " + time + " || " + zone
            Temporal.LOCAL_TIME -> time
            Temporal.TIME -> time + " || " + zone
            Temporal.DURATION -> error("a duration is made of its own fields")
        }
        // The assembled text goes back through convert with the same kind, so format re-renders
        // it: a zero fraction is dropped and a '+0100' offset is written '+01:00'.
        return convert(text, kind, kind)
    }

    /** Builds a date from calendar fields. */
    fun ofCalendar(fields: Map<String, String>, timezone: String?, kind: Temporal): String {
        // Fields other than year and the calendar ones (month, day, hour and so on) pass through
        // as time fields; dated later replaces any month or day among them with those of the
        // computed date.
        val time = fields - CALENDAR_FIELDS - "year"
        // An omitted year becomes 0, and a field that is given but NULL falls back through
        // COALESCE to the same least value.
        val year = ofCalendarGiven(fields, "year", 0)
        return when {
            // ISO week date: start from January 4 and add (w - 1) * 7 + d - dayOfWeek(January 4)
            // days. If January 4 has dayOfWeek 1, week 2 day 3 lands 9 days later, on January 13.
            // The date passes only when y, w and d are whole, w is 1 to 53 and d is 1 to 7.
            fields.containsKey("week") -> shared(
                listOf(year, ofCalendarGiven(fields, "week", 1), ofCalendarGiven(fields, "dayOfWeek", 1)),
            ) {
                val y = it[0]; val w = it[1]; val d = it[2]
                shared(listOf(ofCalendarJanuary(y, 4))) { january4 ->
                    calendarDate(
                        sql.addTime(january4[0], "($w - 1) * 7 + $d - " + sql.dayOfWeek(january4[0]), "0"),
                        time,
                        timezone,
                        kind,
                    ) { ofCalendarWhole(y, w, d) + " AND $w BETWEEN 1 AND 53 AND $d BETWEEN 1 AND 7" }
                }
            }

            // Ordinal date: January 1 plus n - 1 days. It passes only when y and n are whole, n is
            // at least 1 and the result is still in year y, so 366 fails in a 365-day year.
            fields.containsKey("ordinalDay") -> shared(listOf(year, ofCalendarGiven(fields, "ordinalDay", 1))) {
                val y = it[0]; val n = it[1]
                calendarDate(sql.addTime(ofCalendarJanuary(y, 1), "$n - 1", "0"), time, timezone, kind) { day ->
                    ofCalendarWhole(y, n) + " AND $n >= 1 AND " + sql.year(day) + " = $y"
                }
            }

            else -> shared(listOf(year, ofCalendarGiven(fields, "quarter", 1), ofCalendarGiven(fields, "dayOfQuarter", 1))) {
                // Quarter date: January 1 plus (q - 1) * 3 months, then n - 1 days, with q from 1
                // to 4 and n from 1 to 92. This branch is also taken when neither quarter nor
                // dayOfQuarter is given; both then default to 1.
                val y = it[0]; val q = it[1]; val n = it[2]
                calendarDate(
                    sql.addTime(sql.addMonths(ofCalendarJanuary(y, 1), "($q - 1) * 3"), "$n - 1", "0"),
                    time,
                    timezone,
                    kind,
                ) { ofCalendarWhole(y, q, n) + " AND $q BETWEEN 1 AND 4 AND $n BETWEEN 1 AND 92" }
            }
        }
    }

    /** Builds a value from a calculated date, using day 0 when the date fails `valid`. */
    private fun calendarDate(
        date: String,
        time: Map<String, String>,
        timezone: String?,
        kind: Temporal,
        valid: (String) -> String,
    ) = shared(listOf(date)) {
        // A failed check sets the day to 0, so the value built from these fields carries day 00
        // instead of the computed day.
        val day = "CASE WHEN NOT (" + valid(it[0]) + ") THEN 0 ELSE " + sql.extract("DAY", it[0]) + " END"
        // Year and month come from the computed date whether or not the check passed.
        dated(mapOf("year" to sql.year(it[0]), "month" to sql.extract("MONTH", it[0]), "day" to day), time, timezone, kind)
    }

    // A DATE is built from the date fields alone. Other kinds first build that date and read it
    // with sql.local, then lay its year, month and day (dateOf) over the time fields; the
    // right-hand map wins in time + dateOf.
    private fun dated(date: Map<String, String>, time: Map<String, String>, timezone: String?, kind: Temporal): String {
        if (kind == Temporal.DATE) return of(date, null, kind)
        return shared(listOf(sql.local(of(date, null, Temporal.DATE), Temporal.DATE))) { of(time + dateOf(it[0]), timezone, kind) }
    }

    private fun dateOf(timestamp: String) = mapOf(
        "year" to sql.year(timestamp),
        "month" to sql.extract("MONTH", timestamp),
        "day" to sql.extract("DAY", timestamp),
    )

    /** Builds a temporal value by copying the omitted components of other values. */
    fun over(
        date: Base?,
        time: Base?,
        fields: Map<String, String>,
        timezone: String?,
        kind: Temporal,
    ): String {
        // distinct drops the second entry when date and time are the same Base object, so both
        // then read one shared value.
        val bases = listOfNotNull(date, time).distinct()
        val texts = bases.map { it.text }
        return shared(texts) { values ->
            shared(bases.map { clock(values.overText(bases, it), it.kinds) }) { bound ->
                val day = date?.let { base -> bound[bases.indexOf(base)] }
                // day and clock are the local readings of the date and time bases, each looked up
                // by its base's index.
                val clock = time?.let { base -> bound[bases.indexOf(base)] }
                // own is the time base's offset. It exists only when the target is zoned and the
                // base may be zoned. It is read directly when every kind of the base is zoned, and
                // otherwise through a CASE that is NULL for values of a local kind.
                val own = if (time == null || !kind.zoned) null else time.kinds
                    .filter { kind -> kind.zoned }
                    .let { zoned ->
                        if (zoned.isEmpty()) null
                        else if (zoned.size == time.kinds.size) offset(values.overText(bases, time))
                        else "CASE WHEN " + zoned.joinToString(" OR ") { kind -> isKind(values.overText(bases, time), kind) } +
                            " THEN " + offset(values.overText(bases, time)) + " END"
                    }
                // open marks a time base that may also be of a local kind, so own can be NULL and
                // needs a fallback.
                val open = own != null && time!!.kinds.any { !it.zoned }
                // Choice of offset: none for a local target; the base's own offset (or 'Z' when
                // open) when no timezone is given; the given timezone when the base has no offset.
                // When both exist, the value is built with its own offset and then moved to the
                // timezone, which keeps the instant.
                val made = when {
                    !kind.zoned -> overFields(day, clock, fields, null, kind)
                    timezone == null -> overFields(day, clock, fields, own?.let { if (open) "COALESCE(" + it + ", 'Z')" else it }, kind)
                    own == null -> overFields(day, clock, fields, timezone, kind)
                    else -> moved(overFields(day, clock, fields, if (open) "COALESCE($own, $timezone)" else own, kind), kind, timezone)
                }
                shared(listOf(made)) {
                    val value = it[0]
                    // The result stands only when every base reading, the timezone and the built
                    // value are non-null. Otherwise it is replaced by a DATE built from year 1970,
                    // month 1 and day 0.
                    val given = (bound + listOfNotNull(timezone) + value).joinToString(" AND ") { text -> text + " IS NOT NULL" }
                    "CASE WHEN $given THEN $value ELSE " + of(mapOf("day" to "CASE WHEN $given THEN 1 ELSE 0 END"), null, Temporal.DATE) + " END"
                }
            }
        }
    }

    // Looks up, in the list shared returned, the string standing for base, using the base's index
    // in bases.
    private fun List<String>.overText(bases: List<Base>, base: Base) = this[bases.indexOf(base)]

    // A base of one kind is read with sql.local directly; a base of several kinds gets a CASE over
    // the instant kinds it lists, in Temporal.instants order.
    private fun clock(text: String, kinds: List<Temporal>) =
        (kinds.singleOrNull()?.let { sql.local(text, it) }
            ?: ofKinds(listOf(text), Temporal.instants.filter { kinds.contains(it) }) { sql.local(text, it) })

    // Merges the given fields with the day and clock readings. Hour, minute and second come from
    // fields or else from the clock. If any fraction field is given, only the given fractions are
    // used and the clock's fraction is dropped. Time kinds stop there. Otherwise the date comes,
    // in this order, from week, ordinalDay or dayOfQuarter fields through ofCalendar, from the
    // base day moved by moveDay, or from year, month and day, each given or read from the base
    // day.
    private fun overFields(
        day: String?,
        clock: String?,
        fields: Map<String, String>,
        offset: String?,
        kind: Temporal,
    ): String {
        val time = buildMap<String, String> {
            for ((name, sql) in listOf("hour" to "HOUR", "minute" to "MINUTE"))
                (fields[name] ?: clock?.let { this@Temporals.sql.extract(sql, it) })?.let { put(name, it) }
            (fields["second"] ?: clock?.wholeSecond())?.let { put("second", it) }
            if (FRACTION.any { fields.containsKey(it) }) putAll(fields.filterKeys { it in FRACTION })
            else clock?.let { put("microsecond", sql.number(sql.micros(it))) }
        }
        if (kind == Temporal.LOCAL_TIME || kind == Temporal.TIME) return of(time, offset, kind)
        val calendar = fields.filterKeys { it == "year" || it in CALENDAR_FIELDS }
        if (day == null)
            // Without a date base, calendar fields are solved by ofCalendar and anything else by
            // of, whose defaults fill in the rest.
            return if (calendar.keys.any { it in CALENDAR_FIELDS }) ofCalendar(calendar + time, offset, kind)
            else of(fields.filterKeys { it in DAY } + time, offset, kind)
        return when {
            // The week-based year defaults to the base day's weekYear instead of its year, since
            // the two can differ near a new year.
            fields.containsKey("week") -> ofCalendar(
                mapOf(
                    "year" to (fields["year"] ?: clockField(day, "weekYear")),
                    "week" to overFieldsOwn(fields, day, "week"),
                    "dayOfWeek" to overFieldsOwn(fields, day, "dayOfWeek"),
                ) + time,
                offset,
                kind,
            )

            fields.containsKey("ordinalDay") -> ofCalendar(
                mapOf(
                    "year" to overFieldsOwn(fields, day, "year"),
                    "ordinalDay" to overFieldsOwn(fields, day, "ordinalDay"),
                ) + time,
                offset,
                kind,
            )

            fields.containsKey("dayOfQuarter") -> ofCalendar(
                mapOf(
                    "year" to overFieldsOwn(fields, day, "year"),
                    "quarter" to overFieldsOwn(fields, day, "quarter"),
                    "dayOfQuarter" to overFieldsOwn(fields, day, "dayOfQuarter"),
                ) + time,
                offset,
                kind,
            )
            // When no year, month or day is given, the base day is kept and any quarter or
            // dayOfWeek is applied by moveDay.
            DAY.none { fields.containsKey(it) } -> moveDay(day, fields, time, offset, kind)
            // The base day is shifted by 12 months for each year between the given (or own) year
            // and the day's year, and moveDay then applies the dayOfWeek.
            fields.containsKey("dayOfWeek") -> moveDay(
                sql.addMonths(day, "(${overFieldsOwn(fields, day, "year")} - ${clockField(day, "year")}) * 12"),
                fields,
                time,
                offset,
                kind,
            )

            else -> {
                // Year, month and day, each given or read from the base day, are built into a date
                // and read back locally before moveDay applies any quarter.
                val checked = DAY.associateWith { overFieldsOwn(fields, day, it) }
                shared(listOf(sql.local(of(checked, null, Temporal.DATE), Temporal.DATE))) {
                    moveDay(it[0], fields, time, offset, kind)
                }
            }
        }
    }

    /** A given field, or else the one read from the base day. */
    private fun overFieldsOwn(fields: Map<String, String>, day: String, name: String) =
        fields[name] ?: clockField(day, name)

    // Applies at most one override to day, and quarter is checked first. A quarter moves the day
    // by (q - quarter of day) * 3 months, so May 10 in quarter 2 with q = 4 moves 6 months, to
    // November 10. A dayOfWeek moves the day by d - dayOfWeek(day) days. With neither, the day's
    // year, month and day are used as they are.
    private fun moveDay(
        day: String,
        fields: Map<String, String>,
        time: Map<String, String>,
        offset: String?,
        kind: Temporal,
    ): String =
        when {
            fields["quarter"] != null -> shared(listOf(fields["quarter"]!!)) {
                val q = it[0]
                calendarDate(sql.addMonths(day, "($q - " + clockField(day, "quarter") + ") * 3"), time, offset, kind) { moveDayWhole(q, 4) }
            }
            fields["dayOfWeek"] != null -> shared(listOf(fields["dayOfWeek"]!!)) {
                val d = it[0]
                calendarDate(sql.addTime(day, "$d - " + sql.dayOfWeek(day), "0"), time, offset, kind) { moveDayWhole(d, 7) }
            }
            else -> of(dateOf(day) + time, offset, kind)
        }

    // Passes only when value is a whole number from 1 to last.
    private fun moveDayWhole(value: String, last: Int) = "$value = " + sql.trunc + "($value) AND $value BETWEEN 1 AND $last"

    // Re-expresses a value built with its own offset in another zone: its UTC reading plus the
    // target's offsetSeconds is formatted with the target offset. So 10:00+02:00 moved to '+05:00'
    // is read as 08:00 UTC and shown as 13:00+05:00.
    private fun moved(text: String, kind: Temporal, timezone: String) =
        shared(listOf(text, timezone)) {
            format(sql.addTime(sql.utc(it[0], kind), "0", zoneField(it[1], "offsetSeconds").sql), kind, offset(it[1]))
        }

    /** Extracts a component without converting the time zone. */
    fun field(text: String, kind: Temporal, name: String): Field? {
        // For a duration, the name is first tried against the parts of NULL, which only checks
        // that durationField knows it, so an unknown name returns null before any SQL is built.
        if (kind == Temporal.DURATION)
            return durationField(parts("NULL"), name)?.let {
                Field(shared(listOf(text)) { durationField(parts(it[0]), name)!! }, false)
            }
        // Zone fields exist only for zoned kinds; for a local kind these names are not in
        // INSTANT_FIELDS and give null below.
        if (kind.zoned && name in setOf("timezone", "offset", "offsetMinutes", "offsetSeconds")) return zoneField(text, name)
        val epoch = sql.epoch
        // epochSeconds and epochMillis measure from sql.epoch to the UTC reading, truncated;
        // exactEpoch is used when the dialect keeps exact time.
        if (sql.exactTime && (name == "epochSeconds" || name == "epochMillis"))
            return Field(exactEpoch(sql.utc(text, kind), name), false)
        if (name == "epochSeconds") return Field(sql.trunc + "(" + sql.secondsBetween(epoch, sql.utc(text, kind)) + ")", false)
        if (name == "epochMillis") return Field(sql.trunc + "(" + sql.secondsBetween(epoch, sql.utc(text, kind)) + " * 1000)", false)
        if (name !in INSTANT_FIELDS) return null
        // sql.textYear may give the year without reading the clock; when it returns null, the
        // clock is used.
        if (name == "year") sql.textYear(text, kind)?.let { return Field(it, false) }
        val local = sql.local(text, kind)
        // Names in READ_ONCE build an expression that mentions the local reading once, so it is
        // inlined. The others, such as dayOfQuarter and millisecond, mention it more than once and
        // go through shared.
        return Field(if (name in READ_ONCE) clockField(local, name) else shared(listOf(local)) { clockField(it[0], name) }, false)
    }

    // Reads one component from a local timestamp expression t. With exact time, second and
    // fractions come from the integer nanoseconds of the minute. Otherwise they come from the
    // fractional SECOND: 12.345678 gives second 12, millisecond trunc(12345.678) - 12000 = 345,
    // microsecond 345678, and nanosecond 345678000. dayOfQuarter is the ordinal day minus that of
    // the quarter's first day plus 1, so May 10, 2021 gives 130 - 91 + 1 = 40. Any name not listed
    // falls to the nanosecond branch.
    private fun clockField(t: String, name: String): String {
        val second by lazy { sql.extract("SECOND", t) }
        val nanos by lazy { sql.nanosOfMinute(t) }
        val exact = sql.exactTime
        return when (name) {
            "year" -> sql.year(t)
            "month" -> sql.extract("MONTH", t)
            "day" -> sql.extract("DAY", t)
            "ordinalDay" -> sql.number(sql.toChar + "(" + t + ", 'DDD')")
            "week" -> sql.number(sql.toChar + "(" + t + ", 'IW')")
            "weekYear" -> sql.weekYear(t)
            "dayOfWeek", "weekDay" -> sql.dayOfWeek(t)
            "quarter" -> sql.trunc + "((" + sql.extract("MONTH", t) + " + 2) / 3)"
            "dayOfQuarter" -> "(" + sql.number(sql.toChar + "(" + t + ", 'DDD')") +
                " - " + sql.number(sql.toChar + "(" + sql.truncate("quarter", t)!! + ", 'DDD')") + " + 1)"
            "hour" -> sql.extract("HOUR", t)
            "minute" -> sql.extract("MINUTE", t)
            "second" -> if (exact) "($nanos / 1000000000)" else sql.trunc + "(" + second + ")"
            "millisecond" -> if (exact) "($nanos / 1000000 % 1000)" else "(" + sql.trunc + "($second * 1000) - " + sql.trunc + "($second) * 1000)"
            "microsecond" -> if (exact) "($nanos / 1000 % 1000000)"
                else "(" + sql.trunc + "($second * 1000000) - " + sql.trunc + "($second) * 1000000)"
            else -> if (exact) "($nanos % 1000000000)" else "((" + sql.trunc + "($second * 1000000) - " + sql.trunc + "($second) * 1000000) * 1000)"
        }
    }

    // Whole seconds of a local timestamp, by the same rule as the second in clockField.
    private fun String.wholeSecond() = if (sql.exactTime) "(" + sql.nanosOfMinute(this) + " / 1000000000)" else sql.trunc + "(" + sql.extract("SECOND", this) + ")"

    // Takes whole seconds and nanoseconds from sql.exactBetween and rounds toward zero, with the
    // boolean term counting as 0 or 1. Seconds -2 with nanos 500000000 (-1.5 s) give epochSeconds
    // -1, and with nanos 500000001 they give epochMillis -2000 + 500 + 1 = -1499.
    private fun exactEpoch(moment: String, name: String) =
        shared(listOf(moment)) {
            val (seconds, nanos) = sql.exactBetween(sql.epoch, it[0])
            shared(listOf(seconds, nanos)) {
                val (seconds, nanos) = it
                if (name == "epochSeconds") "(" + seconds + " + (" + seconds + " < 0 AND " + nanos + " > 0))"
                else "($seconds * 1000 + $nanos / 1000000 + ($seconds < 0 AND $nanos % 1000000 > 0))"
            }
        }

    // Turns the normalized offset into numbers: 'Z' is 0, and otherwise the sign times hours * 60
    // + minutes, with the minutes read after the colon is removed. So '-05:30' gives offsetMinutes
    // -330 and offsetSeconds -19800. timezone and offset both return the offset text and are
    // marked as text.
    private fun zoneField(text: String, name: String) =
        Field(
            shared(listOf(offset(text))) {
                val offset = it[0]
                val sign = "CASE WHEN SUBSTR($offset, 1, 1) = '-' THEN -1 ELSE 1 END"
                val minutes = "CASE WHEN $offset = 'Z' THEN 0 ELSE $sign * (" +
                    sql.number("SUBSTR($offset, 2, 2)") + " * 60 + " + sql.number("SUBSTR(REPLACE($offset, ':', ''), 4, 2)") + ") END"
                when (name) {
                    "timezone" -> offset
                    "offset" -> offset
                    "offsetMinutes" -> minutes
                    else -> "($minutes) * 60"
                }
            },
            name == "timezone" || name == "offset",
        )

    /** Adds or subtracts a duration from a temporal value preserving its kind. */
    fun add(text: String, kind: Temporal, duration: String, sign: Int) =
        shared(listOf(text, duration)) {
            // Adds to the local reading and formats the result as the same kind with the value's
            // own offset, so a zoned value keeps its offset and the arithmetic runs on its wall
            // clock. For DATE, the constant condition 1 = 1 makes moved keep only whole days of
            // the seconds.
            format(
                moved(
                    sql.local(it[0], kind),
                    it[1],
                    sign,
                    "1 = 1".takeIf { kind == Temporal.DATE },
                ),
                kind,
                offset(it[0], kind, kind),
            )
        }

    /** Adds or subtracts a duration from any temporal value, preserving its runtime kind. */
    fun addToAny(text: String, duration: String, sign: Int) =
        shared(listOf(text, duration)) {
            // The kind is known only at run time. The clock is read through a CASE over all
            // instant kinds, the date test is isKind against DATE, and a second CASE picks the
            // kind again for formatting.
            val (value, duration) = it
            val moved = clock(value, Temporal.instants).let { moved(it, duration, sign, isKind(value, Temporal.DATE)) }
            shared(listOf(moved)) {
                "CASE " + Temporal.instants.joinToString(" ") { kind ->
                    "WHEN " + isKind(value, kind) + " THEN " + format(it[0], kind, offset(value, kind, kind))
                } + " END"
            }
        }

    // Adds a duration to a local reading, months first and then days and seconds, each negated
    // when sign is negative. date is an SQL condition: where it holds, only whole days of the
    // seconds are added and the rest is dropped, so PT36H moves a date by one day.
    private fun moved(
        value: String,
        duration: String,
        sign: Int,
        date: String? = null,
    ): String {
        val sign = if (sign < 0) "-" else ""
        if (sql.exactTime) return exactParts(duration) { months, days, seconds, nanos ->
            val months = "$sign($months)"
            if (date == null)
                sql.addExactTime(sql.addMonths(value, months), "$sign($days)", "$sign($seconds)", "$sign($nanos)")
            else shared(listOf(seconds, nanos)) {
                val (seconds, nanos) = it
                // Corrects seconds that are an exact number of days but carry nanoseconds of the
                // other sign: 86400 s and -1 ns is just under a day, so 1 - 1 = 0 days are added.
                val toward = "CASE WHEN $seconds % 86400 = 0 AND $seconds > 0 AND $nanos < 0 THEN 1 " +
                    "WHEN $seconds % 86400 = 0 AND $seconds < 0 AND $nanos > 0 THEN -1 ELSE 0 END"
                sql.addExactTime(
                    sql.addMonths(value, months),
                    "$sign($days)",
                    "$sign(CASE WHEN $date THEN ($seconds / 86400 - $toward) * 86400 ELSE $seconds END)",
                    "$sign(CASE WHEN $date THEN 0 ELSE $nanos END)",
                )
            }
        }
        val parts = parts(duration)
        // Without exact time, the seconds may be fractional, and for dates trunc(s / 86400) *
        // 86400 keeps whole days only.
        val seconds = if (date == null) parts.seconds else shared(listOf(parts.seconds)) {
            "CASE WHEN $date THEN " + sql.trunc + "(" + it[0] + " / 86400) * 86400 ELSE " + it[0] + " END"
        }
        return sql.addTime(sql.addMonths(value, "$sign(${parts.months})"), "$sign(${parts.days})", "$sign($seconds)")
    }

    /** Floors a temporal value to a temporal unit, then applies optional component overrides. */
    fun truncate(
        unit: String,
        text: String,
        from: Temporal,
        to: Temporal,
        overrides: Overrides? = null,
    ): String? {
        // sql.truncate on a NULL placeholder tests whether the dialect supports unit; when it does
        // not, truncate returns null.
        sql.truncate(unit, "NULL") ?: return null
        // Without overrides, the truncated local reading is formatted as the target kind with the
        // offset that offset(t, from, to) picks.
        if (overrides == null || (overrides.fields.isEmpty() && overrides.timezone == null))
            return shared(listOf(text)) {
                val t = it[0]
                sql.truncate(unit, sql.local(t, from))!!.let { cut -> sql.asAd(t, listOf(cut)) { format(cut, to, offset(t, from, to)) } }
            }
        return shared(listOf(text)) {
            val t = it[0]
            val cut = sql.truncate(unit, sql.local(t, from))!!
            shared(listOf(cut)) {
                // A timezone override replaces the offset text and keeps the truncated wall clock;
                // the instant is not converted.
                val timezone = overrides.timezone ?: offset(t, from, to)
                overridden(it[0], unit, to, overrides, timezone)
            }
        }
    }

    // Rebuilds the truncated value from its year through second, each replaced by a given field of
    // the same name. Of the given fields, only these, millisecond, microsecond, nanosecond and
    // dayOfWeek are read. A given dayOfWeek then moves the built value by dayOfWeek minus its
    // current weekday, keeping its offset.
    private fun overridden(
        cut: String,
        unit: String,
        kind: Temporal,
        overrides: Overrides,
        offset: String?,
    ): String {
        val given = overrides.fields
        val own = mapOf(
            "year" to sql.year(cut),
            "month" to sql.extract("MONTH", cut),
            "day" to sql.extract("DAY", cut),
            "hour" to sql.extract("HOUR", cut),
            "minute" to sql.extract("MINUTE", cut),
            "second" to cut.wholeSecond(),
        )
        // A given millisecond sets the fraction to millisecond * 1000 plus any given microsecond.
        // When truncating to the millisecond, a given microsecond is added to the kept
        // milliseconds, so .123000 with microsecond 456 gives 123456. Otherwise a given
        // microsecond replaces the fraction, and with no fraction given the truncated fraction
        // stays.
        val micros = sql.number(sql.micros(cut)).let { base ->
            val carried = unit == "millisecond" && given.containsKey("microsecond")
            val own = if (carried) "($base + ${given["microsecond"]})" else base
            if (given.containsKey("millisecond"))
                "${given["millisecond"]} * 1000" + (if (given.containsKey("microsecond")) " + ${given["microsecond"]}" else "")
            else if (given.containsKey("microsecond") && !carried) given.getValue("microsecond") else own
        }
        val made = of(own.mapValues { (name, value) -> given[name] ?: value } + ("microsecond" to micros) + given.filterKeys { it == "nanosecond" }, offset, kind)
        val day = given["dayOfWeek"] ?: return made
        return shared(listOf(made)) {
            val moment = it[0]
            shared(listOf(sql.local(moment, kind))) {
                format(sql.addTime(it[0], "$day - " + sql.dayOfWeek(it[0]), "0"), kind, if (kind.zoned) offset(moment) else null)
            }
        }
    }

    /** Returns the UTC moment of one temporal value. */
    fun moment(text: String, kind: Temporal) = sql.utc(text, kind)

    /** Compares two values of one known temporal kind. */
    fun compare(a: String, b: String, kind: Temporal, operator: String) =
        shared(listOf(a, b)) {
            // Both values must match kind; otherwise the CASE has no branch and gives NULL.
            // Durations support only = and <>, comparing months, days and seconds separately, so
            // P1M and P30D differ; other operators give NULL. Zoned values are equal only when
            // both the UTC instant and the offset match, so 10:00+02:00 and 08:00Z differ under =
            // though neither is less than the other.
            val (a, b) = it
            ofKinds(listOf(a, b), listOf(kind)) { kind ->
                if (kind == Temporal.DURATION) {
                    if (operator != "=" && operator != "<>") "NULL" else {
                        val pa = parts(a); val pb = parts(b)
                        val equal = "(" + pa.months + " = " + pb.months + " AND " + pa.days + " = " + pb.days + " AND " + pa.seconds + " = " + pb.seconds + ")"
                        if (operator == "=") equal else "NOT " + equal
                    }
                } else if (kind.zoned && (operator == "=" || operator == "<>")) {
                    val equal = "(" + sql.utc(a, kind) + " = " + sql.utc(b, kind) + " AND " + offset(a) + " = " + offset(b) + ")"
                    if (operator == "=") equal else "NOT " + equal
                } else sql.utc(a, kind) + " $operator " + sql.utc(b, kind)
            }
        }

    // The three SQL amounts a duration is reduced to: months, days and seconds.
    class Parts(val months: String, val days: String, val seconds: String)

    // Each amount is the sign times the sum of its units, read by regex groups that default to 0,
    // so '-P1Y2M' gives months -(1 * 12 + 2) = -14. The sign is NULL for a NULL text, which makes
    // every amount NULL.
    private fun parts(text: String): Parts {
        val sign = "CASE WHEN SUBSTR($text, 1, 1) = '-' THEN -1 WHEN $text IS NOT NULL THEN 1 END"
        return Parts(
            "($sign * (${partsPart(text, "years")} * 12 + ${partsPart(text, "months")}))",
            "($sign * (${partsPart(text, "weeks")} * 7 + ${partsPart(text, "days")}))",
            "($sign * (${partsPart(text, "hours")} * 3600 + ${partsPart(text, "minutes")} * 60 + ${partsPart(text, "seconds")}))",
        )
    }

    // Temporal.DURATION_PARTS gives, for each unit name, the pattern and the group that holds that
    // unit's number.
    private fun partsGroup(text: String, name: String): String {
        val (pattern, group) = Temporal.DURATION_PARTS.getValue(name)
        return sql.group(text, literal(sql.regex(pattern)), group)
    }

    // An absent unit counts as 0.
    private fun partsPart(text: String, name: String) =
        "COALESCE(" + sql.number(partsGroup(text, name)) + ", 0)"

    /** Exact amount for one duration, with whole-second and nanosecond parts. */
    private fun exactParts(
        text: String,
        body: (String, String, String, String) -> String,
    ): String {
        // Splits the seconds text at its point. Whole seconds come from a CAST of that text, and
        // the fraction is padded to the right to 9 digits, so '1.5' gives 500000000 nanoseconds.
        // The nanoseconds take the duration's sign times the sign written on the seconds, so
        // '-PT1.5S' gives -500000000.
        val parts = parts(text)
        val sign = "CASE WHEN SUBSTR($text, 1, 1) = '-' THEN -1 WHEN $text IS NOT NULL THEN 1 END"
        return shared(listOf(exactPartsGroup(text, "seconds"))) {
            val seconds = it[0]
            val point = "INSTR($seconds, '.')"
            val nanos = "CASE WHEN $point > 0 THEN CAST(SUBSTR(SUBSTR($seconds, $point + 1) || '000000000', 1, 9) AS INTEGER) ELSE 0 END"
            val whole = sql.trunc + "($sign * (" + exactPartsPart(text, "hours") + " * 3600 + " +
                exactPartsPart(text, "minutes") + " * 60 + COALESCE(CAST($seconds AS INTEGER), 0)))"
            val negative = "(" + sign + " * CASE WHEN SUBSTR($seconds, 1, 1) = '-' THEN -1 ELSE 1 END * $nanos)"
            body(parts.months, parts.days, whole, negative)
        }
    }

    private fun exactPartsGroup(text: String, name: String) =
        Temporal.DURATION_PARTS.getValue(name).let { (pattern, group) -> sql.group(text, literal(sql.regex(pattern)), group) }

    private fun exactPartsPart(text: String, name: String) =
        "COALESCE(" + sql.number(exactPartsGroup(text, name)) + ", 0)"

    /** Builds a duration from its fields. */
    fun duration(fields: Map<String, String>): String {
        // Folds the fields into months (years * 12 + quarters * 3 + months), days (weeks * 7 +
        // days) and seconds, with sub-second fields divided by sql.quotient, then normalizes with
        // text. An omitted field counts as 0.
        fun f(name: String) = fields[name] ?: "0"
        return text(
            Parts(
                "(" + f("years") + " * 12 + " + f("quarters") + " * 3 + " + f("months") + ")",
                "(" + f("weeks") + " * 7 + " + f("days") + ")",
                "(" + f("hours") + " * 3600 + " + f("minutes") + " * 60 + " + f("seconds") + " + " +
                    sql.quotient(f("milliseconds"), "1000") + " + " +
                    sql.quotient(f("microseconds"), "1000000") + " + " +
                    sql.quotient(f("nanoseconds"), "1000000000") + ")",
            ),
        )
    }

    /** Renders months, days and seconds as an ISO duration, moving fractional months into days and seconds. */
    private fun text(parts: Parts) =
        shared(listOf(parts.months, parts.days, parts.seconds)) {
            // Fractional months are spread at 30.436875 days each, and fractional days at 86400
            // seconds. Months 1.5 become 1 month and 15.2184375 days, so 15 days and
            // round(0.2184375 * 86400) = 18873 seconds, rendered as P1M15DT5H14M33S.
            val (m, d, s) = it
            val months = sql.trunc + "(" + m + ")"
            val days = sql.trunc + "(" + d + " + (" + m + " - " + sql.trunc + "(" + m + ")) * 30.436875)"
            // Rounded to the nanosecond before it is split, so that a rounding up carries into the minutes and hours.
            val seconds = sql.round("(" + s + " + (" + d + " + (" + m + " - " + sql.trunc + "(" + m + ")) * 30.436875 - " + days + ") * 86400)", 9)
            // Months then split into years and months, and seconds into hours, minutes and the
            // rest with its fraction. All zero gives 'PT0S', a NULL seconds amount gives NULL, and
            // the T part appears only when the seconds are nonzero.
            shared(listOf(months, days, seconds)) {
                val (m, d, s) = it
                val y = sql.trunc + "(" + m + " / 12)"
                val h = sql.trunc + "(" + s + " / 3600)"
                val min = "(" + sql.trunc + "(" + s + " / 60) - " + h + " * 60)"
                val sec = "(" + s + " - " + sql.trunc + "(" + s + " / 60) * 60)"
                "CASE WHEN $m = 0 AND $d = 0 AND $s = 0 THEN 'PT0S' WHEN $s IS NOT NULL THEN 'P' || " +
                    unitText(y, "Y") + " || " +
                    unitText("($m - $y * 12)", "M") + " || " + unitText(d, "D") + " || CASE WHEN $s <> 0 THEN 'T' || " +
                    unitText(h, "H") + " || " +
                    unitText(min, "M") + " || " + unitText(sec, "S") + " ELSE '' END END"
            }
        }

    // Emits the number with its letter, or nothing when the value is 0.
    private fun unitText(value: String, letter: String) =
        "CASE WHEN $value <> 0 THEN " + number(value) + " || '$letter' ELSE '' END"

    /** Projects one component from the canonical duration. */
    private fun durationField(parts: Parts, name: String): String? {
        // Components are read from the whole canonical amount, not the written text. 14 months
        // give years 1, months 14 and monthsOfYear 2. 3725.5 seconds give hours 1, minutes 62,
        // minutesOfHour 2, secondsOfMinute 5 and millisecondsOfSecond 500. Seconds are floored,
        // and an unknown name gives null.
        val (m, d, s) = Triple(parts.months, parts.days, parts.seconds)
        val floor = sql::floor
        val whole by lazy { floor(s) }
        return when (name) {
            "years" -> sql.trunc + "($m / 12)"
            "quarters" -> sql.trunc + "($m / 3)"
            "months" -> m
            "weeks" -> sql.trunc + "($d / 7)"
            "days" -> d
            "hours" -> sql.trunc + "($whole / 3600)"
            "minutes" -> sql.trunc + "($whole / 60)"
            "seconds" -> whole
            "milliseconds" -> floor("$s * 1000")
            "microseconds" -> floor("$s * 1000000")
            "nanoseconds" -> floor("$s * 1000000000")
            "quartersOfYear" -> "(" + sql.trunc + "($m / 3) - " + sql.trunc + "($m / 12) * 4)"
            "monthsOfQuarter" -> "($m - " + sql.trunc + "($m / 3) * 3)"
            "monthsOfYear" -> "($m - " + sql.trunc + "($m / 12) * 12)"
            "daysOfWeek" -> "($d - " + sql.trunc + "($d / 7) * 7)"
            "minutesOfHour" -> "(" + sql.trunc + "($whole / 60) - " + sql.trunc + "($whole / 3600) * 60)"
            "secondsOfMinute" -> "($whole - " + sql.trunc + "($whole / 60) * 60)"
            "millisecondsOfSecond" -> "(" + floor("$s * 1000") + " - $whole * 1000)"
            "microsecondsOfSecond" -> "(" + floor("$s * 1000000") + " - $whole * 1000000)"
            "nanosecondsOfSecond" -> "(" + floor("$s * 1000000000") + " - $whole * 1000000000)"
            else -> null
        }
    }

    /** Adds or subtracts two durations componentwise. */
    fun sum(a: String, b: String, sign: Int) =
        shared(listOf(a, b)) {
            // Adds or subtracts months, days and seconds separately, then normalizes with text, so
            // P1M minus P1D stays 1 month and -1 day, rendered as P1M-1D.
            val pa = parts(it[0]); val pb = parts(it[1])
            val op = if (sign < 0) "-" else "+"
            text(Parts("(" + pa.months + " $op " + pb.months + ")", "(" + pa.days + " $op " + pb.days + ")", "(" + pa.seconds + " $op " + pb.seconds + ")"))
        }

    /** Multiplies, or divides, a duration componentwise by a number. */
    fun times(duration: String, factor: String) =
        shared(listOf(duration, factor)) {
            // Each amount is multiplied by factor, and text spreads any fraction downward, so P1M
            // times 0.5 gives P15DT5H14M33S.
            val p = parts(it[0])
            text(Parts("(" + p.months + " * " + it[1] + ")", "(" + p.days + " * " + it[1] + ")", "(" + p.seconds + " * " + it[1] + ")"))
        }

    /** Returns the canonical form of a duration, or null for any other value. */
    fun duration(text: String) =
        shared(listOf(text)) { "CASE WHEN " + isKind(it[0], Temporal.DURATION) + " THEN " + this.text(parts(it[0])) + " END" }

    /** Returns a complete duration from `from` to `to` in their own temporal kinds. */
    fun between(
        from: String,
        to: String,
        kind: Temporal,
        unit: String? = null,
        toKind: Temporal = kind,
    ): String {
        // Spans are measured on UTC readings only when both kinds are zoned, and on local readings
        // otherwise. If either side is a time kind, the other side is converted to that kind, so a
        // span between a DATE_TIME and a LOCAL_TIME compares clock times only and counts no
        // months.
        val zoned = kind.zoned && toKind.zoned
        val times = kind in TIMES || toKind in TIMES
        val (a, aKind) = if (times && kind !in TIMES) convert(from, kind, toKind) to toKind else from to kind
        val (b, bKind) = if (times && toKind !in TIMES) convert(to, toKind, kind) to kind else to to toKind
        return between(
            if (zoned) sql.utc(a, aKind) else sql.local(a, aKind),
            if (zoned) sql.utc(b, bKind) else sql.local(b, bKind),
            times,
            unit,
        )
    }

    // Without exact time, unit months gives months only, days gives whole days of the seconds,
    // truncated, and seconds gives the seconds. Otherwise whole months come first from
    // sql.monthsBetween, and the seconds left after adding them to from are split into whole days
    // and remaining seconds.
    private fun between(from: String, to: String, times: Boolean, unit: String?) =
        shared(listOf(from, to)) {
            val (a, b) = it
            val months = if (times) "0" else sql.monthsBetween(a, b)
            if (sql.exactTime) exactBetween(a, b, months, unit)
            else when (unit) {
                "months" -> text(Parts(months, "0", "0"))
                "days" -> text(Parts("0", sql.trunc + "(" + sql.secondsBetween(a, b) + " / 86400)", "0"))
                "seconds" -> text(Parts("0", "0", sql.secondsBetween(a, b)))
                else -> shared(listOf(months)) {
                    val m = it[0]
                    shared(listOf(sql.secondsBetween(sql.addMonths(a, m), b))) {
                        val rest = it[0]
                        text(Parts(m, sql.trunc + "(" + rest + " / 86400)", "(" + rest + " - " + sql.trunc + "(" + rest + " / 86400) * 86400)"))
                    }
                }
            }
        }

    // Same split with exact seconds and nanoseconds: whole days come from wholeDays, and the
    // remaining seconds go with the nanoseconds to exactText.
    private fun exactBetween(a: String, b: String, months: String, unit: String?): String {
        when (unit) {
            "months" -> return text(Parts(months, "0", "0"))
            "days" -> sql.exactBetween(a, b).let { (seconds, nanos) ->
                return shared(listOf(seconds, nanos)) { text(Parts("0", wholeDays(it[0], it[1]), "0")) }
            }
            "seconds" -> sql.exactBetween(a, b).let { return exactText("0", "0", it.first, it.second) }
        }
        return shared(listOf(months)) {
            val m = it[0]
            val (seconds, nanos) = sql.exactBetween(sql.addMonths(a, m), b)
            shared(listOf(seconds, nanos)) {
                val (seconds, nanos) = it
                // wholeDays adds 1 back when the seconds are a negative multiple of a day with
                // positive nanoseconds: -86400 s and 1 ns is just short of minus one day, so it
                // counts as 0 days.
                shared(listOf(wholeDays(seconds, nanos))) {
                    val days = it[0]
                    exactText(m, days, "($seconds - $days * 86400)", nanos)
                }
            }
        }
    }

    /** Whole days in a span, rounded toward zero when the seconds are negative with a positive fraction. */
    private fun wholeDays(seconds: String, nanos: String) =
        "($seconds / 86400 + ($seconds < 0 AND $seconds % 86400 = 0 AND $nanos > 0))"

    /** Renders months, days, whole seconds and nanoseconds as an ISO duration. */
    private fun exactText(months: String, days: String, seconds: String, nanos: String) =
        shared(listOf(months, days, seconds, nanos)) {
            // A positive fraction on negative seconds is borrowed so both share a sign: -2 s and
            // 500000000 ns become -1 s and -500000000 ns. Seconds are split into hours, minutes
            // and seconds by integer division, and nanoseconds are written to nine digits with
            // trailing zeros trimmed, so 3725 s and 500000000 ns render as PT1H2M5.5S.
            val (m, d, s, n) = it
            val borrow = "($s < 0 AND $n > 0)"
            shared(listOf("($s + $borrow)", "($n - $borrow * 1000000000)")) {
                val (seconds, nanos) = it
                val hours = "($seconds / 3600)"
                val minutes = "($seconds / 60 - $hours * 60)"
                val secs = "($seconds - $seconds / 60 * 60)"
                val fraction = "CASE WHEN $nanos = 0 THEN '' ELSE '.' || RTRIM(SUBSTR('000000000' || ABS($nanos), -9), '0') END"
                // The minus is written once, taken from either the seconds or the nanoseconds,
                // since ABS drops it from both.
                val sec = "CASE WHEN $secs < 0 OR $nanos < 0 THEN '-' ELSE '' END || ABS($secs) || $fraction || 'S'"
                "CASE WHEN $m = 0 AND $d = 0 AND $seconds = 0 AND $nanos = 0 THEN 'PT0S' WHEN $seconds IS NOT NULL AND $nanos IS NOT NULL THEN 'P' || " +
                    unitText("($m / 12)", "Y") + " || " + unitText("($m - ($m / 12) * 12)", "M") + " || " +
                    unitText(d, "D") + " || CASE WHEN $seconds <> 0 OR $nanos <> 0 THEN 'T' || " +
                    unitText(hours, "H") + " || " + unitText(minutes, "M") + " || CASE WHEN $secs <> 0 OR $nanos <> 0 THEN $sec ELSE '' END ELSE '' END END"
            }
        }

    // TO_CHAR with up to nine decimals; RTRIM then removes a point left at the end.
    private fun number(value: String) = "RTRIM(" + sql.toChar + "(" + value + ", 'FM9999999999990.999999999'), '.')"

    // Quotes text as an SQL string literal, doubling each single quote, so it's becomes 'it''s'.
    private fun literal(text: String) = "'" + text.replace("'", "''") + "'"

    // TO_CHAR with FM and the given number of zeros pads the field or its fallback, so month 3
    // with 2 digits gives '03'.
    private fun ofField(fields: Map<String, String>, name: String, fallback: String, digits: Int) =
        "${sql.toChar}(${fields[name] ?: fallback}, 'FM${"0".repeat(digits)}')"

    // A given field falls back to least when NULL; an omitted one is the literal least.
    private fun ofCalendarGiven(fields: Map<String, String>, name: String, least: Int) =
        fields[name]?.let { "COALESCE($it, $least)" } ?: "$least"

    // Reads year-01-0day as a DATE; day must be a single digit, as the 1 and 4 used here are.
    private fun ofCalendarJanuary(y: String, day: Int) = sql.local(sql.toChar + "(" + y + ", 'FM0000') || '-01-0" + day + "'", Temporal.DATE)

    // True when each value equals its truncation, that is, when each is a whole number.
    private fun ofCalendarWhole(vararg values: String) = values.joinToString(" AND ") { "$it = " + sql.trunc + "($it)" }

    // One WHEN requiring test to hold for every text; the parameter sql is the branch result and
    // shadows the property.
    private fun ofKindsWhens(texts: List<String>, test: (String) -> String, sql: String)
        = "WHEN " + texts.joinToString(" AND ", transform = test) + " THEN " + sql

    companion object {
        /**
         * Accepts an optional minus and digits with an optional point, or a point followed by
         * digits, such as '1.', '.5' and '-2'; a plus sign or an exponent is refused.
         */
        private val JAVA_DECIMAL = Regex("-?([0-9]+[.]?[0-9]*|[.][0-9]+)")
        /**
         * The kinds without a date; between converts the other side to one of these.
         */
        private val TIMES = setOf(Temporal.TIME, Temporal.LOCAL_TIME)
        private val READ_ONCE = setOf("year", "quarter", "month", "week", "day", "ordinalDay", "hour", "minute")
        /**
         * The only names field reads for instant kinds; any other name returns null there.
         */
        val INSTANT_FIELDS = setOf("year", "quarter", "month", "week", "weekYear", "day",
            "ordinalDay", "dayOfQuarter", "dayOfWeek", "weekDay", "hour", "minute", "second", "millisecond", "microsecond", "nanosecond")
        /**
         * Fields that place a date by week, ordinal day or quarter instead of by month and day.
         */
        val CALENDAR_FIELDS = setOf("week", "dayOfWeek", "ordinalDay", "quarter", "dayOfQuarter")
        val SELECTORS = setOf("date", "time", "datetime")
        private val DAY = listOf("year", "month", "day")
        private val FRACTION = setOf("millisecond", "microsecond", "nanosecond")

        /** Returns the canonical text of a literal as the given kind, or null when it matches no kind. */
        fun canonical(text: String, kind: Temporal): String? {
            // Normalizes a literal in Kotlin the way the SQL does. The first instant kind whose
            // pattern matches is used for parsing, the offset is split off and normalized like
            // offset(text), and CommonTime.javaParseError turns a rejected local part into a
            // TemporalException. The result is written as the requested kind, which may differ
            // from the parsed one, so a date requested as DATE_TIME gets T00:00:00Z.
            if (kind == Temporal.DURATION)
                return if (Regex(Temporal.DURATION.pattern).matches(text)) canonicalDuration(text) else null
            val from = Temporal.instants.firstOrNull { Regex(it.pattern).matches(text) } ?: return null
            val written = if (from.zoned) Regex("(Z|[+-][0-9]{2}:?[0-9]{2})$").find(text)!!.value else null
            val local = if (written != null) text.removeSuffix(written) else text
            val offset = written
                ?.let { Regex("^[+-]00:?00$").replace(it, "Z") }
                ?.let { Regex("^([+-][0-9]{2})([0-9]{2})$").replace(it, "\$1:\$2") }
            CommonTime.javaParseError(local)?.let { throw CommonTime.TemporalException(it) }
            // Dates are placed at midnight and times on 1970-01-01, so each kind has both a date
            // and a clock to write.
            val clock = when (from) {
                Temporal.DATE -> LocalDate.parse(local).atTime(0, 0)
                Temporal.LOCAL_DATE_TIME, Temporal.DATE_TIME -> LocalDateTime.parse(local)
                else -> LocalTime.parse(local).atDate(LocalDate(1970, 1, 1))
            }
            // Nanoseconds are cut to microseconds, then written as 3 digits when they are whole
            // milliseconds: 120000000 ns gives '.120', 123456789 ns gives '.123456', and 0 gives
            // nothing.
            val micros = clock.nanosecond / 1000
            val fraction = if (micros == 0) ""
                else if (micros % 1000 == 0) "." + (micros / 1000).toString().padStart(3, '0')
                else "." + micros.toString().padStart(6, '0')
            val time = listOf(clock.hour, clock.minute, clock.second).joinToString(":") { it.toString().padStart(2, '0') } + fraction
            // A zoned result with no written offset, such as one from a local literal, gets Z.
            val zone = if (kind.zoned) offset ?: "Z" else ""
            return when (kind) {
                Temporal.DATE -> isoDate(clock.date)
                Temporal.LOCAL_DATE_TIME, Temporal.DATE_TIME -> isoDate(clock.date) + "T" + time + zone
                else -> time + zone
            }
        }

        /**
         * Years above 9999 get a plus sign, and negative years are padded to four digits after the
         * minus: 12345 gives +12345, -5 gives -0005 and 33 gives 0033.
         */
        private fun isoDate(date: LocalDate): String {
            val y = date.year
            val year = if (y > 9999) "+$y"
                else if (y < 0) "-" + (-y).toString().padStart(4, '0')
                else y.toString().padStart(4, '0')
            return year + "-" + date.month.number.toString().padStart(2, '0') + "-" + date.day.toString().padStart(2, '0')
        }

        /**
         * Mirrors text in exact decimals, without rounding to nanoseconds. Months, days and
         * seconds are summed from groups 3 and 5, 7 and 9, and 12, 14 and 16, with the sign from
         * group 1. Fractional months spread at 30.436875 days and fractional days at 86400
         * seconds, so P1.5M gives 1 month, 15 days and 18873 seconds, that is 5 hours, 14 minutes
         * and 33 seconds. A group that is not a plain decimal throws NumberFormatException.
         */
        private fun canonicalDuration(text: String): String {
            val groups = Regex(Temporal.DURATION.pattern).matchEntire(text)!!.groupValues
            fun dec(text: String): BigDecimal =
                if (JAVA_DECIMAL.matches(text)) BigDecimal.parseString(text) else throw NumberFormatException("No decimal: $text")
            fun dec(n: Int) = BigDecimal.fromInt(n)
            // down truncates toward zero, and quotient divides the truncated value as an integer.
            fun down(value: BigDecimal) = value.roundToDigitPositionAfterDecimalPoint(0L, RoundingMode.TOWARDS_ZERO)
            fun quotient(a: BigDecimal, b: BigDecimal) = BigDecimal.fromBigInteger(down(a).toBigInteger().divide(b.toBigInteger()))
            fun part(group: Int) = groups[group].takeIf { it.isNotEmpty() }?.let { dec(it) } ?: BigDecimal.ZERO
            fun unit(value: BigDecimal, letter: String) = if (value.signum() != 0) value.toPlainString() + letter else ""

            val sign = if (groups[1] == "-") BigDecimal.ONE.negate() else BigDecimal.ONE
            val m0 = sign * (part(3) * dec(12) + part(5))
            val d0 = sign * (part(7) * dec(7) + part(9))
            val s0 = sign * (part(12) * dec(3600) + part(14) * dec(60) + part(16))
            val monthDays = dec("30.436875")
            val months = down(m0)
            val daysExact = d0 + (m0 - months) * monthDays
            val days = down(daysExact)
            val seconds = s0 + (daysExact - days) * dec(86400)
            if (months.signum() == 0 && days.signum() == 0 && seconds.signum() == 0) return "PT0S"
            val years = quotient(months, dec(12))
            val hours = quotient(seconds, dec(3600))
            val minutes = quotient(seconds - hours * dec(3600), dec(60))
            val secs = seconds - hours * dec(3600) - minutes * dec(60)
            // The T part is written only when the seconds are nonzero, and each unit only when its
            // value is nonzero.
            val time = if (seconds.signum() != 0) "T" + unit(hours, "H") + unit(minutes, "M") + unit(secs, "S") else ""
            return "P" + unit(years, "Y") + unit(months - years * dec(12), "M") + unit(days, "D") + time
        }
    }
}
