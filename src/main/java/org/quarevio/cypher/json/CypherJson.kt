package org.quarevio.cypher.json

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.ionspin.kotlin.bignum.integer.BigInteger
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The quarevio-cypher JSON layer: converts values to a [JsonNode] tree, writes a tree as JSON text and
 * parses JSON text into a tree. Parsing is backed by `kotlinx-serialization-json`
 * (see [valueToTree], [writeValueAsString], [readTree]).
 */
public object CypherJson {
    /**
     * The JSON number grammar: no hex, no underscores, no lone dot, no leading zero, no trailing
     * garbage. A numeric primitive is classified by this shape.
     */
    private val JSON_NUMBER = Regex("""-?(0|[1-9][0-9]*)([.][0-9]+)?([eE][+-]?[0-9]+)?""")

    /**
     * Convert [value] to a [JsonNode]. A [JsonNode] passes through untouched: it IS the tree. A
     * registered [CypherEncoder] is asked first about every other value; only values no hook claims
     * reach the built-in cases. A value none of them handles, and the platform cannot convert, fails
     * loudly. Never inserts spaces.
     */
    @OptIn(ExperimentalEncodingApi::class)
    public fun valueToTree(value: Any?, encoder: CypherEncoder? = null): JsonNode = when (value) {
        is JsonNode -> value
        else -> {
            // A host hook gets the say first.
            if (encoder != null) encoder.tree(value)?.let { return@valueToTree it }
            // Only reached when no hook claimed the value. The first matching case wins, and
            // unmatched values fall through to the platform.
            when (value) {
        null -> NullNode
        is String -> TextNode(value)
        is Boolean -> BooleanNode(value)
        is Int -> LongNode(value.toLong())
        is Long -> LongNode(value)
        is Short -> LongNode(value.toLong())
        is Byte -> LongNode(value.toLong())
        is Double -> DoubleNode(value)
        is Float -> FloatNode(value)
        is BigInteger -> BigIntegerNode(value)
        is BigDecimal -> DecimalNode(value, value.toPlainString(), value.toString())
        is Char -> TextNode(value.toString())
        // A temporal value is written as its ready-made text.
        is TemporalValue -> TextNode(value.text)
        // Map keys become strings; entries and elements are converted with the same encoder.
        is Map<*, *> -> ObjectNode().also { node -> value.forEach { (k, v) -> node.set(k.toString(), valueToTree(v, encoder)) } }
        is Iterable<*> -> ArrayNode().also { arr -> value.forEach { arr.add(valueToTree(it, encoder)) } }
        is Array<*> -> ArrayNode().also { arr -> value.forEach { arr.add(valueToTree(it, encoder)) } }
        is IntArray -> ArrayNode().also { arr -> value.forEach { arr.add(LongNode(it.toLong())) } }
        is LongArray -> ArrayNode().also { arr -> value.forEach { arr.add(LongNode(it)) } }
        is DoubleArray -> ArrayNode().also { arr -> value.forEach { arr.add(DoubleNode(it)) } }
        is FloatArray -> ArrayNode().also { arr -> value.forEach { arr.add(FloatNode(it)) } }
        is BooleanArray -> ArrayNode().also { arr -> value.forEach { arr.add(BooleanNode(it)) } }
        // Bytes travel as a base64 string.
        is ByteArray -> TextNode(Base64.encode(value))
        is Enum<*> -> TextNode(value.name)
        // Anything else is left to the platform; when it cannot convert the value either, this fails
        // loudly rather than quietly dropping data.
        else -> platformTree(value)
            ?: throw IllegalArgumentException(
                "no JSON for a ${value::class.simpleName}",
            )
            }
        }
    }

    /**
     * Serializes [value] to a JSON string. Insignificant white space is eliminated.
     *
     * [plainDecimals] writes a decimal as plain notation (`0.017`) instead of the default scientific
     * (`1.7E-2`). Other writes are unaffected. See DecimalNode for why two forms exist.
     */
    public fun writeValueAsString(
        value: Any?,
        plainDecimals: Boolean = false,
        encoder: CypherEncoder? = null,
    ): String {
        // A host hook may write its own text directly (skipping the tree). Skipped for plain decimals,
        // which the hook's text cannot honour, so those always take the tree path below.
        if (!plainDecimals && value !is JsonNode && encoder != null) {
            // The hook's text is returned verbatim and is not checked as JSON.
            encoder.text(value)?.let { return@writeValueAsString it }
        }
        val sb = StringBuilder()
        // Any nested value gets the same encoder through valueToTree.
        write(valueToTree(value, encoder), sb, plainDecimals)
        return sb.toString()
    }

    /** Parses [text] into a tree, refusing rather than reinterpreting what is not plain JSON. */
    public fun readTree(text: String): JsonNode {
        // Depth is checked before kotlinx parses, so an over-deep document is refused before its
        // recursive descent runs.
        nesting(text)
        return fromElement(Json.parseToJsonElement(text))
    }

    /**
     * Refuses a document nested more than 64 deep, reading the brackets raw before kotlinx parses it
     * with its recursive descent.
     */
    private fun nesting(text: String) {
        // Only brackets outside string literals count. For example, "[{\"a\":\"[\"}]" peaks at
        // depth 2. A 65th open bracket fails.
        var depth = 0
        var inString = false
        var i = 0
        while (i < text.length) {
            val c = text[i++]
            when {
                inString -> when (c) {
                    '\\' -> i++
                    '"' -> inString = false
                }
                c == '"' -> inString = true
                c == '[' || c == '{' ->
                    require(++depth <= 64) { "A request nests its arrays and objects at most 64 deep." }
                // Closing brackets are not checked for balance here; a malformed document is left
                // for the parser to reject.
                c == ']' || c == '}' -> depth--
            }
        }
    }

    /** Copies a parsed kotlinx element into this layer's tree. */
    private fun fromElement(element: JsonElement): JsonNode = when (element) {
        // Matched before JsonPrimitive, because kotlinx's JsonNull is itself a primitive.
        JsonNull -> NullNode
        is JsonObject -> ObjectNode().also { node ->
            element.forEach { (name, value) -> node.set(name, fromElement(value)) }
        }
        is JsonArray -> ArrayNode().also { node -> element.forEach { node.add(fromElement(it)) } }
        is JsonPrimitive -> when {
            // Tested first, so the quoted string "true" stays text and does not become a boolean.
            element.isString -> TextNode(element.content)
            element.content == "true" -> BooleanNode(true)
            element.content == "false" -> BooleanNode(false)
            // A number with a fraction or exponent becomes a Double; an integer a Long, or a
            // BigInteger past a Long's range.
            JSON_NUMBER.matches(element.content) -> when {
                // Any fraction or exponent makes a Double, even when the value is whole. For
                // example, "1e2" becomes 100.0, not a Long.
                element.content.any { it == '.' || it == 'e' || it == 'E' } ->
                    DoubleNode(parseDouble(element.content))
                else -> element.content.toLongOrNull()?.let(::LongNode)
                    ?: BigIntegerNode(BigInteger.parseString(element.content))
            }
            else -> throw IllegalArgumentException("${element.content} is no JSON value.")
        }
    }

    /**
     * Renders [node], accumulating into [out]: one growing buffer for the whole response rather
     * than a fresh string per value.
     */
    private fun write(node: JsonNode, out: StringBuilder, plain: Boolean) {
        when (node) {
            is NullNode -> out.append("null")
            is TextNode -> quote(node.value, out)
            // A Double or Float that is not finite is no JSON number, so it is written as a string.
            is DoubleNode -> out.append(
                if (abs(node.value) <= Double.MAX_VALUE) jvmDoubleText(node.value)
                else "\"${jvmDoubleText(node.value)}\"",
            )
            // A float uses its own text rather than widening to a double.
            is FloatNode -> out.append(
                if (abs(node.value) <= Float.MAX_VALUE) jvmFloatText(node.value)
                else "\"${jvmFloatText(node.value)}\"",
            )
            is DecimalNode -> out.append(if (plain) node.plain else node.scientific)
            // Already-serialized JSON text is written as is.
            is RawNode -> out.append(node.raw)
            is ArrayNode -> {
                out.append('[')
                // A comma goes before every element except the first, so an empty array is written
                // as [].
                node.forEachIndexed { i, item -> if (i > 0) out.append(','); write(item, out, plain) }
                out.append(']')
            }
            is ObjectNode -> {
                out.append('{')
                // Properties are written in the order properties() yields them.
                node.properties().forEachIndexed { i, (name, value) ->
                    if (i > 0) out.append(',')
                    quote(name, out)
                    out.append(':')
                    write(value, out, plain)
                }
                out.append('}')
            }
            else -> out.append(node.asText())   // Long/BigInteger/Boolean render as their unquoted text.
        }
    }

    private fun quote(text: String, out: StringBuilder) {
        out.append('"')
        for (c in text) when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\b' -> out.append("\\b"); '\u000C' -> out.append("\\f")
            '\n' -> out.append("\\n"); '\r' -> out.append("\\r"); '\t' -> out.append("\\t")
            else -> if (c < ' ') out.append("\\u${c.code.toString(16).uppercase().padStart(4, '0')}") else out.append(c)
        }
        out.append('"')
    }
}
