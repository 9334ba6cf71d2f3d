package org.quarevio.cypher.json

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.ionspin.kotlin.bignum.integer.BigInteger
import java.security.MessageDigest
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.Period
import java.time.ZonedDateTime
import org.quarevio.cypher.number.DoubleParse
import org.quarevio.cypher.number.DoubleText
import org.quarevio.cypher.sql.Temporal

/** The nearest double to the literal [text], as `java.lang.Double.parseDouble` reads it. */
public fun parseDouble(text: String): Double =
    DoubleParse.parseOrNull(text) ?: throw NumberFormatException("For input string: \"$text\"")

/** The shortest text that reads back as [value], laid out as the JVM lays out a double. */
public fun jvmDoubleText(value: Double): String = DoubleText.of(value)

/** The shortest text that reads back as this double, laid out as the JVM lays out a double. */
@JvmName("jvmDoubleTextOf")
public fun Double.jvmDoubleText(): String = DoubleText.of(this)

/** The JVM's text for a float. */
public fun jvmFloatText(value: Float): String = value.toString()

/** The SHA-256 digest of [bytes]. */
public fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/**
 * The tree of a value that only the platform knows: a `java.math` number, or a `java.time`
 * temporal as its Cypher text. Null for anything else.
 */
public fun platformTree(value: Any): JsonNode? = when (value) {
    is java.math.BigInteger -> BigIntegerNode(BigInteger.parseString(value.toString()))
    is java.math.BigDecimal ->
        DecimalNode(BigDecimal.parseString(value.toPlainString()), value.toPlainString(), value.toString())
    else -> platformTemporal(value)?.let { TextNode(temporalText(value)) }
}

/** The Cypher temporal kind of a `java.time` value, or null when it is none. */
public fun platformTemporal(value: Any): Temporal? = when (value) {
    is LocalDate -> Temporal.DATE
    is LocalTime -> Temporal.LOCAL_TIME
    is OffsetTime -> Temporal.TIME
    is LocalDateTime -> Temporal.LOCAL_DATE_TIME
    is OffsetDateTime, is ZonedDateTime -> Temporal.DATE_TIME
    is Duration, is Period -> Temporal.DURATION
    else -> null
}

/** A `java.time` value's Cypher text: a zoned date-time is written with its offset. */
private fun temporalText(value: Any): String =
    if (value is ZonedDateTime) value.toOffsetDateTime().toString() else value.toString()
