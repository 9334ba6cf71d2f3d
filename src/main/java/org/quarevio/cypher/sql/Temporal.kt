package org.quarevio.cypher.sql

import org.quarevio.cypher.json.TemporalValue
import org.quarevio.cypher.json.platformTemporal

/** The start of a pattern that opens on a signed four-digit year. */
private const val SIGNED_YEAR = "^-?[0-9]{4}"

/** The sign and year, month, week and day components of a Cypher duration. */
private const val DURATION_DAYS = "^(-?)P((-?[0-9.]+)Y)?((-?[0-9.]+)M)?((-?[0-9.]+)W)?((-?[0-9.]+)D)?"

/** The offset after the time — `Z`, or `+HH:MM` with or without the colon. */
private const val OFFSET = "(Z|[+-][0-9]{2}:?[0-9]{2})$"

/**
 * The temporal types Neo4j knows, together with each one's shape.
 *
 * [function] is the lowercase Cypher function that constructs the type (`date(..)`, `duration(..)`),
 * and [pattern] the regex its string form must match.
 */
enum class Temporal(val pattern: String, val zoned: Boolean = false) {
    /**
     * The year is exactly four digits with an optional minus and no plus, so "2024-01-05" and
     * "-0044-03-15" match but "12024-01-05" does not.
     */
    DATE(SIGNED_YEAR + "-[0-9]{2}-[0-9]{2}$"),
    LOCAL_TIME("^[0-9]{2}:[0-9]{2}(:[0-9]{2}([.][0-9]+)?)?$"),
    /**
     * Seconds and fraction are optional but the offset is required, so "12:30Z" and
     * "12:30:05.5+0100" match and a string never matches both TIME and LOCAL_TIME.
     */
    TIME("^[0-9]{2}:[0-9]{2}(:[0-9]{2}([.][0-9]+)?)?$OFFSET", zoned = true),
    LOCAL_DATE_TIME(SIGNED_YEAR + "-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}(:[0-9]{2}([.][0-9]+)?)?$"),
    DATE_TIME(SIGNED_YEAR + "-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}(:[0-9]{2}([.][0-9]+)?)?$OFFSET", zoned = true),
    /**
     * The time section repeats DURATION_TIME and must stay in step with it; "P1Y2MT3.5S" and
     * "-P2W" both match.
     */
    DURATION("$DURATION_DAYS(T((-?[0-9.]+)H)?((-?[0-9.]+)M)?((-?[0-9.]+)S)?)?$");

    /** The lowercase Cypher function that constructs this type. */
    val function: String get() = name.lowercase().replace("_", "")

    /** Whether this type is a point in time rather than a duration. */
    val instant: Boolean get() = this != DURATION

    /**
     * [pattern] with its year held to four digits from 1000 on, without a sign. Null where the
     * pattern does not open on a year.
     */
    val adPattern: String?
        get() = pattern.takeIf { it.startsWith(SIGNED_YEAR) }?.let { "^[1-9][0-9]{3}${it.removePrefix(SIGNED_YEAR)}" }

    /**
     * The group numbers in DURATION_PARTS count the parentheses in DURATION_DAYS and
     * DURATION_TIME, so adding a group to either shifts them.
     */
    companion object {
        /** Every instant type; a duration is not one. */
        val instants = listOf(DATE_TIME, LOCAL_DATE_TIME, DATE, TIME, LOCAL_TIME)

        /** The T-delimited hour, minute and second components of a Cypher duration. */
        const val DURATION_TIME = "T((-?[0-9.]+)H)?((-?[0-9.]+)M)?((-?[0-9.]+)S)?$"

        /**
         * Where each duration part sits in Cypher's ISO-8601 form: the pattern that extracts its number, and the
         * capture group.
         */
        val DURATION_PARTS = mapOf(
            "years" to (DURATION_DAYS to 3),
            "months" to (DURATION_DAYS to 5),
            "weeks" to (DURATION_DAYS to 7),
            "days" to (DURATION_DAYS to 9),
            "hours" to (DURATION_TIME to 2),
            "minutes" to (DURATION_TIME to 4),
            "seconds" to (DURATION_TIME to 6),
        )

        /** The type built by a Cypher temporal function, or by nothing. */
        fun ofFunction(name: String): Temporal? = when (name) {
            "date" -> DATE
            "datetime" -> DATE_TIME
            "localdatetime" -> LOCAL_DATE_TIME
            "time" -> TIME
            "localtime" -> LOCAL_TIME
            "duration" -> DURATION
            else -> null
        }

        /** The temporal type of a value, or null. */
        fun ofValue(value: Any?): Temporal? = when (value) {
            // Null is ruled out first, so platformTemporal only ever gets a non-null value.
            null -> null
            is TemporalValue -> value.kind
            else -> platformTemporal(value)
        }
    }
}
