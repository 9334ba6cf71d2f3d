package org.quarevio.cypher.store

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.SimilarityFunction

/**
 * Renders the Oracle SQL the Oracle dialect speaks: a store reading the dialect's graph tables
 * builds its predicates, projections, search and sets from these pieces, so every way from the
 * model to that store reaches Oracle through one definition.
 *
 * A name inside a JSON path is quoted only when it is not a plain identifier or when it spells
 * a JSON literal.  [step] applies that rule.
 */
@QuarevioInternalApi
object OracleSql {

    /** [text] rendered as a single-quoted string literal, quotes doubled as SQL requires. */
    fun literal(text: String): String = "'" + text.replace("'", "''") + "'"

    /**
     * Names one step of a JSON path: the bare name when Oracle reads it as a plain identifier,
     * and that name quoted otherwise.  Bare unless something forces the quotes; the forcing
     * cases are a character outside a plain identifier and a JSON literal.
     */
    fun step(key: String): String =
        if (PLAIN_KEY.matches(key) && key !in JSON_WORDS) key
        else "\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /**
     * [key] as a JSON path into Oracle's JSON documents, taken as the single key to read and
     * rendered as a `'$.key'` string literal Oracle accepts as a path expression.  [suffix] is
     * a path fragment appended after the key for navigation.  An empty key is refused.
     */
    fun path(key: String, suffix: String = ""): String {
        // Refused before rendering, so no statement is ever built around a path to an empty key.
        require(key.isNotEmpty()) {
            "A property name is empty: an empty name is no property a statement can read."
        }
        // For example, "name" gives '$.name', "first name" gives '$."first name"', "null" gives
        // '$."null"', and "it's" gives '$."it''s"'. The quote is doubled only by literal, after
        // the step is built.
        return literal("$." + step(key) + suffix)
    }

    /** [keys] as one path, each name a step of it under [path]'s one rule. */
    fun path(keys: List<String>, suffix: String = ""): String =
        path(keys.first(), keys.drop(1).joinToString("") {
            // Each later key passes the same emptiness check as the first. An empty list fails
            // earlier, at keys.first(). For example, ["a", "b c"] gives '$.a."b c"'.
            require(it.isNotEmpty()) {
                "A property name is empty: an empty name is no property a statement can read."
            }
            ".${step(it)}"
        } + suffix)

    /**
     * The property [key] of [alias], read as text — `JSON_VALUE(alias.props, path)`.  The stamp
     * key reads the row's stamp column instead.
     */
    fun property(alias: String, key: String): String =
        if (key == "__quarevio.stamp") "$alias.stamp" else "JSON_VALUE($alias.props, ${path(key)})"

    /** The property [key] of [alias], read as a NUMBER. */
    fun number(alias: String, key: String): String =
        "JSON_VALUE($alias.props, ${path(key)} RETURNING NUMBER)"

    /** True when [alias] carries label [label] — `JSON_EXISTS` over the node's labels array. */
    fun hasLabel(alias: String, label: String): String =
        "JSON_EXISTS($alias.labels, ${literal("$[*]?(@ == ${quoted(label)})")})"

    /**
     * True when a labels value [labels] holds [label] — `INSTR` over the labels array
     * serialized without its outer brackets, framed by commas, searched for the label's own
     * serialization framed the same way.
     */
    fun holdsLabel(labels: String, label: String): String =
        "INSTR(',' || LTRIM(RTRIM(JSON_SERIALIZE($labels), ']'), '[') || ',\"', " +
            "${literal(",${serialized(label)},\"")}) > 0"

    /** [key]'s text of [alias] read only where the node carries [label]. */
    fun labelled(alias: String, label: String, key: String): String =
        "CASE WHEN ${hasLabel(alias, label)} THEN JSON_VALUE($alias.props, ${path(key)}) END"

    /**
     * [key]'s text of [alias] read only where the node carries [label] and holds every one of
     * [keys].
     */
    fun unique(alias: String, label: String, keys: List<String>, key: String): String {
        // The label test comes first, followed by one JSON_EXISTS for each key, all joined by AND.
        // With no keys, only the label test remains.
        val constrained = (listOf(hasLabel(alias, label)) +
            keys.map { "JSON_EXISTS($alias.props, ${path(it)})" }).joinToString(" AND ")
        // The CASE has no ELSE, so a row failing any test reads as NULL.
        return "CASE WHEN $constrained THEN JSON_VALUE($alias.props, ${path(key)}) END"
    }

    /** [alias] carries [label] — the [holdsLabel] test addressed to its own labels column. */
    fun carriesLabel(alias: String, label: String): String = holdsLabel("$alias.labels", label)

    /**
     * [alias]'s property [key] as a VECTOR — `TO_VECTOR` over the JSON value read as its
     * serialized array text.
     */
    fun embedding(alias: String, key: String): String =
        "TO_VECTOR(JSON_QUERY($alias.props, ${path(key)} RETURNING CLOB))"

    /**
     * True when [alias]'s property [key] is a VECTOR of exactly [dimensions] elements —
     * `VECTOR_DIMENSION_COUNT`.
     */
    fun holdsEmbedding(alias: String, key: String, dimensions: Int): String =
        "VECTOR_DIMENSION_COUNT(${embedding(alias, key)}) = $dimensions"

    /** Oracle's distance metric name for [similarity]. */
    fun metric(similarity: SimilarityFunction): String = when (similarity) {
        // Cosine keeps its own name.
        SimilarityFunction.COSINE -> "COSINE"
        // Squared Euclidean distance ranks neighbours in the same order as Euclidean distance.
        SimilarityFunction.EUCLIDEAN -> "EUCLIDEAN_SQUARED"
    }

    /**
     * [alias]'s props document with its labels and stamp set in one shot — `JSON_TRANSFORM
     * ... SET`.  The set clauses touch only the given paths and leave every other property
     * untouched.
     */
    fun transform(alias: String): String {
        // An empty alias leaves the columns unqualified.
        val row = if (alias.isEmpty()) "" else "$alias."
        // The labels path is written bare. The stamp key contains dots, so path quotes it:
        // '$."__quarevio.stamp"'.
        return "JSON_TRANSFORM(${row}props, SET '\$.labels' = ${row}labels, SET ${path("__quarevio.stamp")} = ${row}stamp)"
    }

    /** [text] as a double-quoted JSON string, backslash and double quote escaped. */
    fun quoted(text: String): String = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /**
     * [text] as Oracle writes the string inside a serialized array: backslash and double quote
     * escaped, the common control characters short-escaped, the rest of the controls, DEL and
     * the line and paragraph separators as `\uXXXX` in uppercase hex, and every other character
     * bare.
     */
    fun serialized(text: String): String = buildString {
        // holdsLabel searches the serialized labels text for this output, so the escaping must
        // match Oracle's serialization character for character. Any difference makes a held label
        // read as absent.
        append('"')
        for (c in text) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\u000C' -> append("\\f")
            '\b' -> append("\\b")
            else ->
                if (c.code < 0x20 || c.code == 0x7F || c.code == 0x2028 || c.code == 0x2029) {
                    append("\\u").append(c.code.toString(16).uppercase().padStart(4, '0'))
                } else {
                    append(c)
                }
        }
        append('"')
    }

    /**
     * Words a path step must render quoted even though they are plain identifiers: the JSON
     * literals, which a bare step would not read as a key name.
     */
    private val JSON_WORDS = setOf("true", "false", "null")

    /** The shape Oracle reads as a plain identifier in a JSON path, bare. */
    private val PLAIN_KEY = Regex("[A-Za-z_][A-Za-z0-9_]*")
}
