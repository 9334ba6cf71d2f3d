package org.quarevio.cypher.store

import kotlin.math.absoluteValue

import kotlinx.datetime.LocalDateTime

import org.quarevio.QuarevioInternalApi

/**
 * The zone-less rendering of a [LocalDateTime]: `YYYY-MM-DDTHH:MM:SS.ffffff`.
 *
 * The year has at least four digits and carries a sign outside `0..9999`; the fraction is
 * truncated to microseconds.
 */
@QuarevioInternalApi
object SqliteTimestamps {

    fun write(clock: LocalDateTime): String {
        // Year 12 gives `0012`, year -5 gives `-0005`, and year 10000 gives `+10000`.
        val digits = clock.year.absoluteValue.toString().padStart(4, '0')
        val year = when {
            clock.year < 0 -> "-$digits"
            clock.year > 9999 -> "+$digits"
            else -> digits
        }
        // The month ordinal is zero-based, hence the +1. Integer division truncates: 123456789 ns
        // becomes `123456`.
        return "$year-${(clock.month.ordinal + 1).two()}-${clock.day.two()}" +
            "T${clock.hour.two()}:${clock.minute.two()}:${clock.second.two()}" +
            ".${(clock.nanosecond / 1000).toString().padStart(6, '0')}"
    }

    private fun Int.two() = toString().padStart(2, '0')
}
