package org.quarevio.cypher.host

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.host.regex.JavaPatterns
import org.quarevio.cypher.host.time.HostTemporal
import org.quarevio.cypher.json.ArrayNode
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.json.JsonNode
import org.quarevio.cypher.number.DecimalRound
import org.quarevio.cypher.number.DoubleText
import org.quarevio.cypher.sql.RoundingMode
import org.quarevio.cypher.store.SqliteCypherValues
import org.quarevio.cypher.store.SqliteFunctions
import org.quarevio.cypher.text.SearchText
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * An arity of -1 accepts any number of arguments, and the body then checks count itself, as math
 * does.
 */
@QuarevioInternalApi
object HostFunctions {

    // ─── Lexical numeric text ──────────────────────────────────────────────

    val floatText = HostFunction("quarevio_float_text", 1,
        isDeterministic = true) { args, _, result ->
        if (args.isNull(0)) result.nullValue()
        else result.text(DoubleText.of(args.double(0)))
    }

    // ─── Value semantics ───────────────────────────────────────────────────

    /** Cypher `=` over two typed-JSON values; null when undecidable. */
    val equal = HostFunction("quarevio_equal", 2,
        isDeterministic = true) { args, _, result ->
        val a = SqliteCypherValues.read(args.text(0))
        val b = SqliteCypherValues.read(args.text(1))
        // Unreadable or null text on either side gives NULL here; add instead reads it as NULL and
        // lets add decide.
        when (if (a != null && b != null) SqliteCypherValues.compare(a, b) else null) {
            null -> result.nullValue()
            true -> result.int(1)
            false -> result.int(0)
        }
    }

    /** Cypher `+` on two typed-JSON values; null when undecidable. */
    val add = HostFunction("quarevio_add", 2, isDeterministic = true) { args, _, result ->
        val a = SqliteCypherValues.read(args.text(0)) ?: SqliteCypherValues.NULL
        // Reading a missing or unreadable value as NULL leaves the add rules to decide the result,
        // which is NULL when add returns null.
        val b = SqliteCypherValues.read(args.text(1)) ?: SqliteCypherValues.NULL
        val sum = SqliteCypherValues.add(a, b)
        if (sum == null) result.nullValue() else result.text(SqliteCypherValues.write(sum))
    }

    /** Canonical form of a typed-JSON value; passes a non-JSON value through. */
    val canonical = HostFunction("quarevio_canonical", 1,
        isDeterministic = true) { args, _, result ->
        val text = args.text(0)
        val value = SqliteCypherValues.read(text)
        // The text null test must come first, because the pass-through branch needs non-null text
        // to return.
        when {
            text == null -> result.nullValue()
            value == null -> result.text(text)     // not JSON — pass through unchanged
            else -> result.text(SqliteCypherValues.write(SqliteCypherValues.canonical(value)))
        }
    }

    /** Sort key for a list value; any other value passes through unchanged. */
    val sortKey = HostFunction("quarevio_sort_key", 1,
        isDeterministic = true) { args, _, result ->
        val text = args.text(0)
        val value = SqliteCypherValues.read(text)
        when {
            text == null -> result.nullValue()
            // Any value that is not a list is returned as is, including text that does not read as
            // JSON.
            value !is ArrayNode -> result.text(text)
            else -> result.text(SqliteCypherValues.sortKey(value))
        }
    }

    /** Negative, zero, or positive; null unless both values are lists. */
    val listOrder = HostFunction("quarevio_list_order", 2,
        isDeterministic = true) { args, _, result ->
        val a = SqliteCypherValues.read(args.text(0))
        val b = SqliteCypherValues.read(args.text(1))
        val order = if (a is ArrayNode && b is ArrayNode) {
            SqliteCypherValues.order(a, b)
        } else null
        if (order == null) result.nullValue() else result.int(order)
    }

    // ─── Arithmetic ────────────────────────────────────────────────────────

    /** A math function by name over its numbers, as the Postgres compiler's `math` knows them; `log` is the natural log. */
    val math = HostFunction("quarevio_math", -1,
        isDeterministic = true) { args, count, result ->
        val name = args.text(0)
        // The count includes the name, so atan2 needs 3 arguments in all and every other name
        // needs 2.
        val arity = if (name == "atan2") 2 else 1
        if (count != arity + 1) {
            result.error("quarevio_math('$name', …) takes $arity numbers, not ${count - 1}.")
        } else if ((1..arity).any { args.isNull(it) }) {
            result.nullValue()
        } else {
            // For atan2 this first number is y, the first parameter of atan2(y, x).
            val x = args.double(1)
            // Results are not checked for NaN or infinity: log of 0 is -Infinity, sqrt of -1 is
            // NaN and cot of 0 is Infinity, each returned as a double.
            val number = when (name) {
                "log" -> ln(x)
                "log10" -> log10(x)
                "exp" -> exp(x)
                "sqrt" -> sqrt(x)
                "sin" -> sin(x)
                "cos" -> cos(x)
                "tan" -> tan(x)
                "cot" -> 1 / tan(x)
                "asin" -> asin(x)
                "acos" -> acos(x)
                "atan" -> atan(x)
                "atan2" -> atan2(x, args.double(2))
                "degrees" -> Math.toDegrees(x)
                "radians" -> Math.toRadians(x)
                "haversin" -> (1 - cos(x)) / 2
                else -> null
            }
            // A null here means the name matched no function.
            if (number == null) result.error("quarevio_math has no function $name.") else result.double(number)
        }
    }

    /** Exact decimal rounding; the rounding mode arrives by name. Infinities
     *  pass through unchanged. */
    val round = HostFunction("quarevio_round", 3,
        isDeterministic = true) { args, _, result ->
        if (args.isNull(0) || args.isNull(1)) {
            // A null value or place count gives NULL before the mode name is checked, so a bad
            // mode name is then not an error.
            result.nullValue()
        } else {
            val name = args.text(2)
            // The mode name must match an enum constant exactly, case included.
            val mode = RoundingMode.entries.firstOrNull { it.name == name }
            if (mode == null) {
                result.error("quarevio_round: no rounding mode is named $name.")
            } else {
                val places = args.long(1)
                // An integer is read as a long so that it is never first rounded through a double,
                // which cannot hold every integer above 2^53 exactly.
                if (args.type(0) == SqlType.INTEGER) {
                    result.double(DecimalRound.of(args.long(0), places, mode))
                } else {
                    val value = args.double(0)
                    // Infinities skip DecimalRound and are returned unchanged.
                    result.double(if (value.isInfinite()) value else DecimalRound.of(value, places, mode))
                }
            }
        }
    }

    // ─── Text ──────────────────────────────────────────────────────────────

    /** The text lowercased one code point at a time, as the stores' `lower()` does it. */
    val lower = HostFunction("quarevio_lower", 1,
        isDeterministic = true) { args, _, result ->
        val text = args.text(0)
        if (text == null) result.nullValue() else result.text(SearchText.lowercase(text))
    }

    /** The text uppercased one code point at a time, as [lower] lowercases it. */
    val upper = HostFunction("quarevio_upper", 1,
        isDeterministic = true) { args, _, result ->
        val text = args.text(0)
        // Character.toUpperCase maps one code point to one code point, so 'ß' stays 'ß' where
        // String.uppercase would give "SS".
        if (text == null) result.nullValue()
        else result.text(buildString { text.codePoints().forEach { appendCodePoint(Character.toUpperCase(it)) } })
    }

    /** The text with its code points in reverse order. */
    val reverse = HostFunction("quarevio_reverse", 1,
        isDeterministic = true) { args, _, result ->
        val text = args.text(0)
        // Reversing code points rather than chars keeps surrogate pairs in order.
        if (text == null) result.nullValue()
        else result.text(buildString { text.codePoints().toArray().reversed().forEach { appendCodePoint(it) } })
    }

    /** The text split at each separator, empty pieces kept, as a JSON list; an empty separator splits it into its characters. */
    val split = HostFunction("quarevio_split", 2,
        isDeterministic = true) { args, _, result ->
        val text = args.text(0); val separator = args.text(1)
        if (text == null || separator == null) {
            result.nullValue()
        } else {
            // Kotlin's split keeps leading, inner and trailing empty pieces, so "a,,b" split at
            // "," gives ["a", "", "b"].
            val pieces = when {
                // Empty text gives [""] even when the separator is empty, not an empty list.
                text.isEmpty() -> listOf(text)
                // Each code point is one piece, so "ab" gives ["a", "b"] and a surrogate pair
                // stays whole.
                separator.isEmpty() -> text.codePoints().toArray().map { String(Character.toChars(it)) }
                else -> text.split(separator)
            }
            result.text(CypherJson.writeValueAsString(pieces))
        }
    }

    /** A random UUID. */
    val uuid = HostFunction("quarevio_uuid", 0,
        isDeterministic = false) { _, _, result ->
        result.text(java.util.UUID.randomUUID().toString())
    }

    /** Fails the statement with the message and the value's text after it. */
    val fail = HostFunction("quarevio_fail", 2,
        isDeterministic = false) { args, _, result ->
        result.error(args.text(0) + (args.text(1) ?: ""))
    }

    // ─── Regex (`=~`) ──────────────────────────────────────────────────────

    val regexp = HostFunction("regexp", 2, isDeterministic = true) { args, _, result ->
        val pattern = args.text(0); val text = args.text(1)
        // Unlike the other regex functions, this one takes the pattern first and the text second.
        if (pattern == null || text == null) result.nullValue()
        else result.int(if (JavaPatterns.of(pattern).find(text) != null) 1 else 0)
    }

    /** A capture group (0 is the whole match) — `null` if it didn't take part. */
    val regexGroup = HostFunction("quarevio_regex_group", 3,
        isDeterministic = true) { args, _, result ->
        val text = args.text(0); val pattern = args.text(1)
        if (text == null || pattern == null) {
            result.nullValue()
        } else {
            val groups = JavaPatterns.of(pattern).find(text)
            val group = args.int(2)
            // No match, or a group past the last one, gives NULL; a negative group throws only
            // when there is a match.
            val value = if (groups == null || group >= groups.size) null else {
                if (group < 0) throw IndexOutOfBoundsException("No group $group")
                groups[group]
            }
            if (value != null) result.text(value) else result.nullValue()
        }
    }

    /**
     * Replaces every match; the replacement is converted by javaReplacement before replaceAll sees
     * it.
     */
    val regexpReplace = HostFunction("quarevio_regexp_replace", 3,
        isDeterministic = true) { args, _, result ->
        val text = args.text(0); val pattern = args.text(1); val replacement = args.text(2)
        if (text == null || pattern == null || replacement == null) {
            result.nullValue()
        } else {
            result.text(JavaPatterns.of(pattern)
                .replaceAll(text, JavaPatterns.javaReplacement(replacement)))
        }
    }

    /** How many times the pattern matches in the text, each match searched for after the last. */
    val regexpCount = HostFunction("quarevio_regexp_count", 2,
        isDeterministic = true) { args, _, result ->
        val text = args.text(0); val pattern = args.text(1)
        if (text == null || pattern == null) result.nullValue()
        else result.int(JavaPatterns.of(pattern).count(text))
    }

    // ─── Temporals ─────────────────────────────────────────────────────────
    // The temporal family is handled by HostTemporal.

    val temporal = HostFunction("quarevio_temporal", -1,
        isDeterministic = true) { args, count, result ->
        HostTemporal.temporal(args, count, result)
    }

    /** Temporal truncation, delegated to HostTemporal. */
    val trunc = HostFunction("quarevio_trunc", 1,
        isDeterministic = true) { args, _, result ->
        HostTemporal.trunc(args, result)
    }

    /** A temporal as formatted text, delegated to HostTemporal. */
    val toChar = HostFunction("quarevio_to_char", 2,
        isDeterministic = true) { args, _, result ->
        HostTemporal.toChar(args, result)
    }

    // ─── Version gate ──────────────────────────────────────────────────────

    /** Version of the host function set. */
    val hostVersion = HostFunction("quarevio_host_version", 0,
        isDeterministic = true) { _, _, result ->
        result.long(SqliteFunctions.HOST_VERSION.toLong())
    }

    /**
     * A function declared above is part of this set only when it is also listed here.
     */
    val all: List<HostFunction> = listOf(
        floatText, equal, add, canonical, sortKey, listOrder,
        math, round, lower, upper, reverse, split, uuid, fail, regexp, regexGroup, regexpReplace, regexpCount,
        temporal, trunc, toChar,
        hostVersion,
    )
}
