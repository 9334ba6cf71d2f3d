package org.quarevio.cypher.store

import com.ionspin.kotlin.bignum.integer.BigInteger
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sign
import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.json.ArrayNode
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.json.JsonNode
import org.quarevio.cypher.json.JsonNodeFactory
import org.quarevio.cypher.json.NullNode
import org.quarevio.cypher.json.ObjectNode
import org.quarevio.cypher.text.CommonUnicode

/**
 * Value semantics for the SQLite-backed Cypher engine: reading and writing stored JSON
 * values, equality, three-valued comparison, addition, ordering and order-preserving sort keys.
 * Stateless.
 */
@QuarevioInternalApi
internal object SqliteCypherValues {

    /** The stored NaN value: an object marker `{"$numberDouble":"NaN"}`, since JSON has no NaN literal. */
    val NAN: JsonNode = JsonNodeFactory.instance.objectNode().put("\$numberDouble", "NaN")
    val NULL: JsonNode = NullNode

    /** Reads a value; a blank text or a JSON null is no value (`null`). */
    fun read(text: String?): JsonNode? =
        if (text == null || text.all { it == ' ' || it == '\t' || it == '\n' || it == '\r' }) null
        else CypherJson.readTree(text)?.takeIf { !it.isNull }

    /** Writes a value as JSON text, with its non-finite numbers rewritten by [nonFinite]. */
    fun write(node: JsonNode): String = CypherJson.writeValueAsString(nonFinite(node))

    /** A value is NaN iff it equals [NAN]. */
    fun isNaN(node: JsonNode): Boolean = node == NAN

    /**
     * Rewrites the non-finite numbers JSON cannot represent: NaN becomes [NAN], ±∞ becomes the
     * raw out-of-range decimal `±9e999`. Objects and arrays are rewritten recursively.
     */
    fun nonFinite(node: JsonNode): JsonNode = when {
        node.isFloatingPointNumber && node.doubleValue().isNaN() -> NAN
        node.isFloatingPointNumber && node.doubleValue().isInfinite() ->
            JsonNodeFactory.instance.rawValueNode(if (node.doubleValue() > 0) INFINITY else "-$INFINITY")
        node is ObjectNode -> JsonNodeFactory.instance.objectNode().also { out ->
            node.properties().forEach { (key, v) -> out.set(key, nonFinite(v)) }
        }
        node is ArrayNode -> JsonNodeFactory.instance.arrayNode().also { out ->
            node.forEach { out.add(nonFinite(it)) }
        }
        else -> node
    }

    /**
     * [a] and [b] are the same value: a NaN equals nothing (itself included), numbers compare
     * by exact value across integer and float, lists and maps compare element by element.
     */
    fun equal(a: JsonNode, b: JsonNode): Boolean {
        // NAN is an object node with matching fields, so without this check two NaN markers would
        // be equal through the map branch or the final ==.
        if (isNaN(a) || isNaN(b)) return false
        if (a.isNumber && b.isNumber) return numberOrder(a, b) == 0
        if (a.isArray && b.isArray) return a.size() == b.size() && (0 until a.size()).all { equal(a.get(it)!!, b.get(it)!!) }
        if (a is ObjectNode && b is ObjectNode) return a.size() == b.size() && a.properties()
            .all { entry -> b.has(entry.key) && equal(entry.value, b.get(entry.key)!!) }
        return a == b
    }

    /**
     * Three-valued equality: a null on either side is unknown (`null`), a NaN is `false`;
     * lists and maps of different sizes or keys are `false`, otherwise their element results
     * combine; any other pair is [equal].
     */
    fun compare(a: JsonNode, b: JsonNode): Boolean? {
        /** The conjunction over a pair list: `false` is absorbing, `null` contagious, else `true`. */
        fun all(pairs: List<Pair<JsonNode, JsonNode>>): Boolean? {
            var unknown = false
            for ((x, y) in pairs)
                // A false result is absorbing even after an unknown: [null, 1] against [null, 2]
                // is false, not null.
                when (compare(x, y)) {
                    false -> return false
                    null -> unknown = true
                    true -> {}
                }
            return if (unknown) null else true
        }

        return when {
            // Null is checked before NaN, so null compared with NaN is unknown rather than false.
            a.isNull || b.isNull -> null
            isNaN(a) || isNaN(b) -> false
            a.isArray && b.isArray ->
                if (a.size() != b.size()) false else all((0 until a.size()).map { a.get(it)!! to b.get(it)!! })
            a is ObjectNode && b is ObjectNode -> when {
                a.size() != b.size() -> false
                // With equal sizes, every key of a being present in b means the key sets are
                // equal.
                a.properties().any { !b.has(it.key) } -> false
                else -> all(a.properties().map { it.value to b.get(it.key)!! })
            }
            else -> equal(a, b)
        }
    }

    /** The engine `+`: integer sums stay exact, beyond the `Long` range as a big integer; a float operand gives a float, NaN included; a list concatenates or appends; text or numbers beside text concatenate as text. Otherwise null. */
    fun add(a: JsonNode, b: JsonNode): JsonNode? = when {
        isNumeric(a) && isNumeric(b) ->
            if (a.isIntegralNumber && b.isIntegralNumber) {
                // The sum is taken as a big integer so that Long overflow never wraps.
                // Long.MAX_VALUE + 1 stays exact as 9223372036854775808.
                val sum = a.bigIntegerValue() + b.bigIntegerValue()
                if (sum >= LONG_MIN && sum <= LONG_MAX) JsonNodeFactory.instance.numberNode(sum.longValue()) else JsonNodeFactory.instance.numberNode(sum)
            } else nonFinite(JsonNodeFactory.instance.numberNode(double(a) + double(b)))
        // Two lists concatenate, and a list with any other value appends it: [1] + 2 gives [1, 2].
        a.isArray -> JsonNodeFactory.instance.arrayNode().addAll(a.toList()).also { out -> if (b.isArray) out.addAll(b.toList()) else out.add(b) }
        // A non-list on the left is prepended: 0 + [1] gives [0, 1].
        b.isArray -> JsonNodeFactory.instance.arrayNode().add(a).addAll(b.toList())
        (a.isTextual || isNumeric(a)) && (b.isTextual || isNumeric(b)) -> JsonNodeFactory.instance.textNode(text(a) + text(b))
        else -> null
    }

    /** Objects with their keys sorted, recursively, so equal maps serialize to equal text. */
    fun canonical(node: JsonNode): JsonNode = when (node) {
        is ObjectNode -> JsonNodeFactory.instance.objectNode().also { out ->
            node.properties().sortedBy { it.key }.forEach { out.set(it.key, canonical(it.value)) }
        }
        is ArrayNode -> JsonNodeFactory.instance.arrayNode().also { out -> node.forEach { out.add(canonical(it)) } }
        else -> node
    }

    /**
     * The engine `<`/`>` order: null or a NaN on either side is unknown (null); two lists compare
     * element-wise; two maps are 0 only when [compare] is `true`; numbers, texts and booleans
     * order among their own type; anything else is unknown.
     */
    fun order(a: JsonNode, b: JsonNode): Int? = when {
        // NaN is tested before the map branch, because NAN is itself an object node.
        a.isNull || b.isNull || isNaN(a) || isNaN(b) -> null
        a.isArray && b.isArray -> listOrder(a, b)
        // Maps have no order; they are only equal or unknown.
        a.isObject && b.isObject -> if (compare(a, b) == true) 0 else null
        a.isNumber && b.isNumber -> numberOrder(a, b)
        a.isTextual && b.isTextual -> codePointOrder(a.textValue()!!, b.textValue()!!)
        a.isBoolean && b.isBoolean -> a.booleanValue().compareTo(b.booleanValue()).sign
        else -> null
    }

    /**
     * An order-preserving text key for a list: each element is a type rank followed by its
     * encoded payload (a number its total-order hex, a text or map its escaped text), and the
     * list is closed by [END]. The whole list accumulates into one buffer.
     */
    fun sortKey(node: ArrayNode): String {
        val out = StringBuilder()
        list(node, out)
        return out.toString()
    }

    // Numbers and the NaN marker taken as one numeric kind.
    private fun isNumeric(node: JsonNode): Boolean = node.isNumber || isNaN(node)
    private fun double(n: JsonNode): Double = if (isNaN(n)) Double.NaN else n.doubleValue()
    private fun text(n: JsonNode): String = if (isNaN(n)) "NaN" else n.asText()

    /** Element-wise order, a longer list greater; an unknown or unequal element decides the whole. */
    private fun listOrder(a: JsonNode, b: JsonNode): Int? {
        for (i in 0 until minOf(a.size(), b.size())) {
            val one = order(a.get(i)!!, b.get(i)!!)
            // The first unknown or unequal element decides the result: [1, null] against [2, null]
            // gives -1.
            if (one == null || one != 0) return one
        }
        // When every shared element is equal, the longer list is greater: [1] against [1, 2] gives
        // -1.
        return a.size().compareTo(b.size()).sign
    }

    // Exact order across integer and float: a float is compared through its whole part as an exact integer, so large integers are not rounded to a double.
    private fun numberOrder(a: JsonNode, b: JsonNode): Int = when {
        a.isIntegralNumber && b.isIntegralNumber ->
            a.bigIntegerValue().compareTo(b.bigIntegerValue()).sign
        // The arguments are swapped here, so the sign is negated.
        a.isIntegralNumber -> -wholeBesideFloat(b.doubleValue(), a.bigIntegerValue())
        b.isIntegralNumber -> wholeBesideFloat(a.doubleValue(), b.bigIntegerValue())
        else -> doubleOrder(a.doubleValue(), b.doubleValue())
    }
    private fun doubleOrder(x: Double, y: Double): Int = if (x < y) -1 else if (x > y) 1 else 0
    private fun wholeBesideFloat(x: Double, n: BigInteger): Int {
        // This also catches NaN, since no comparison with NaN is true.
        if (!(abs(x) <= Double.MAX_VALUE)) return doubleOrder(x, 0.0)  // a non-finite float orders by its sign alone
        val whole = floor(x)
        val byWhole = exactWhole(whole).compareTo(n).sign
        // For x = -2.5 against n = -3, the whole part is -3 and equal to n, and the fractional
        // part makes x greater, giving 1.
        return if (byWhole != 0) byWhole else if (x == whole) 0 else 1   // greater only with a fractional part above its whole number
    }
    private fun exactWhole(x: Double): BigInteger {
        if (x == 0.0) return BigInteger.ZERO
        val bits = x.toRawBits()
        val exponent = ((bits ushr 52) and 0x7FF).toInt()
        val significand = (bits and 0xFFFFFFFFFFFFFL) or (if (exponent == 0) 0L else 1L shl 52)
        // For x = 3.0, the exponent is 1024 and the significand is 3·2^51, so the shift is -51 and
        // the result is 3.
        val shift = exponent - 1075   // 1075 = 1023 (exponent bias) + 52 (significand fraction bits)
        val magnitude = if (shift >= 0) BigInteger.fromLong(significand).shl(shift)
                        else BigInteger.fromLong(significand shr -shift)   // an integral double's shifted-out bits are zero
        return if (x < 0) magnitude.negate() else magnitude
    }

    // Text order by Unicode code point rather than by UTF-16 unit.
    private fun codePointOrder(a: String, b: String): Int {
        val x = CommonUnicode.codePoints(a)
        val y = CommonUnicode.codePoints(b)
        for (i in 0 until minOf(x.size, y.size))
            if (x[i] != y[i]) return x[i].compareTo(y[i]).sign
        return x.size.compareTo(y.size).sign       // a shorter prefix sorts first
    }

    // An ArrayNode is a JsonNode: the recursion takes either and iterates it directly.
    private fun list(node: JsonNode, out: StringBuilder) {
        for (element in node)
            item(element, out)
        // END sorts below every rank digit '1' to '6', so a list that is a prefix of another sorts
        // first.
        out.append(END)
    }

    // Type ranks: '1' map, '2' list, '3' text, '4' boolean, '5' number (NaN included), '6' anything else.
    // NaN before isObject: [NAN] is itself an object node.
    private fun item(node: JsonNode, out: StringBuilder) {
        when {
            // Double.NaN has a positive bit pattern above +∞, so NaN keys after every number.
            isNaN(node) -> out.append('5').append(numberKey(Double.NaN))
            // Canonical key order makes maps that differ only in insertion order produce the same
            // key.
            node.isObject -> out.append('1').also { textKey(write(canonical(node)), it) }
            node.isArray -> out.append('2').also { list(node, it) }
            node.isTextual -> out.append('3').also { textKey(node.textValue()!!, it) }
            node.isBoolean -> out.append('4').append(if (node.booleanValue()) '1' else '0')
            node.isNumber -> out.append('5').append(numberKey(node.doubleValue()))
            else -> out.append('6')
        }
    }

    // Text closed by \u0001; a \u0001 or \u0002 inside it is escaped as a \u0002 pair.
    private fun textKey(text: String, out: StringBuilder) {
        for (ch in text)
            when (ch) {
                '\u0001' -> out.append("\u0002\u0002")
                '\u0002' -> out.append("\u0002\u0003")
                else -> out.append(ch)
            }
        // The terminator sorts below every other escaped character, so "ab" orders before "abc".
        out.append('\u0001')
    }

    // The IEEE total-order key: the sign bit set for non-negatives and the whole word inverted for negatives, so unsigned order is numeric order. Zero is normalized so -0.0 and 0.0 share a key. Fixed 16-digit hex, so length never enters the order.
    private fun numberKey(value: Double): String {
        // -0.0 == 0.0 is true, so both encode the bits of +0.0.
        val bits = (if (value == 0.0) 0.0 else value).toBits()
        // For example, 0.0 keys to 8000000000000000, 1.0 to BFF0000000000000, and -1.0 to
        // 400FFFFFFFFFFFFF.
        return (if (bits < 0) bits.inv() else bits or Long.MIN_VALUE)
            .toULong().toString(16).uppercase().padStart(16, '0')
    }

    /** The out-of-range decimal that spells ±∞ in stored JSON. */
    const val INFINITY = "9e999"

    private const val END = '0'                           // closes a list key
    /**
     * The inclusive Long bounds decide whether an integer sum fits a Long node.
     */
    private val LONG_MIN = BigInteger.fromLong(Long.MIN_VALUE)
    private val LONG_MAX = BigInteger.fromLong(Long.MAX_VALUE)
}
