package org.quarevio.cypher.number

import java.math.BigDecimal
import org.quarevio.cypher.sql.RoundingMode

/**
 * Rounds a number to a count of decimal places exactly, as Cypher's `round(value, places, mode)`
 * does: a double enters as its shortest decimal text, so `round(2.675, 2, 'HALF_UP')` is 2.68.
 */
object DecimalRound {
    /** [value] rounded to [places] decimal places by [mode]; `UNNECESSARY` throws where rounding is needed. */
    fun of(value: Long, places: Long, mode: RoundingMode): Double = rounded(BigDecimal.valueOf(value), places, mode)

    /** [value] rounded to [places] decimal places by [mode]; `UNNECESSARY` throws where rounding is needed. */
    fun of(value: Double, places: Long, mode: RoundingMode): Double = rounded(BigDecimal(DoubleText.of(value)), places, mode)

    private fun rounded(value: BigDecimal, places: Long, mode: RoundingMode): Double =
        value.setScale(Math.toIntExact(places), java.math.RoundingMode.valueOf(mode.name)).toDouble()
}
