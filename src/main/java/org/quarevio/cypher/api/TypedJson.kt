package org.quarevio.cypher.api

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.ionspin.kotlin.bignum.integer.BigInteger
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.quarevio.cypher.json.ArrayNode
import org.quarevio.cypher.json.BigIntegerNode
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.json.DecimalNode
import org.quarevio.cypher.json.JsonNode
import org.quarevio.cypher.json.ObjectNode
import org.quarevio.cypher.json.TemporalValue
import org.quarevio.cypher.json.jvmDoubleText
import org.quarevio.cypher.json.parseDouble
import org.quarevio.cypher.sql.Temporal

/**
 * View of a [JsonNode] as a property value — typed so a number stays a number,
 * a string stays text — and its inverse.
 */
internal object TypedJson {

    /** The [depth]-th level of a value tree — a list's elements and a map's values are one deeper. */
    fun value(node: JsonNode, depth: Int = 1): Any? = when {
        node.isNull -> null
        // Only lists and maps are refused past 64; a scalar at depth 65 still reads.
        node.isContainerNode && depth > 64 -> throw IllegalArgumentException(VALUE_TOO_DEEP)
        // Tags are matched before the plain-object case and only at their exact key count; an
        // extra key makes the object an ordinary map.
        node is ObjectNode && node.size() == 1 && node.has(FLOAT) -> node[FLOAT]!!.let {
            if (it.isNumber) it.doubleValue()
            else parseDouble(it.textValue() ?: throw IllegalArgumentException("{\"$FLOAT\": …} holds a number or its text."))
        }
        node is ObjectNode && node.size() == 2 && node.has(TEMPORAL) && node.has("text") -> {
            val kind = node[TEMPORAL]!!.textValue()
            val text = node["text"]!!.textValue()
            require(kind != null && text != null) { "{\"$TEMPORAL\": <kind>, \"text\": …} holds text." }
            TemporalValue(temporal(kind), text)
        }
        node is ObjectNode && node.size() == 1 && node.has(DECIMAL) ->
            BigDecimal.parseString(node[DECIMAL]!!.textValue() ?: throw IllegalArgumentException("{\"$DECIMAL\": …} holds a decimal's digits."))
        node is ObjectNode && node.size() == 1 && node.has(BYTES) ->
            @OptIn(ExperimentalEncodingApi::class)
            Base64.decode(node[BYTES]!!.textValue() ?: throw IllegalArgumentException("{\"$BYTES\": …} holds base64 text."))
        // A map whose keys begin "$" cannot ride a bare
        // object: `{"$float": …}` above is the tag, and
        // a query asked for the map `{"$float": 3.5}` if
        // it carried one.
        node is ObjectNode && node.size() == 1 && node.has(MAP) ->
            (node[MAP] as? ObjectNode ?: throw IllegalArgumentException("{\"$MAP\": …} holds a map."))
                .properties().associate { it.key to value(it.value, depth + 2) }
        // A $map wrapper and its inner object count as two levels, matching write, so a tree that
        // write emits reads back under the same 64 limit.
        node is ObjectNode -> node.properties().associate { it.key to value(it.value, depth + 1) }
        node is ArrayNode -> node.map { value(it, depth + 1) }
        node.isTextual -> node.textValue()
        node.isBoolean -> node.booleanValue()
        // This must precede the integral check, or longValue() would cut a big integer down to a
        // Long.
        node is BigIntegerNode -> node.value
        node.isIntegralNumber -> node.longValue()
        node.isNumber -> node.doubleValue()
        else -> null
    }

    /** Walks a value tree and emits its wire spelling, as compactly as the values take. */
    fun write(value: Any?, out: StringBuilder, depth: Int = 1) {
        if (depth > 64 && (value is Map<*, *> || value is Iterable<*> || value is Array<*>))
            throw IllegalArgumentException(VALUE_TOO_DEEP)
        when (value) {
            null -> out.append("null")
            is String -> quote(value, out)
            is Boolean -> out.append(value)
            is Long, is Int, is Short, is Byte -> out.append(value.toString())
            is Double -> out.append("""{"$FLOAT":""").also { quote(value.jvmDoubleText(), out) }.append('}')
            is Float -> write(value.toDouble(), out)
            is BigInteger -> out.append(value.toString())
            is ByteArray -> {
                @OptIn(ExperimentalEncodingApi::class)
                out.append("""{"$BYTES":""").also { quote(Base64.encode(value), out) }.append('}')
            }
            is TemporalValue -> out.append("""{"$TEMPORAL":""").also { quote(value.kind.name, out) }
                .append(""","text":""").also { quote(value.text, out) }.append('}')
            // A map whose keys begin "$" smuggles in
            // every typed form its keys can name:
            is Map<*, *> -> {
                // Any key beginning "$" wraps the whole map, so the reader never mistakes a key
                // such as "$float" for a tag.
                val tagged = value.keys.any { it.toString().startsWith("$") }
                if (tagged) out.append("""{"$MAP":""")
                out.append('{')
                for ((i, entry) in value.entries.withIndex()) {
                    if (i > 0) out.append(',')
                    quote(entry.key.toString(), out)
                    out.append(':')
                    // A tagged map sits inside the $map wrapper, so its values are two levels
                    // deeper, as the reader counts them.
                    write(entry.value, out, if (tagged) depth + 2 else depth + 1)
                }
                out.append('}')
                if (tagged) out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                for ((i, item) in value.withIndex()) {
                    if (i > 0) out.append(',')
                    write(item, out, depth + 1)
                }
                out.append(']')
            }
            is Array<*> -> write(value.asList(), out, depth)
            else -> {
                // Any other value goes through CypherJson's tree;
                // a decimal keeps its digits under a tag.
                val tree = CypherJson.valueToTree(value)
                // A decimal is written as its plain digit text so none of its precision is lost.
                if (tree is DecimalNode) {
                    out.append("""{"$DECIMAL":""").also { quote(tree.plain, out) }.append('}')
                } else out.append(CypherJson.writeValueAsString(tree))
            }
        }
    }

    /**
     * The "\$" escape keeps Kotlin from reading the tag as a string template.
     */
    private const val FLOAT = "\$float"
    private const val TEMPORAL = "\$temporal"
    private const val BYTES = "\$bytes"
    private const val MAP = "\$map"
    private const val DECIMAL = "\$decimal"

    /** Nesting deeper than 64 levels is refused both when reading and when writing. */
    private const val VALUE_TOO_DEEP = "A value nests its lists and maps at most 64 deep."

    private fun temporal(name: String): Temporal = Temporal.entries.firstOrNull { it.name == name }
        ?: throw IllegalArgumentException("No temporal kind $name: ${Temporal.entries.joinToString { it.name }}.")

    /** A character survives only whole — one half of a pair crosses as the code unit it names. */
    private fun quote(text: String, out: StringBuilder) {
        val quoted = CypherJson.writeValueAsString(text)
        // Without surrogates, the quoted text is appended as it is.
        if (quoted.none { it.isSurrogate() }) return out.append(quoted).let { }
        var i = 0
        while (i < quoted.length) {
            val c = quoted[i]
            // Only a high surrogate followed by a low one passes through as a pair; either half
            // alone is escaped instead.
            if (c.isHighSurrogate() && i + 1 < quoted.length && quoted[i + 1].isLowSurrogate())
                out.append(c).append(quoted[++i])
            else if (c.isSurrogate())
                out.append("\\u").append(c.code.toString(16).uppercase())
            else out.append(c)
            i++
        }
    }
}
