/*
 * Orders integer ranges by their start value alone, ignoring where they end.
 */
package org.quarevio.cypher.host.regex

import kotlin.ranges.IntRange

class RangeStartOrder : Comparator<IntRange> {
    override fun compare(a: IntRange, b: IntRange): Int = compareValues(a.first, b.first)
}
