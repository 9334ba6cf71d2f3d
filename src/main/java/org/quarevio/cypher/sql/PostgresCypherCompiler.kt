/*
 * Translates the SQL hooks of SqlCypherCompiler into PostgreSQL text, with Cypher values carried
 * as `jsonb`, and as `json` where a document is built or its text order must hold. Most hooks test
 * `jsonb_typeof` in a CASE and give SQL NULL for values of the wrong kind, and many wrap repeated
 * operands in `shared`. When `nonFinite` is set, NaN and the infinities travel as numbers beyond
 * the double range. Parameters are rewritten into these by `wholeFloats` on the Kotlin side, while
 * `scalar`, `number`, `asText`, `jsonEquals`, `ordered` and `listOrder` turn them back or step
 * around them in SQL. Procedure programs become a temporary PL/pgSQL function named by the digest
 * of its body, followed by the SELECT that calls it.
 */
package org.quarevio.cypher.sql

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.CompilerException
import org.quarevio.cypher.json.ArrayNode
import org.quarevio.cypher.json.CypherEncoder
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.json.DecimalNode
import org.quarevio.cypher.json.JsonNode
import org.quarevio.cypher.json.ObjectNode
import org.quarevio.cypher.json.jvmDoubleText
import org.quarevio.cypher.json.sha256
import org.quarevio.cypher.store.PostgresSql
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.cypher.text.JavaText
import kotlin.math.abs
import kotlin.math.round

/**
 * Writes the SQL hooks of [SqlCypherCompiler] as PostgreSQL, holding values as `jsonb`.
 *
 * NaN and the infinities have no `jsonb` number, so they are held as numbers beyond the `double`
 * range: NaN as `2e309 + 0.5`, infinity as `1e309 + 0.5` and negative infinity as its negation.
 */
class PostgresCypherCompiler(graph: String, encoder: CypherEncoder?) :
    SqlCypherCompiler(graph, encoder) {

    /**
     * Compiles with no custom encoder; the null reaches the CypherJson calls in `written` through
     * `encoder`.
     */
    constructor(graph: String) : this(graph, null)

    override fun refusal(graph: String): String? = PostgresDdl.refusal(graph)

    /**
     * The cast types the empty array as bigint[], so the `||` concatenations in `walk` stay bigint
     * arrays; `walk` seeds both its node and edge paths with it.
     */
    override val noIds: String = "CAST(ARRAY[] AS bigint[])"

    /**
     * An empty OVER clause numbers rows in whatever order they arrive.
     */
    override val rowNumber: String = "ROW_NUMBER() OVER ()"

    override val temporalSql: PostgresTemporalSql = PostgresTemporalSql(sharedList)

    /**
     * The value goes through `written`, is quoted as a SQL literal and is cast, so literals carry
     * whole floats and non-finite doubles in the same rewritten form as parameters.
     */
    override fun literalJson(value: Any?) = "CAST(${literal(written(value))} AS jsonb)"

    /**
     * `text` is not used: the marker is bound to the text from `parameterText`, and the cast reads
     * it as jsonb.
     */
    override fun parameterJson(marker: String, text: String?) = "CAST($marker AS jsonb)"

    /**
     * Parameters are serialized exactly as `literalJson` serializes literals, so the two forms
     * compare alike.
     */
    override fun parameterText(value: Any?) = written(value)

    /**
     * Builds the JSON tree, rewrites its floats in place, then writes the tree as text.
     */
    private fun written(value: Any?): String {
        val tree: JsonNode = CypherJson.valueToTree(value, encoder)
        return CypherJson.writeValueAsString(wholeFloats(tree), true, encoder)
    }

    /** Whole floats become decimals written with a `.0`, non-finite ones their stand-ins, everywhere in [node]. */
    private fun wholeFloats(node: JsonNode): JsonNode = when {
        // NaN fails the `<=` test, since every comparison with NaN is false, so it takes the
        // non-finite branch along with the infinities. A finite whole double such as 1.0E10 is
        // rewritten by `wholePlain` to 10000000000.0, so its text is never scientific; a
        // fractional double such as 2.5 keeps its node.
        node.isDouble || node.isFloat -> if (abs(node.doubleValue()) <= Double.MAX_VALUE) {
            node.doubleValue().takeIf { it == round(it) }?.let { wholePlain(jvmDoubleText(it)) }
                ?.let { DecimalNode(BigDecimal.parseString(it), it) } ?: node
        } else {
            DecimalNode(standIn(node.doubleValue()), standInText(node.doubleValue()))
        }
        // The entries are copied with `toList` before `set` replaces them, so the walk runs over a
        // snapshot; the object is changed in place and returned.
        node is ObjectNode -> node.apply { properties().toList().forEach { (k, v) -> set(k, wholeFloats(v)) } }
        // Array items are replaced in place by index, so nested floats at any depth are rewritten.
        node is ArrayNode -> node.apply { (0 until size()).forEach { set(it, wholeFloats(get(it))) } }
        else -> node
    }

    override fun parameterCount(marker: String) = "CAST($marker AS bigint)"

    /**
     * A value flagged `ordered` is cast to jsonb so that comparisons use jsonb ordering; any other
     * value is passed through unchanged.
     */
    override fun comparable(value: Value.Json): String =
        if (value.ordered) "CAST(${value.sql} AS jsonb)" else value.sql

    /**
     * `json`, unlike `jsonb`, keeps the document's text as written, including key order.
     */
    override fun orderedJson(json: String) = "CAST($json AS json)"

    /**
     * The `pg_typeof` test limits the rewrite to numeric and double values, so a text value
     * spelled 'Infinity' stays a string. The inner ELSE covers the one remaining spelling,
     * '-Infinity'.
     */
    override fun scalar(sql: String) = if (!nonFinite) "to_jsonb($sql)" else shared(sql) { (numeric) ->
        // `to_jsonb` writes a numeric or double NaN or infinity as a string; each becomes its stand-in.
        "CASE WHEN pg_typeof($numeric) IN ('numeric'::regtype, 'double precision'::regtype) AND jsonb_typeof(to_jsonb($numeric)) = 'string' THEN CASE to_jsonb($numeric) #>> '{}' " +
            "WHEN 'NaN' THEN $NOT_A_NUMBER_JSON WHEN 'Infinity' THEN $INFINITY_JSON ELSE $NEGATIVE_INFINITY_JSON END ELSE to_jsonb($numeric) END"
    }

    override fun typeOf(json: String) = "jsonb_typeof($json)"

    /**
     * A SQL NULL has no `jsonb_typeof`, and COALESCE treats it as 'null', so both SQL NULL and
     * JSON null count as null.
     */
    override fun isJsonNull(json: String) = "COALESCE(jsonb_typeof($json), 'null') = 'null'"

    /**
     * JSON null becomes SQL NULL; a SQL NULL stays NULL.
     */
    override fun nullIfJsonNull(json: String) = "NULLIF($json, 'null'::jsonb)"

    /**
     * Anything that is not a JSON number gives NULL. With `nonFinite`, the equality test for NaN
     * must come first, because NaN's encoding, 2e309 + 0.5, also passes `>= 1e309`: 1e309 + 0.5
     * reads as Infinity, 2e309 + 0.5 as NaN, and -1e309 - 0.5 as -Infinity.
     */
    override fun number(json: String): String = shared(json) { (value) ->
        val numeric = "CAST($value #>> '{}' AS numeric)"

        if (!nonFinite) {
            "CASE WHEN jsonb_typeof($value) = 'number' THEN $numeric END"
        } else {
            "CASE WHEN jsonb_typeof($value) = 'number' THEN CASE WHEN $value = $NOT_A_NUMBER_JSON THEN 'NaN'::numeric " +
                "WHEN $value >= '$INFINITE'::jsonb THEN 'Infinity'::numeric " +
                "WHEN $value <= '-$INFINITE'::jsonb THEN '-Infinity'::numeric ELSE $numeric END END"
        }
    }

    private fun isNaN(json: String) = "($json = $NOT_A_NUMBER_JSON)"

    /** Whether NaN is anywhere inside [json]. */
    private fun holdsNaN(json: String) =
        "jsonb_path_exists($json, '\$.** ? (@ == \$n)', jsonb_build_object('n', $NOT_A_NUMBER_JSON))"

    /**
     * Gives null when non-finite values are off, so `distinctItems` and `firstOfEach` add no NaN
     * grouping term.
     */
    override fun bareNaN(json: String) = if (nonFinite) isNaN(json) else null

    /** NaN equals nothing, not even itself, so values holding one are unequal. */
    override fun jsonEquals(x: String, y: String) = if (!nonFinite) super.jsonEquals(x, y) else shared(x, y) { (a, b) ->
        "($a = $b AND NOT ${holdsNaN(a)})"
    }

    /**
     * Only a given value holding a non-finite number falls back to `jsonEquals`, which checks for
     * NaN at any depth.
     */
    override fun givenEquals(x: String, y: String, given: Any): String = if (!nonFinite || !holdsNonFinite(given)) {
        super.givenEquals(x, y, given)
    } else {
        jsonEquals(x, y)
    }

    /**
     * The test reads the number's stored text, and jsonb keeps a numeric's scale, so 3 is integral
     * while 3.0 is not, even though both have the same value.
     */
    override fun integral(json: String) = shared(json) { (value) ->
        "(jsonb_typeof($value) = 'number' AND ($value #>> '{}') ~ '^-?[0-9]+\$')"
    }

    override fun text(json: String): String = shared(json) { (value) ->
        "CASE WHEN jsonb_typeof($value) = 'string' THEN $value #>> '{}' END"
    }

    /**
     * A jsonb boolean casts directly to boolean; any other kind gives NULL.
     */
    override fun boolOf(json: String): String = shared(json) { (value) ->
        "CASE WHEN jsonb_typeof($value) = 'boolean' THEN CAST($value AS boolean) END"
    }

    /**
     * `trim_scale` drops trailing zeros and adding 0.0 restores exactly one decimal place, so 5
     * becomes 5.0 and 2.500 becomes 2.5. The decimal point is what `integral` uses to tell floats
     * from integers.
     */
    override fun float(sql: String) = "(trim_scale(CAST($sql AS numeric)) + 0.0)"

    /**
     * Both branches aggregate the same `sum`. When the `passesLong` test holds, the sum is turned
     * into a double, and its text is read back through `float`. Otherwise the numeric sum is kept,
     * and COALESCE gives 0 when no rows are summed.
     */
    override fun sum(json: String, distinct: String): String {
        val value = number(json)
        val sum = "sum($distinct$value)"

        return "CASE WHEN ${passesLong(value, distinct)} THEN ${scalar(float("CAST(CAST($sum AS double precision) AS text)"))} ELSE ${scalar("COALESCE($sum, 0)")} END"
    }

    /** Dividing by a fractional zero gives NaN or an infinity; dividing NaN by an integer zero gives the division's own error. */
    override fun arithmetic(a: String, b: String, operator: String): String = if (operator != "/") {
        super.arithmetic(a, b, operator)
    } else if (!nonFinite) {
        // Without non-finite values, numeric division is used, and a zero divisor raises
        // PostgreSQL's division-by-zero error.
        scalar(float("(${number(a)} / ${number(b)})"))
    } else {
        // `scale(y) > 0` separates a fractional zero such as 0.0 from the integer 0. Thus 1 / 0.0
        // gives Infinity, -2 / 0.0 gives -Infinity, and 0 / 0.0 or NaN / 0.0 gives NaN. NaN
        // divided by an integer zero reaches `nanByIntegerZero`, and any other pair divides
        // normally.
        scalar(float(shared(number(a), number(b)) { (x, y) ->
            val zeroDivisor = "scale($y)"
            "CASE WHEN $y = 0 AND $zeroDivisor > 0 THEN CASE WHEN $x = 'NaN' OR $x = 0 THEN 'NaN'::numeric WHEN $x > 0 THEN 'Infinity'::numeric WHEN $x < 0 THEN '-Infinity'::numeric END ${nanByIntegerZero(x, y, "/")}ELSE $x / $y END"
        }))
    }

    /**
     * PostgreSQL functions take at most 100 arguments by default, so longer lists are built in
     * parts by `spliced`.
     */
    override fun jsonArray(items: List<String>): String = spliced(items, 100) { part ->
        "json_build_array(${part.joinToString(", ")})"
    }

    /**
     * Each entry takes two arguments, a key and a value, so parts hold 50 entries to stay within
     * 100 arguments.
     */
    override fun jsonObject(entries: List<Pair<String, String>>): String = spliced(entries, 50) { part ->
        "json_build_object(${part.joinToString(", ") { (k, v) -> "${literal(k)}, $v" }})"
    }

    /** Builds more than [most] items in parts of [most] each and joins the parts' texts into one document. */
    private fun <T> spliced(items: List<T>, most: Int, build: (List<T>) -> String): String {
        // A list within the limit is built in a single call, with no text splicing.
        if (items.size <= most) return build(items)

        val parts = items.chunked(most)
        // Take 250 items in parts of 100. The first part's text loses its closing bracket, the
        // middle part loses both brackets, and the last part loses its opening bracket. Joined
        // with ', ', they form one document. This works because each built part begins and ends
        // with exactly one bracket or brace.
        return parts.withIndex().joinToString(" || ', ' || ", "CAST(", " AS json)") { (index, part) ->
            val json = "CAST(${build(part)} AS text)"

            when (index) {
                0 -> "left($json, -1)"
                parts.lastIndex -> "right($json, -1)"
                else -> "right(left($json, -1), -1)"
            }
        }
    }

    /**
     * jsonb `||` on two objects lets the right-hand keys replace the left-hand ones; the built
     * `json` object is cast to jsonb first.
     */
    override fun withEntries(json: String, entries: List<Pair<String, String>>) =
        "($json || CAST(${jsonObject(entries)} AS jsonb))"

    /**
     * The output shape `(x -> 'key')` is exactly what PROPERTY_READ matches, and `indexedEquality`
     * and `textOf` depend on it. A missing key gives SQL NULL.
     */
    override fun propertyOf(json: String, key: String) = "($json -> ${literal(key)})"

    /**
     * The index is read from jsonb as text and cast to int; a negative index counts from the end
     * of the array.
     */
    override fun element(json: String, index: String) = "($json -> CAST($index #>> '{}' AS int))"

    override fun keyed(json: String, key: String) = "$json -> ($key #>> '{}')"

    override fun hasLabel(labels: String, label: String) = PostgresSql.holdsLabel(labels, label, encoder)

    /**
     * OFFSET 0 keeps the planner from pulling the subquery up into the outer query.
     */
    override fun keyJoin(table: String, row: String, key: String, id: String) =
        lateral("SELECT * FROM $table $row WHERE $row.$key = $id OFFSET 0", row, true, emptyList())

    override fun endProbe(rows: String, row: String, end: String, id: String) =
        lateral("SELECT * FROM $rows $row WHERE $row.$end = $id OFFSET 0", row, false, emptyList())

    /**
     * Returns null unless the property is a plain PROPERTY_READ, leaving the caller to use another
     * comparison; the stored property text is compared with the value's text.
     */
    override fun indexedEquality(property: String, value: String, of: IndexedProperty?) =
        PROPERTY_READ.matchEntire(property)?.let {
            "${PostgresSql.propertyText(it.groupValues[1], it.groupValues[2])} = ($value #>> '{}')"
        }

    /** A number is probed as its plain text and the same text with up to [TRAILING_ZEROS] trailing zeros. */
    override fun indexedEqualityOfAny(property: String, value: String, of: IndexedProperty?, scalar: Boolean): String? {
        // Only a scalar value can be probed against the text index.
        if (!scalar) return null

        // Take a number such as 5. Its trimmed text 5 is probed along with 5.0, 5.00 and so on up
        // to 16 zeros; for 2.5 the probes are 2.5, 2.50 and so on. This way a stored text with any
        // of these scales still matches. A non-number is probed only as its own text.
        return PROPERTY_READ.matchEntire(property)?.let { read ->
            shared(value) { (json) ->
                val number = "trim_scale(($json)::numeric)::text"

                fun zeros(number: String, point: String) =
                    (1..TRAILING_ZEROS).joinToString(", ") { "$number || '$point${"0".repeat(it)}'" }

                "${PostgresSql.propertyText(read.groupValues[1], read.groupValues[2])} = ANY(CASE WHEN jsonb_typeof($json) <> 'number' THEN ARRAY[$json #>> '{}'] WHEN scale(trim_scale(($json)::numeric)) = 0 THEN ARRAY[$number, ${zeros(number, ".")}] ELSE ARRAY[$number, ${zeros(number, "")}] END)"
            }
        }
    }

    /** A plain property read is answered from the property's text directly. */
    private fun textOf(json: String): String =
        PROPERTY_READ.matchEntire(json)?.let { PostgresSql.propertyText(it.groupValues[1], it.groupValues[2]) }
            ?: "($json #>> '{}')"

    /**
     * Only a whole number within the bigint range gives a key: 3.0 gives 3, while 3.5, a too-large
     * number or any non-number gives NULL.
     */
    override fun keyValue(json: String): String = shared(json) { (value) ->
        "(CASE WHEN jsonb_typeof($value) = 'number' THEN CASE WHEN ($value)::numeric = trunc(($value)::numeric) AND abs(($value)::numeric) <= 9223372036854775807 THEN ($value)::numeric::bigint END END)"
    }

    /**
     * `item_no` is the 1-based position that ordinality assigns.
     */
    override fun elements(json: String, alias: String) =
        "jsonb_array_elements($json) WITH ORDINALITY $alias (item, item_no)"

    /**
     * `index` is zero-based here, unlike `item_no`.
     */
    override fun itemAt(json: String, index: Int) = "($json -> $index)"

    override fun listSize(json: String) = "jsonb_array_length($json)"

    /**
     * The `.**` path visits every level, so a null anywhere inside the value counts.
     */
    override fun holdsNull(json: String) = "jsonb_path_exists($json, '\$.** ? (@ == null)')"

    /** Compares [x] and [y] pair by pair, walking lists by position and maps by key: any unequal pair makes it FALSE, else any null makes it NULL. */
    override fun nullsEqual(x: String, y: String, equals: (String, String) -> String): String {
        // Both kinds of container give (k, v) rows: arrays give position numbers as text keys, and
        // objects give their own keys. For any other kind both CASEs yield NULL, so no rows come
        // out.
        fun entries(json: String, alias: String) =
            "SELECT CAST(${alias}e.n AS text) AS k, ${alias}e.v FROM unnest(ARRAY(SELECT jsonb_array_elements(CASE WHEN jsonb_typeof($json) = 'array' THEN $json END))) WITH ORDINALITY ${alias}e (v, n) " +
                "UNION ALL SELECT ${alias}o.key, $json -> ${alias}o.key FROM unnest(ARRAY(SELECT jsonb_object_keys(CASE WHEN jsonb_typeof($json) = 'object' THEN $json END))) ${alias}o (key)"

        // A side missing from the FULL JOIN means the sizes or keys differ, so the pair is FALSE.
        // A JSON null makes it NULL, and kinds that differ make it FALSE. Two containers are TRUE
        // here, since their children are judged in their own rows, and scalars go to `equals`.
        val pair =
            "CASE WHEN eqw.a IS NULL OR eqw.b IS NULL THEN FALSE " + "WHEN jsonb_typeof(eqw.a) = 'null' OR jsonb_typeof(eqw.b) = 'null' THEN NULL " + "WHEN jsonb_typeof(eqw.a) <> jsonb_typeof(eqw.b) THEN FALSE " + "WHEN jsonb_typeof(eqw.a) IN ('array', 'object') THEN TRUE ELSE ${equals("eqw.a", "eqw.b")} END"
        // The recursion descends only where both sides are the same kind of container. Comparing
        // [1, null] with [1, 2] gives NULL, while [1, null] with [2, null] gives FALSE, because a
        // FALSE pair outranks a NULL one.
        return "(WITH RECURSIVE eqw (a, b) AS (SELECT $x, $y UNION ALL " + "SELECT eqp.a, eqp.b FROM eqw CROSS JOIN LATERAL " + "(SELECT eqa.v AS a, eqb.v AS b FROM (${entries("eqw.a", "eqa")}) eqa FULL JOIN (${entries("eqw.b", "eqb")}) eqb ON eqa.k = eqb.k) eqp " + "WHERE jsonb_typeof(eqw.a) = jsonb_typeof(eqw.b) AND jsonb_typeof(eqw.a) IN ('array', 'object')) " + "SELECT CASE WHEN bool_or(NOT eqt.v) THEN FALSE WHEN bool_or(eqt.v IS NULL) THEN NULL ELSE TRUE END FROM (SELECT $pair AS v FROM eqw) eqt)"
    }

    /**
     * `json_agg` over no rows gives NULL, which COALESCE turns into an empty list.
     */
    override fun aggregateList(value: String, order: String?) =
        "COALESCE(json_agg($value${order?.let { " ORDER BY $it" } ?: ""}), '[]'::json)"

    /**
     * The FILTER drops only SQL NULL values; a JSON null is a real value and is collected.
     */
    override fun collect(value: String, order: String?) =
        "COALESCE(json_agg($value${order?.let { " ORDER BY $it" } ?: ""}) FILTER (WHERE $value IS NOT NULL), '[]'::json)"

    /**
     * The texts are joined with no separator; no rows give NULL.
     */
    override fun joinedTexts(text: String, order: String) = "string_agg($text, '' ORDER BY $order)"

    /** Keeps each item's first occurrence; every NaN is kept, as NaN equals nothing. */
    override fun distinctItems(list: String, temporal: Boolean) = elements(list, "e").let { elements ->
        val nanPosition = bareNaN("e.item")?.let { ", CASE WHEN $it THEN e.item_no END" } ?: ""

        "(SELECT COALESCE(json_agg(d.item ORDER BY d.first), '[]'::json) " + "FROM (SELECT min(e.item_no) AS first, e.item " + "FROM $elements " + "GROUP BY e.item$nanPosition" + ") d)"
    }

    /** The items of [list] at the first position of each distinct value in [identities]. */
    override fun firstOfEach(list: String, identities: String): String {
        // This query text ends in JOIN, and `firsts` supplies the joined subquery together with
        // the closing parenthesis.
        val item = elements(list, "v").let { elements -> "SELECT ${aggregateList("v.item", "v.item_no")} FROM $elements JOIN" }
        // Each distinct identity keeps its lowest position, and every NaN, grouped with its own
        // position, forms a group by itself. With list [a, b, c] and identities [1, 2, 1],
        // positions 1 and 2 survive, giving [a, b].
        val firsts = elements(identities, "e").let { elements ->
            val nanPosition = bareNaN("e.item")?.let { ", CASE WHEN $it THEN e.item_no END" } ?: ""
            "(SELECT min(e.item_no) AS first FROM $elements GROUP BY e.item$nanPosition) f ON f.first = v.item_no)"
        }

        return "($item $firsts"
    }

    /**
     * Ordering goes by `kindOrder` first. Without a key, strings then go by bytewise text, and
     * finally by the key, or else by the value itself.
     */
    override fun extreme(value: String, min: Boolean, key: String?): String {
        val direction = if (min) "ASC" else "DESC"
        val order = listOfNotNull(
            kindOrder(value),
            codePointText(value).takeIf { key == null },
            key ?: value
        ).joinToString(", ") { "$it $direction" }

        // The FILTER drops both SQL NULL and JSON null, and `[1]` takes the first in order; with
        // nothing left, `array_agg` gives NULL and so does the result.
        return "(array_agg($value ORDER BY $order) FILTER (WHERE COALESCE(jsonb_typeof($value), 'null') <> 'null'))[1]"
    }

    /** A string's text in bytewise order, NULL for anything else. */
    private fun codePointText(json: String) =
        "(CASE WHEN jsonb_typeof($json) = 'string' THEN ${textOf(json)} END) COLLATE \"C\""

    /**
     * The "C" collation compares text by its bytes, and in UTF-8 that matches code point order.
     */
    override fun bytewise(text: String) = "($text) COLLATE \"C\""

    override fun ordered(x: String, operator: String, y: String): String {
        // Strings are compared as text under the "C" collation; a plain property read uses its
        // stored text directly.
        val text = "${textOf(x)} COLLATE \"C\" $operator ${textOf(y)}"

        // NaN orders with nothing, so any comparison involving it is FALSE. The clause comes after
        // the string branch, so it applies only to non-strings.
        val nan = if (nonFinite) "WHEN ${isNaN(x)} OR ${isNaN(y)} THEN FALSE " else ""
        return "CASE WHEN jsonb_typeof($x) = 'string' THEN $text $nan" + "ELSE $x $operator $y END"
    }

    /** -1, 0 or 1 by the first pair of items, walked depth first, at which [x] and [y] differ; NULL where that pair does not order. */
    override fun listOrder(x: String, y: String): String {
        // `low` pairs the items of both lists position by position at every depth; `place` is the
        // path of positions, and the root has an empty path.
        val kind = "jsonb_typeof(low.a)"
        // A NaN on either side marks the pair as unequal and makes its order NULL.
        val nan = if (nonFinite) " OR ${isNaN("low.a")} OR ${isNaN("low.b")}" else ""
        // A pair stops the walk when a side is missing or null, when the kinds differ, or when two
        // non-arrays differ. Two maps also stop it whenever the left one holds a null.
        val unequal = "low.a IS NULL OR low.b IS NULL OR $kind <> jsonb_typeof(low.b) OR $kind = 'null' OR $kind <> 'array' AND (low.a <> low.b OR $kind = 'object' AND ${holdsNull("low.a")})$nan"
        // A missing left item makes the left list the shorter one, so it orders first (-1); a
        // missing right item gives 1. Maps, nested lists and mixed kinds give NULL.
        val order = "CASE WHEN low.a IS NULL THEN -1 WHEN low.b IS NULL THEN 1 WHEN $kind <> jsonb_typeof(low.b) OR $kind NOT IN ('number', 'string', 'boolean')$nan THEN NULL WHEN ${ordered("low.a", "<", "low.b")} THEN -1 ELSE 1 END"

        fun items(json: String, alias: String) =
            "SELECT ${alias}e.v, ${alias}e.n FROM unnest(ARRAY(SELECT jsonb_array_elements($json))) WITH ORDINALITY ${alias}e (v, n)"

        // bigint arrays order by element, with a prefix first, so `ORDER BY place` finds the first
        // difference depth first. For [1, [2, 3]] against [1, [2, 4]], the first unequal pair is
        // at {2,2}, and since 3 < 4 the result is -1. No unequal pair at all gives 0.
        return "(WITH RECURSIVE low (a, b, place) AS (SELECT $x, $y, CAST(ARRAY[] AS bigint[]) UNION ALL " +
            "SELECT lop.a, lop.b, low.place || lop.n FROM low CROSS JOIN LATERAL (SELECT loa.v AS a, lob.v AS b, COALESCE(loa.n, lob.n) AS n FROM (${items("low.a", "loa")}) loa FULL JOIN (${items("low.b", "lob")}) lob ON loa.n = lob.n) lop " +
            "WHERE jsonb_typeof(low.a) = 'array' AND jsonb_typeof(low.b) = 'array') " +
            "SELECT CASE WHEN COUNT(*) = 0 THEN 0 ELSE MIN(los.o) END FROM (SELECT $order AS o FROM low WHERE $unequal ORDER BY low.place LIMIT 1) los)"
    }

    /** Strings sort by their bytes; everything else by its own `jsonb` order. */
    override fun sortKey(json: String): String = shared(json) { (value) ->
        "ROW(CASE WHEN jsonb_typeof($value) = 'string' THEN '\"\"'::jsonb ELSE ${nullIfJsonNull(value)} END, ${codePointText(value)})"
    }

    /**
     * Number plus number is added by value. Lists are concatenated, and a scalar joins a list at
     * the matching end, so [1] + 2 is [1, 2]. A mix of strings and numbers is joined as text, for
     * example 'a' + 1. Any other pair gives NULL.
     */
    override fun add(a: String, b: String, given: Pair<Any?, Any?>): String = shared(a, b) { (x, y) ->
        "CASE WHEN jsonb_typeof($x) = 'number' AND jsonb_typeof($y) = 'number' THEN ${scalar("${number(x)} + ${number(y)}")} " +
            "WHEN jsonb_typeof($x) = 'array' AND jsonb_typeof($y) = 'array' THEN $x || $y " +
            "WHEN jsonb_typeof($x) = 'array' THEN $x || jsonb_build_array($y) " +
            "WHEN jsonb_typeof($y) = 'array' THEN jsonb_build_array($x) || $y " +
            "WHEN jsonb_typeof($x) IN ('string', 'number') AND jsonb_typeof($y) IN ('string', 'number') THEN to_jsonb(${summedText(x, given)} || ${summedText(y, given.second to given.first)}) END"
    }

    /**
     * For the right operand the given pair is swapped, so each side sees its own given value
     * first.
     */
    private fun summedText(json: String, given: Pair<Any?, Any?>): String =
        summedText(json, given.first, given.second, { "($it #>> '{}')" }, ::asText)

    /** A value as `toString` writes it: floats in Java's notation, NaN and the infinities by name. */
    private fun asText(json: String): String = shared(json) { (x) ->
        val exact = "trim_scale(CAST($x #>> '{}' AS numeric))"
        // NaN is tested before `>= 1e309` because its encoding also lies above that bound.
        val nonFiniteCases = if (!nonFinite) "" else {
            "WHEN ${isNaN(x)} THEN 'NaN' WHEN jsonb_typeof($x) = 'number' AND $x >= '$INFINITE'::jsonb THEN 'Infinity' " +
                "WHEN jsonb_typeof($x) = 'number' AND $x <= '-$INFINITE'::jsonb THEN '-Infinity' "
        }
        // Inside a list or map, each encoding's plain digits are replaced by its name, so nested
        // non-finite numbers are written as NaN, Infinity or -Infinity.
        val text = if (!nonFinite) {
            "$x #>> '{}'"
        } else {
            listOf(
                NEGATIVE_INFINITY_TEXT to "-Infinity",
                INFINITY_TEXT to "Infinity",
                NOT_A_NUMBER_TEXT to "NaN"
            ).fold("$x #>> '{}'") { text, (standIn, name) -> "replace($text, '$standIn', '$name')" }
        }

        "CASE ${nonFiniteCases}WHEN jsonb_typeof($x) = 'number' AND NOT ${integral(x)} THEN ${shared(exact) { (n) -> floatText(n) }} ELSE $text END"
    }

    /** A float's text: plain between 0.001 and 10^7, scientific otherwise. */
    private fun floatText(n: String): String {
        // Nineteen significant digits in scientific form, for example ' 1.2345678000000000e+07'.
        val scientific = "to_char($n, '9.9999999999999999EEEE')"
        // Trailing zeros are dropped, and a bare trailing point gets '.0', so '1.0000000000000000'
        // becomes '1.0'.
        val mantissa = "regexp_replace(rtrim(btrim(split_part($scientific, 'e', 1)), '0'), '\\.\$', '.0')"
        // Casting the exponent to int drops its '+' and leading zeros: 12345678 is written
        // 1.2345678E7, and 0.0001 is written 1.0E-4. Inside the plain range 5.0 stays 5.0, and
        // zero is written 0.0.
        return "CASE WHEN $n = 0 THEN '0.0' WHEN abs($n) >= 0.001 AND abs($n) < 10000000 THEN to_char($n, 'FM9999990.0999999999999999999999') ELSE $mantissa || 'E' || CAST(split_part($scientific, 'e', 2) AS int) END"
    }

    /**
     * Lists get the nested key from `listKey`; any other value is kept as itself, with JSON null
     * turned into SQL NULL.
     */
    override fun listSortKey(json: String): String = shared(json) { (value) ->
        "CASE WHEN jsonb_typeof($value) = 'array' THEN CAST(${listKey(value)} AS jsonb) ELSE ${nullIfJsonNull(value)} END"
    }

    /** A nested JSON array of ranked tokens whose `jsonb` order is the list's order. */
    private fun listKey(list: String): String {
        // Unnesting an array built from the elements gives a row per item, which ordinality then
        // numbers.
        fun unnested(json: String) = "unnest(ARRAY(SELECT jsonb_array_elements($json)))"

        // `kn` holds every item at every depth along with its path of positions; a non-list item
        // adds no children.
        val items = "SELECT ARRAY[ke.item_no] AS place, ke.item FROM ${unnested(list)} WITH ORDINALITY ke (item, item_no) " +
            "UNION ALL SELECT kn.place || kc.item_no, kc.item FROM kn, " +
            "${unnested("CASE WHEN jsonb_typeof(kn.item) = 'array' THEN kn.item ELSE '[]'::jsonb END")} WITH ORDINALITY kc (item, item_no)"

        // Each nested list gets an end marker after its last item, with rank 0 and item null. This
        // way a list that is a prefix of another orders first.
        val ends = "SELECT kn.place || CAST(jsonb_array_length(kn.item) + 1 AS bigint), 0, 'null' " + "FROM kn WHERE jsonb_typeof(kn.item) = 'array'"

        // Each item becomes its rank from `itemRank` and a text: strings use `codePoints`, a
        // nested list gives null because its items follow as tokens of their own, and other values
        // keep their JSON text.
        val tokens = "SELECT kn.place, ${itemRank("kn.item")} AS rank, " + "CASE jsonb_typeof(kn.item) WHEN 'array' THEN 'null' " + "WHEN 'string' THEN ${codePoints("(kn.item #>> '{}')")} " + "ELSE CAST(kn.item AS text) END AS item " + "FROM kn UNION ALL $ends"

        // Tokens in path order are chained by nesting: t1 and t2 become [r1, i1, [r2, i2, []]].
        // jsonb orders arrays first by element count and then element by element. Every link has
        // three elements, so the chains compare token by token, and a chain that ends early meets
        // the empty array and orders first.
        return "(WITH RECURSIVE kn (place, item) AS ($items) " + "SELECT COALESCE(string_agg('[' || kt.rank || ', ' || kt.item || ', ', '' " + "ORDER BY kt.place), '') || '[]' || " + "repeat(']', COUNT(*)::int) FROM ($tokens) kt)"
    }

    /** A string's bytewise order as JSON: its first characters' UTF-8 bits as a number, and the rest as text. */
    private fun codePoints(text: String): String {
        // Up to the first 500 characters are encoded as UTF-8 hex, then read as a bit string of 0s
        // and 1s.
        val packed = "CAST(CAST('x' || encode(convert_to(left($text, $CODE_POINT_PREFIX), 'UTF8'), " + "'hex') AS varbit) AS text)"

        // The bits follow '0.', so the number compares digit by digit in byte order: 'A' gives
        // [0.01000001, []]. The empty string gives 0, and any characters beyond the prefix follow
        // as a JSON string in the second slot.
        return "'[' || CASE WHEN $text = '' THEN '0' ELSE '0.' || $packed END || ', ' || " + "CASE WHEN length($text) > $CODE_POINT_PREFIX " + "THEN '[' || CAST(to_jsonb(substr($text, ${CODE_POINT_PREFIX + 1})) AS text) || ']' " + "ELSE '[]' END || ']'"
    }

    /**
     * Each run of digits in the text of `ids`, with an optional minus sign, becomes an object
     * under `key`, so 3 becomes {"key": 3}.
     */
    override fun idTokens(ids: String, key: String): String =
        "CAST(regexp_replace(CAST($ids AS text), '(-?[0-9]+)', ${literal("{\"$key\": \\1}")}, 'g') AS jsonb)"

    /**
     * Without non-finite values, the plain numeric remainder is used.
     */
    override fun modulo(a: String, b: String): String = if (!nonFinite) {
        "($a % $b)"
    } else {
        // A fractional zero divisor gives NaN, while NaN modulo an integer zero raises the
        // division error. An infinite divisor passes the remainder through `float`.
        shared(a, b) { (x, y) ->
            "CASE WHEN $y = 0 AND $x IS NOT NULL AND scale($y) > 0 THEN 'NaN'::numeric ${nanByIntegerZero(x, y, "%")}" + "WHEN $y IN ('Infinity'::numeric, '-Infinity'::numeric) THEN ${float("$x % $y")} " + "ELSE $x % $y END"
        }
    }

    /**
     * The WHEN clause divides 1 by the zero divisor, so PostgreSQL raises its division-by-zero
     * error at run time. The trailing space lets the next clause follow.
     */
    private fun nanByIntegerZero(x: String, y: String, operator: String) =
        "WHEN $y = 0 AND $x = 'NaN' THEN 1 $operator $y "

    override fun startsWith(a: String, b: String) = "starts_with($a, $b)"

    /**
     * `b` is used twice and so is shared; an empty suffix gives `right(a, 0)`, the empty string,
     * which makes the test true.
     */
    override fun endsWith(a: String, b: String) = shared(b) { (value) ->
        "right($a, length($value)) = $value"
    }

    override fun containsText(a: String, b: String) = "strpos($a, $b) > 0"

    /**
     * `tointeger` truncates toward zero and maps NaN to 0 and the infinities to the bigint limits.
     * `size` counts list items or string characters, and other kinds give NULL. `head` and `last`
     * of an empty list give NULL. An unknown name gives null.
     */
    override fun function(name: String, json: String): String? = when (name) {
        "tointeger" -> if (!nonFinite) "to_jsonb(trunc(${numeric(json)}))" else shared(numeric(json)) { (value) ->
            "to_jsonb(CASE $value WHEN 'NaN' THEN 0 WHEN 'Infinity' THEN 9223372036854775807 WHEN '-Infinity' THEN -9223372036854775808 ELSE trunc($value) END)"
        }

        "tofloat" -> scalar(float(if (!nonFinite) {
            // Without non-finite values, strings are read the way Cypher reads a float.
            numeric(json, true)
        } else {
            // A string spelled as Java spells NaN or an infinity, possibly with Java's trimmed
            // whitespace, becomes that value. Any other string is read as a Cypher float, and a
            // number keeps its value.
            shared(json) { (value) ->
                "CASE WHEN jsonb_typeof($value) = 'string' THEN CASE WHEN ($value #>> '{}') ~ ${literal(JAVA_NAN)} THEN 'NaN'::numeric " + "WHEN ($value #>> '{}') ~ ${literal(JAVA_INFINITY)} THEN 'Infinity'::numeric " + "WHEN ($value #>> '{}') ~ ${literal(JAVA_NEGATIVE_INFINITY)} THEN '-Infinity'::numeric " + "ELSE ${numeric(value, true)} END ELSE ${numeric(value)} END"
            }
        }))

        "toupper" -> "to_jsonb(upper(${text(json)}))"
        "tolower" -> "to_jsonb(lower(${text(json)}))"

        "tostring" -> "to_jsonb(${asText(json)})"

        "last" -> "($json -> -1)"
        "head" -> "($json -> 0)"
        "abs" -> scalar("abs(${number(json)})")
        "trim" -> "to_jsonb(btrim(${text(json)}))"
        "size" -> "CASE jsonb_typeof($json) WHEN 'array' THEN to_jsonb(jsonb_array_length($json)) " + "WHEN 'string' THEN to_jsonb(length($json #>> '{}')) END"

        "keys" -> shared(json) { (value) ->
            keysOrFailure(
                "jsonb_typeof($value)",
                "(SELECT COALESCE(jsonb_agg(k ORDER BY k), '[]'::jsonb) FROM jsonb_object_keys($value) k)"
            )
        }

        else -> null
    }

    /** A number, or a string that reads as one; [cypher] reads the string as a float the way Cypher does. */
    private fun numeric(json: String, cypher: Boolean = false) = shared(json) { (value) ->
        val number = number(value)
        // A text that NUMERIC_TEXT accepts is cast directly, or in Cypher mode is read as a double
        // would read it.
        val text =
            if (cypher) textAsFloat("$value #>> '{}'") else "CAST($value #>> '{}' AS numeric)"

        // Reached only when NUMERIC_TEXT rejects the text. Texts that CYPHER_NUMBER_TEXT accepts
        // have Cypher's space characters trimmed and are then read as a float. Anything else falls
        // through to NULL.
        val whites =
            if (cypher) "WHEN ($value #>> '{}') ~ ${literal(CYPHER_NUMBER_TEXT)} THEN ${
                textAsFloat(
                    "btrim($value #>> '{}', $CYPHER_SPACE_CHARS)"
                )
            } " else ""

        "CASE WHEN jsonb_typeof($value) = 'number' THEN $number " + "WHEN ($value #>> '{}') ~ ${literal(NUMERIC_TEXT)} " + "THEN $text ${whites}END"
    }

    /** A number's text read as a double would read it: beyond the range it is infinite, below it zero. */
    private fun textAsFloat(text: String) = sharedBound("CAST(${bounded(text)} AS numeric)") { (value) ->
        val (overflow, underflow) = if (nonFinite) "'Infinity'::numeric" to "'-Infinity'::numeric" else INFINITE to "-$INFINITE"
        "CASE WHEN $value >= $DOUBLE_OVERFLOW THEN $overflow " + "WHEN $value <= -$DOUBLE_OVERFLOW THEN $underflow " + "WHEN abs($value) <= $DOUBLE_UNDERFLOW THEN 0 ELSE round($value, $MOST_PLACES) END"
    }

    /** Caps an exponent of five or more digits at [EXPONENT_BOUND]. */
    private fun bounded(text: String) =
        "regexp_replace($text, ${literal(LARGE_EXPONENT)}, ${literal("\\1$EXPONENT_BOUND")})"

    /**
     * Non-finite values are handled in SQL only for statements that do not write.
     */
    override fun nonFiniteWorkedOut(writes: Boolean) = !writes

    /**
     * `parameters` is not read; every call throws.
     */
    override fun refuseNonFiniteWrite(parameters: Map<String, Any?>): Nothing = throw CompilerException(
        formatted(
            "A statement that writes is given %s, which %s holds as no number: it would store another value in its place.",
            "NaN or an infinity",
            "Postgres's `jsonb`"
        )
    )

    /**
     * OFFSET comes before LIMIT, and a null bound leaves its clause out.
     */
    override fun page(skip: String?, limit: String?): List<String> = listOfNotNull(
        skip?.let { "OFFSET $it" },
        limit?.let { "LIMIT $it" }
    )

    override fun ids(id: String) = "ARRAY[$id]"

    override fun joinIds(lists: List<String>) = lists.joinToString(" || ", "(", ")")

    /**
     * A JSON list of ids becomes a bigint array in list order; SQL NULL stays NULL, and an empty
     * list gives an empty array.
     */
    override fun storeIds(json: String): String = shared(json) { (value) ->
        "CASE WHEN $value IS NOT NULL THEN ARRAY(SELECT CAST(x.id AS bigint) " + "FROM jsonb_array_elements_text($value) " + "WITH ORDINALITY x (id, ord) ORDER BY x.ord) END"
    }

    /**
     * An empty list gives FALSE.
     */
    override fun idIn(id: String, list: String) = "$id = ANY ($list)"

    override fun idsOverlap(a: String, b: String) = "$a && $b"

    /**
     * The count of ids, returned as a JSON number.
     */
    override fun idCount(list: String) = "to_jsonb(cardinality($list))"

    override fun idRows(list: String, alias: String) =
        "unnest($list) WITH ORDINALITY $alias (id, ord)"

    /** A variable-length walk as a recursive query that reuses no edge along a path. */
    override fun walk(walk: Walk): Walked {
        val step = walk.step
        // `steps` supplies the joins for each hop, the node ids reached by those hops, and extra
        // conditions.
        val (joins, reached, distinct) = steps(walk, "$step.nid")
        val eids = walk.hops.map { "${it.edge}.eid" }
        // Each hop's edge must be absent from the edges already taken, so no path repeats an edge.
        val collection = eids.map { "$it <> ALL ($step.eids)" } + distinct

        // `depth < max` is tested before another step is taken, so no path goes beyond `max` hops.
        val max = walk.max?.let { "$step.depth < $it" }
        val conditions = collection + listOfNotNull(max) + walk.conditions

        // Walking forward from node 1 through 2 to 3 gives nids {2,3} and eids {e1,e2}. Walking
        // backwards needs a single hop, and each step puts the node it left and the edge it took
        // in front, so the nids become {1} and then {2,1}. Rows shorter than `min` are dropped at
        // the end.
        val text = listOf(
            "WITH RECURSIVE $step (nid, depth, nids, eids) AS (",
            "    SELECT ${walk.from}, 0, $noIds, $noIds",
            "    UNION ALL",
            if (walk.backwards) {
                "    SELECT ${reached.single()}, $step.depth + 1, $step.nid || $step.nids, ${eids.single()} || $step.eids"
            } else {
                "    SELECT ${reached.last()}, $step.depth + 1, $step.nids || ARRAY[${reached.joinToString(", ")}], $step.eids || ARRAY[${eids.joinToString(", ")}]"
            },
            "    FROM $step",
            joins.joinToString("\n") { "    $it" },
            "    WHERE ${conditions.joinToString(" AND ")}",
            ")",
            "SELECT nid, nids, eids FROM $step WHERE depth >= ${walk.min}"
        ).joinToString("\n")

        // The walk joins as a LATERAL subquery, ends where its node equals `to`, and exposes its
        // edge and node paths.
        return Walked(
            "LATERAL (\n${text.indent()}\n) ${walk.name}",
            "${walk.name}.nid = ${walk.to}",
            "${walk.name}.eids",
            "${walk.name}.nids"
        )
    }

    /**
     * A NULL stamp adds nothing, because the stripping applies only to the built object and the
     * node's own properties are kept as they are. A node without an id gives NULL.
     */
    override fun nodeJson(node: Value.Node) = "CASE WHEN ${node.nid} IS NOT NULL THEN ${node.props} " + "|| jsonb_strip_nulls(jsonb_build_object(${literal("__quarevio.stamp")}, ${node.stamp})) END"

    override fun reduce(name: String, initial: String, list: String, step: (acc: String, item: String) -> String, context: () -> String, contextStep: (field: String, acc: String, item: String) -> String): String =
        shared(list) { (items) -> fold(name, initial, items, step) }

    private fun fold(
        name: String,
        initial: String,
        list: String,
        step: (acc: String, item: String) -> String
    ): String {
        // Row i holds the accumulator after i items, with items read by zero-based `->`. For [a,
        // b, c], rows 0 to 3 are built and the row with the highest i wins. An empty list returns
        // `initial`.
        val text = listOf(
            "WITH RECURSIVE $name (i, acc) AS (",
            "    SELECT 0, CAST($initial AS jsonb)",
            "    UNION ALL",
            "    SELECT $name.i + 1, CAST(${step("$name.acc", "($list -> $name.i)")} AS jsonb) " + "FROM $name WHERE $name.i < jsonb_array_length($list)",
            ")",
            "SELECT acc FROM $name ORDER BY i DESC LIMIT 1"
        ).joinToString("\n")

        // A value that is not a list yields NULL.
        return "CASE WHEN jsonb_typeof($list) = 'array' THEN (\n${text.indent()}\n) END"
    }

    /**
     * `generate_series` includes both ends, so (1, 5, 2) gives [1, 3, 5]; a series with no terms
     * gives []. A zero step raises PostgreSQL's error.
     */
    override fun range(from: String, to: String, step: String) =
        "(SELECT COALESCE(jsonb_agg(g ORDER BY o), '[]'::jsonb) " + "FROM generate_series(CAST($from AS bigint), CAST($to AS bigint), CAST($step AS bigint)) WITH ORDINALITY r (g, o))"

    /**
     * OFFSET 0 keeps the one-row SELECT from being folded into the query around it.
     */
    override fun boundSelect(columns: String) = "SELECT $columns OFFSET 0"

    override val copiesShared = true

    /** Rewrites a Java pattern for Postgres: anchored to the whole text, with its flags carried over. */
    override fun matches(text: String, pattern: String): String =
        "($text ~ regexp_replace(regexp_replace($pattern, '^(\\(\\?([a-z]+)\\))?(.*)\$', '(?p\\2)\\\\A(\\3)\\\\Z'), '^\\(\\?([a-z]*(s[a-z]*m|m[a-z]*s)[a-z]*)\\)', '(?\\1w)'))"

    override fun split(text: String, separator: String): String = shared(text, separator) { (a, b) ->
        val matched = "NULLIF($b, '')"
        // A NULL delimiter, which comes from an empty separator, makes `string_to_array` split the
        // text into single characters.
        val fused = "to_jsonb(string_to_array($a, $matched))"

        "CASE WHEN $b IS NOT NULL THEN CASE WHEN $a = '' THEN jsonb_build_array($a) ELSE " + "$fused END END"
    }

    override fun reverseText(text: String) = "reverse($text)"

    override fun uuid() = "CAST(gen_random_uuid() AS text)"

    /**
     * Every argument is cast to double. PostgreSQL's `ln` is the natural log and its `log` is base
     * 10; `exp` gives 0 below EXP_UNDERFLOW; any other name is called as the PostgreSQL function
     * of the same name.
     */
    override fun math(name: String, numbers: List<String>): String {
        val a = numbers.map { "CAST($it AS double precision)" }

        val number = when (name) {
            "log" -> "ln(${a[0]})"
            "log10" -> "log(${a[0]})"
            "exp" -> shared(a[0]) { (value) ->
                "CASE WHEN $value < $EXP_UNDERFLOW THEN 0 ELSE exp($value) END"
            }

            "cot" -> "(1 / tan(${a[0]}))"
            "degrees" -> "(${a[0]} * CAST(57.29577951308232 AS double precision))"
            "atan2" -> "atan2(${a[0]}, ${a[1]})"
            "haversin" -> "((1 - cos(${a[0]})) / 2)"
            else -> "$name(${a[0]})"
        }

        // The double's text goes through `float`, so the result carries a decimal point like other
        // floats.
        return float("CAST($number AS text)")
    }

    override fun rightText(text: String, count: String) = "right($text, $count)"

    /** The program as a temporary PL/pgSQL function named by its digest, followed by the query that calls it. */
    override fun procedure(program: List<ProcedureStep>): String {
        // A loop that is to be planned as nested loops runs with the other join methods switched
        // off; the settings are restored after it.
        val nestedLoops = program.any { plannedAsNestedLoops(it) }

        // For a loop planned as nested loops, the current join settings are saved in PLANNER,
        // switched off for the transaction by the `true` argument, and restored after the step.
        val body = program.flatMap { step ->
            if (!plannedAsNestedLoops(step)) {
                statements(listOf(step))
            } else {
                // PL/pgSQL arrays start at 1, so setting i is restored from PLANNER[i + 1].
                listOf(
                    "$PLANNER := ARRAY[${JOIN_METHODS.joinToString { "current_setting('$it')" }}];",
                    "PERFORM ${JOIN_METHODS.joinToString { "set_config('$it', 'off', true)" }};"
                ) +
                        statements(listOf(step)) +
                        "PERFORM ${JOIN_METHODS.withIndex().joinToString { (index, method) -> "set_config('$method', $PLANNER[${index + 1}], true)" }};"
            }
        }
        // `cy_out` becomes an array when the program keeps rows in it.
        val kept = keptLists(program)
        // Three nesting levels of saved, gathered and caller variables are declared, whether or
        // not a program uses them; PLANNER is declared only when some loop needs it.
        val declarations = listOf(
            "#variable_conflict use_column",
            "DECLARE",
            "    cy_rows jsonb;",
            "    cy_out ${if ("cy_out" in kept) "jsonb[]" else "jsonb"};",
            "    cy_row jsonb;",
            "    cy_value jsonb;",
            "    cy_id bigint;",
            "    cy_count bigint;",
            "    cy_found boolean;",
            "    cy_record record;",
            "    cy_matched record;",
        ) + (1..3).flatMap { level ->
            listOf(
                "    cy_saved$level jsonb;",
                "    cy_gathered$level jsonb;",
                "    cy_caller$level jsonb;",
            )
        } + kept.filter { it != "cy_out" }.map { "    $it jsonb[];" } +
                listOfNotNull(if (nestedLoops) "    $PLANNER text[];" else null)

        val text = (declarations + listOf("BEGIN", body.joinToString("\n").indent(), "END")).joinToString("\n")
        // The SHA-256 digest of the body is written as lowercase hex, two digits per byte.
        val digest = sha256(JavaText.utf8(text)).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        // The same body always gives the same name in `pg_temp`, so CREATE OR REPLACE reuses the
        // function within a session.
        val function = "pg_temp.quarevio_cypher_${digest.take(24)}"
        // The first dollar quote that the body does not contain.
        val quote = (sequenceOf("\$cy\$") + generateSequence(1) { it + 1 }.map { "\$cy$it\$" })
            .first { !text.contains(it) }

        // The function takes the parameter object as jsonb and returns one json row per result.
        return "CREATE OR REPLACE FUNCTION $function(cy_params jsonb) RETURNS SETOF json " + "LANGUAGE plpgsql AS $quote\n$text\n$quote;\n" + "SELECT cy.result FROM $function(CAST(\$${Parameters.OBJECT} AS jsonb)) AS cy (result)"
    }

    /** Whether a loop's body reads a graph table that the body inserts into, or reads one beside a JSON list. */
    private fun plannedAsNestedLoops(step: ProcedureStep): Boolean {
        // Only loops are planned as nested loops.
        if (step !is ProcedureStep.Loop) return false

        // Statements are collected from every depth of the loop body.
        val statements = sqlOf(step.body)
        val tables = listOf(nodes, edges)
        // A graph table counts as grown when the body inserts into it.
        val grown = tables.filter { table -> statements.any { it.startsWith("INSERT INTO $table ") } }

        // A match is a statement that mentions a graph table as a whole word without inserting
        // into it, where that table also grows in the body or the statement unnests a JSON list.
        return statements.any { statement ->
            tables.any { table ->
                !statement.startsWith("INSERT INTO $table ") &&
                        statement.contains(Regex("\\b${Regex.escape(table)}\\b")) &&
                        (table in grown || statement.contains(JSON_LIST))
            }
        }
    }

    /**
     * Flattens steps at every depth into their SQL texts; Let, Raise, Kept and Keep steps
     * contribute none.
     */
    private fun sqlOf(program: List<ProcedureStep>): List<String> =
        program.flatMap {
            when (it) {
                is ProcedureStep.Select -> listOf("SELECT ${it.expression}${it.from}")
                is ProcedureStep.Loop -> listOf(it.query) + sqlOf(it.body)
                is ProcedureStep.If -> listOf(it.condition) + sqlOf(it.body)
                is ProcedureStep.Execute -> listOf(it.statement)
                is ProcedureStep.Return -> listOf(it.query)
                is ProcedureStep.Let, is ProcedureStep.Raise, is ProcedureStep.Kept, is ProcedureStep.Keep -> emptyList()
            }
        }

    /**
     * Each row's result is cast to json, the function's return type.
     */
    override fun returnRows(query: String) = listOf(
        "RETURN QUERY SELECT CAST(cy_q.result AS json) FROM (\n${query.indent()}\n) cy_q;"
    )

    /**
     * The precision is capped at MOST_PLACES before the base rounding.
     */
    override fun roundPlaces(
        number: String,
        precision: String
    ): String = super.roundPlaces(number, heldPlaces(precision))

    /**
     * NaN has sign 0; every other number gets the base sign.
     */
    override fun signOf(number: String): String = if (!nonFinite) {
        super.signOf(number)
    } else {
        shared(number) { (value) -> "CASE WHEN $value = 'NaN' THEN 0 ELSE ${super.signOf(value)} END" }
    }

    override fun roundTo(number: String, precision: String, mode: RoundingMode): String =
        super.roundTo(number, heldPlaces(precision), mode)

    /** A precision capped at [MOST_PLACES]. */
    private fun heldPlaces(precision: String) = shared(precision) { (value) ->
        "CASE WHEN $value > $MOST_PLACES THEN $MOST_PLACES ELSE $value END"
    }

    /** Fails the statement by casting the message to an integer. */
    override fun failure(message: String, value: String) =
        "CAST(concat(${literal("$message ")}, $value) AS integer)"

    override fun raise(message: String): String = "RAISE EXCEPTION USING MESSAGE = ${literal(message)};"

    /**
     * With a key, the id is read from that field; otherwise the value itself is read as the id.
     */
    override fun idOf(json: String, key: String?) = if (key != null) {
        "CAST($json ->> ${literal(key)} AS bigint)"
    } else {
        "CAST($json #>> '{}' AS bigint)"
    }

    /**
     * The item is appended as a one-element array, so a list item is nested, not spread.
     */
    override fun appended(list: String, item: String) = "($list || jsonb_build_array($item))"

    /**
     * '{}' is the empty jsonb[] array that `keep` appends to.
     */
    override fun emptyKept() = "'{}'"

    override fun keep(list: String, item: String) = "$list := array_append($list, CAST($item AS jsonb));"

    /**
     * The kept array becomes a JSON list.
     */
    override fun keptRows(list: String) = "to_jsonb($list)"

    override fun stripNulls(json: String) = "jsonb_strip_nulls(CAST($json AS jsonb))"

    /**
     * Entries in `map` replace properties, then every null is stripped, so setting a key to null
     * deletes it: {a: 1} merged with {a: null, b: 2} gives {b: 2}.
     */
    override fun merged(props: String, map: String) =
        "jsonb_strip_nulls($props || CAST($map AS jsonb))"

    /**
     * jsonb `-` with text removes a matching key, or a matching string element from an array.
     */
    override fun withoutLabel(labels: String, label: String) = "($labels - ${literal(label)})"

    companion object {
        /** How many trailing zeros an indexed number is also probed with. */
        const val TRAILING_ZEROS = 16

        /** Planner settings switched off around a loop planned as nested loops. */
        private val JOIN_METHODS =
            listOf("enable_seqscan", "enable_hashjoin", "enable_mergejoin", "enable_material")
        /**
         * Name of the PL/pgSQL variable that holds the saved planner settings.
         */
        private const val PLANNER = "cy_planner"

        /**
         * Text of a statement that unnests a JSON list, looked for by `plannedAsNestedLoops`.
         */
        private const val JSON_LIST = "jsonb_array_elements("

        /** A read of one property: `(row.props -> 'key')`. */
        private val PROPERTY_READ = Regex("^\\(([\\w.]+) -> ('(?:[^']|'')*')\\)\$")

        /** Characters of a string ordered by their bytes; the rest follows as JSON text. */
        private const val CODE_POINT_PREFIX = 500

        /** Most decimal places a rounding keeps. */
        private const val MOST_PLACES = 400

        /** A number as it may stand in a string. */
        private const val NUMERIC_TEXT =
            "^[\\x09-\\x0d ]*[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?[\\x09-\\x0d ]*\$"

        private val CYPHER_NUMBER_TEXT = SqlCypherCompiler.cypherNumberText("\$")

        /** The characters Cypher trims around a number, as SQL. */
        private val CYPHER_SPACE_CHARS: String = SqlCypherCompiler.CYPHER_SPACES.flatten()
            .joinToString(prefix = "(", separator = " || ", postfix = ")") { "chr($it)" }

        /** The characters Java trims around a number. */
        private const val JAVA_SPACE = "[\\x01-\\x20]"

        /**
         * The literal `\s` is replaced with Java's trimmed characters, so " NaN\t" matches. NaN
         * takes either sign, while Infinity takes only an optional plus.
         */
        private val JAVA_NAN = "^\\s*[+-]?NaN\\s*\$".replace("\\s", JAVA_SPACE)
        private val JAVA_INFINITY = "^\\s*\\+?Infinity\\s*\$".replace("\\s", JAVA_SPACE)
        private val JAVA_NEGATIVE_INFINITY = "^\\s*-Infinity\\s*\$".replace("\\s", JAVA_SPACE)

        /** An exponent of five or more digits. */
        private const val LARGE_EXPONENT = "([eE][+-]?)0*[1-9][0-9]{4,}"
        /**
         * A capped exponent still lies beyond DOUBLE_OVERFLOW or DOUBLE_UNDERFLOW, so 1e123456
         * still reads as infinite and 1e-123456 as zero.
         */
        private const val EXPONENT_BOUND = 10000

        /** Texts at or beyond it read as infinite. */
        private const val DOUBLE_OVERFLOW = "1.79769313486231580794e308"

        /** Texts no larger in magnitude read as zero. */
        private const val DOUBLE_UNDERFLOW = "2.4703282292062327209e-324"

        /** Below it `exp` is taken as zero. */
        private const val EXP_UNDERFLOW = "-745.1332191019411"

        /**
         * Every jsonb number at or beyond this magnitude is read as non-finite; it lies above
         * every finite double.
         */
        private const val INFINITE = "1e309"

        /** The stand-ins for NaN and the infinities, as SQL. */
        private const val NOT_A_NUMBER_JSON = "to_jsonb(2e309 + 0.5)"
        private const val INFINITY_JSON = "to_jsonb(1e309 + 0.5)"
        private const val NEGATIVE_INFINITY_JSON = "to_jsonb(-1e309 - 0.5)"

        /**
         * These must equal the SQL encodings exactly, since `read` and `wholeFloats` rely on
         * matching values.
         */
        private val NOT_A_NUMBER: BigDecimal = BigDecimal.parseString("2e309") + BigDecimal.parseString("0.5")
        private val INFINITY: BigDecimal = BigDecimal.parseString("1e309") + BigDecimal.parseString("0.5")
        private val NEGATIVE_INFINITY = -INFINITY

        /**
         * Plain digit texts, used by `standInText` and by the replacements in `asText`.
         */
        private val NOT_A_NUMBER_TEXT: String by lazy { NOT_A_NUMBER.toPlainString() }
        private val INFINITY_TEXT: String by lazy { INFINITY.toPlainString() }
        private val NEGATIVE_INFINITY_TEXT: String by lazy { NEGATIVE_INFINITY.toPlainString() }

        /**
         * NaN is tested first, because `NaN > 0` is false and NaN would otherwise take the
         * negative branch.
         */
        private fun standInText(value: Double) = when {
            value.isNaN() -> NOT_A_NUMBER_TEXT
            value > 0 -> INFINITY_TEXT
            else -> NEGATIVE_INFINITY_TEXT
        }

        /** A whole number's text, possibly in scientific notation, written plainly with a `.0`. */
        internal fun wholePlain(text: String): String {
            // For "1.0E10": the mantissa is "1.0" and the exponent 10, the digits fold to "10",
            // the point moves to place 11, and zeros pad it to "10000000000.0".
            val negative = text.startsWith("-")
            val mantissa = text.removePrefix("-").split('E')

            val digits = mantissa[0].split('.')
            val exponent = mantissa.getOrNull(1)?.toInt() ?: 0

            val fold = digits[0] + digits.getOrElse(1) { "" }
            val place = digits[0].length + exponent
            // When the point falls inside the digits, the fraction is cut; a negative place gives
            // the empty string.
            val s = if (place >= fold.length) fold + "0".repeat(place - fold.length) else fold.substring(0, maxOf(place, 0))

            val integer = s.trimStart('0')
            // All zeros give "0.0", so -0.0 also becomes "0.0" and loses its sign.
            return if (integer.isEmpty()) "0.0" else (if (negative) "-" else "") + integer + ".0"
        }

        /**
         * The same order as `standInText`, so the value and its text always agree.
         */
        private fun standIn(value: Double) = when {
            value.isNaN() -> NOT_A_NUMBER
            value > 0 -> INFINITY
            else -> NEGATIVE_INFINITY
        }

        /** A stored number as a [Double], the stand-ins read back as NaN and the infinities. */
        @QuarevioInternalApi
        fun read(number: BigDecimal): Double = when {
            // Equality with NaN's encoding must come first, because that encoding also passes the
            // `>= 1e309` test below.
            number.compareTo(NOT_A_NUMBER) == 0 -> Double.NaN
            number >= BigDecimal.parseString(INFINITE) -> Double.POSITIVE_INFINITY
            number <= -BigDecimal.parseString(INFINITE) -> Double.NEGATIVE_INFINITY
            else -> number.doubleValue(false)
        }
    }
}
