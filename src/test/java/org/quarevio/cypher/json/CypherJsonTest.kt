/*
 * Checks that CypherJson reads numbers into long, big-integer or double nodes by their size and
 * form, and writes a tree back to the exact text it came from. Non-finite doubles must be spelled
 * as strings, decimals must come out in either notation, and input that is not plain JSON must be
 * refused.
 */
package org.quarevio.cypher.json

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.ionspin.kotlin.bignum.integer.BigInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CypherJsonTest {
    @Test
    fun `numbers read back as longs, big integers and doubles, and are written as they were read`() {
        // Long.MIN_VALUE still fits a LongNode, while the 30-digit value does not and becomes a
        // BigIntegerNode.
        val text = """{"big":123456789012345678901234567890,"long":-9223372036854775808,"double":1.5E-7,"list":[1,"a",null,true]}"""
        val tree = CypherJson.readTree(text)
        assertTrue(tree["big"] is BigIntegerNode)
        assertEquals(BigInteger.parseString("123456789012345678901234567890"), tree["big"]!!.bigIntegerValue())
        assertEquals(Long.MIN_VALUE, (tree["long"] as LongNode).value)
        assertEquals(1.5E-7, (tree["double"] as DoubleNode).value)
        assertEquals(text, CypherJson.writeValueAsString(tree))
        assertEquals(tree, CypherJson.readTree(CypherJson.writeValueAsString(tree)))
    }

    @Test
    fun `non-finite doubles are written as strings and decimals in either notation`() {
        assertEquals(
            """["NaN","-Infinity",0.1,"Infinity"]""",
            CypherJson.writeValueAsString(listOf(Double.NaN, Double.NEGATIVE_INFINITY, 0.1, Float.POSITIVE_INFINITY)),
        )
        val decimal = BigDecimal.parseString("0.017")
        assertEquals("""{"d":1.7E-2}""", CypherJson.writeValueAsString(mapOf("d" to decimal)))
        assertEquals("""{"d":0.017}""", CypherJson.writeValueAsString(mapOf("d" to decimal), plainDecimals = true))
    }

    @Test
    fun `what is not plain JSON is refused`() {
        // Nesting 65 arrays deep is refused, as is an object with no JSON form. Single quotes and
        // a leading zero may fail with any exception.
        assertThrows<IllegalArgumentException> { CypherJson.readTree("[".repeat(65) + "]".repeat(65)) }
        assertThrows<IllegalArgumentException> { CypherJson.valueToTree(Any()) }
        assertThrows<Exception> { CypherJson.readTree("{'a': 01}") }
    }
}
