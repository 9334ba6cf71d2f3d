package org.quarevio.cypher.json

import com.ionspin.kotlin.bignum.decimal.BigDecimal

/**
 * An exact decimal, with its two written forms: [plain] notation (`0.017`) and [scientific]
 * notation (`1.7E-2`). The writer picks one; both stand for [value].
 */
public class DecimalNode(
    public val value: BigDecimal,
    public val plain: String,
    public val scientific: String = plain,
) : JsonNode() {
    override val isNumber: Boolean get() = true

    override val isFloatingPointNumber: Boolean get() = true

    override fun longValue(): Long = value.longValue(false)

    override fun doubleValue(): Double = parseDouble(plain)

    override fun asText(): String = scientific

    override fun equals(other: Any?): Boolean = other is DecimalNode && other.value == value

    override fun hashCode(): Int = value.hashCode()
}
