package org.quarevio.cypher.sql

import org.quarevio.cypher.json.CypherEncoder
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.store.OracleSql
import org.quarevio.cypher.store.ddl.OracleDdl

/**
 * Writes the SQL hooks of [SqlCypherCompiler] as Oracle 23ai SQL, holding values in the `JSON` type: property reads
 * are `JSON_QUERY(…, '$.key' RETURNING JSON)` (rerouted by [OracleLongReads] for strings past 4000 characters),
 * scalars are taken out with `JSON_VALUE`, and a statement that writes is one PL/SQL block.
 *
 * Floats are held as `BINARY_DOUBLE` scalars, so NaN and the infinities need no stand-ins; only a given NaN needs
 * care, as Oracle finds NaN equal to itself.
 *
 * Where the graph stores them ([nullsEqualStored], [eraStored]), null-safe equality and era reads call the graph's
 * stored functions that [nullsEqualFunction], [eraFunction] and [eraDateFunction] define; otherwise their logic is
 * inlined. [callsStoredNullsEqual] and [callsStoredEra] tell whether the last compile called them.
 *
 * The graph's storage choices: [oracleRowsAsText] returns each row's `result` as text rather than `JSON`;
 * [oracleReencodeJson] re-encodes each properties document a statement writes through its text, so Oracle's own
 * scalar types (the doubles of floats) are stored as plain JSON numbers; [oracleReadsAsText] reads a string's text
 * as a `CLOB`, whole, rather than as a `VARCHAR2` of at most 4000 bytes.
 */
class OracleCypherCompiler(
    graph: String,
    private val nullsEqualStored: Boolean,
    private val eraStored: Boolean,
    indexedProperties: Set<Pair<String, String>>,
    encoder: CypherEncoder?,
    private val oracleRowsAsText: Boolean = false,
    private val oracleReencodeJson: Boolean = false,
    private val oracleReadsAsText: Boolean = false,
) : SqlCypherCompiler(graph, encoder) {

    /** Whether the last compile called the graph's stored null-safe equality. */
    var callsStoredNullsEqual: Boolean = false

    /** Whether the last compile called one of the graph's stored era functions. */
    var callsStoredEra: Boolean = false

    /**
     * The name the graph's stored null-safe equality is called by: a graph `g` gives
     * `g_nulls_equal`, which must match the name its function was created under.
     */
    private val storedNullsEqual = nullsEqualName(graph)

    /**
     * Kept in the given set's iteration order; [indexedEquality] takes the first entry whose path
     * text matches.
     */
    private val indexed = indexedProperties.map { (key, leaf) -> IndexedProperty(key, leaf) }

    /**
     * The empty id list a walk starts with, for both its node and its edge ids.
     */
    override val noIds: String = EMPTY_LIST

    /**
     * ORDER BY NULL asks for no order, so only the numbers' distinctness can be relied on, not
     * which row gets which.
     */
    override val rowNumber: String = "ROW_NUMBER() OVER (ORDER BY NULL)"

    /**
     * The era functions are named only when [eraStored], and each use marks [callsStoredEra];
     * `procedural` is passed as a lambda so it is read at each use, not now.
     */
    override val temporalSql: OracleTemporalSql =
        OracleTemporalSql(sharedList, { procedural }, graph.takeIf { eraStored }, { callsStoredEra = true })

    /** The compiled statement [sql] as it is run: its long-string reads rerouted and, with [oracleRowsAsText], its rows as text. */
    fun finished(sql: String): String {
        // Long-string reads are rerouted before any wrapping, in procedural statements too.
        val routed = OracleLongReads.routed(sql)
        // A procedural statement returns its rows through [returnRows], which already applies
        // [rowText], so only a plain query is wrapped here.
        return if (!oracleRowsAsText || procedural) routed else "SELECT ${rowText("cy_r.result")} AS result FROM (\n${routed.indent()}\n) cy_r"
    }

    override fun refusal(graph: String): String? = OracleDdl.refusal(graph)

    /** A row's `result` as the caller reads it. */
    private fun rowText(json: String) = if (oracleRowsAsText) "JSON_SERIALIZE($json RETURNING CLOB)" else json

    /**
     * EXTENDED makes Oracle read the `$numberDouble` objects that [written] produces as doubles
     * rather than as one-key objects.
     */
    override fun literalJson(value: Any?) = "JSON(${literal(written(value))} EXTENDED)"

    /**
     * The bound value is [parameterText]'s extended text, so it is read EXTENDED like a literal,
     * and the given text is not needed.
     */
    override fun parameterJson(marker: String, text: String?) = "JSON($marker EXTENDED)"

    /**
     * Binds the same text a literal would hold, so a bound float arrives as a double too.
     */
    override fun parameterText(value: Any?) = written(value)

    /** [value] as JSON text, each float as its extended `$numberDouble` object, so that Oracle holds it as a double. */
    private fun written(value: Any?): String = CypherJson.writeValueAsString(doubles(value), true, encoder)

    /**
     * Floats are written with Kotlin's `toString`, so NaN and the infinities become `NaN`,
     * `Infinity` and `-Infinity`; a Float is widened first, so 0.1f is written as
     * 0.10000000149011612. Map keys are kept; only values are rewritten.
     */
    private fun doubles(value: Any?): Any? = when (value) {
        is Double -> mapOf("\$numberDouble" to value.toString())
        is Float -> mapOf("\$numberDouble" to value.toDouble().toString())
        is Map<*, *> -> value.mapValues { doubles(it.value) }
        is Iterable<*> -> value.map(::doubles)
        is Array<*> -> value.map(::doubles)
        is DoubleArray -> value.map(::doubles)
        else -> value
    }

    override fun parameterCount(marker: String) = "CAST($marker AS NUMBER)"

    override fun comparable(value: Value.Json): String = value.sql

    override fun orderedJson(json: String) = json

    override fun scalar(sql: String) = "JSON_SCALAR($sql)"

    /** JSON_VALUE of [path] after [json]; a key read's own path is extended instead, so the read is one. */
    private fun valueOf(json: String, path: String, returning: String = ""): String {
        // A key read is folded into one path: `JSON_QUERY(n.props, '$.age' RETURNING JSON)` with
        // `.type()` becomes `JSON_VALUE(n.props, '$.age.type()')`.
        val read = KEY_READ.matchEntire(json)
        return if (read != null) {
            "JSON_VALUE(${read.groupValues[1]}, '${read.groupValues[2]}$path'$returning)"
        } else {
            "JSON_VALUE($json, '\$$path'$returning)"
        }
    }

    /** Oracle's own type name, `double` and `float` among them. */
    private fun kind(json: String) = valueOf(json, ".type()")

    override fun typeOf(json: String) = numbered(kind(json))

    /** An Oracle type name as Cypher's: a double or a float is a number. */
    private fun numbered(kind: String) = "DECODE($kind, 'double', 'number', 'float', 'number', $kind)"

    /**
     * A missing value has a NULL type and counts as JSON null too.
     */
    override fun isJsonNull(json: String) = "NVL(${kind(json)}, 'null') = 'null'"

    /**
     * A missing value also fails `<>`, so it stays NULL; only a present non-null value is kept.
     */
    override fun nullIfJsonNull(json: String) = shared(json) { (value) ->
        "CASE WHEN ${kind(value)} <> 'null' THEN $value END"
    }

    /**
     * `.numberOnly()` matches numbers alone, so a string such as '12' gives NULL rather than an
     * error.
     */
    override fun number(json: String): String = valueOf(json, ".numberOnly()", " RETURNING NUMBER")

    /** [json] as a SQL double: NaN and the infinities too. */
    private fun double(json: String) = valueOf(json, ".numberOnly()", " RETURNING BINARY_DOUBLE")

    /**
     * Null when non-finite values are not in play; callers then add no NaN test.
     */
    override fun bareNaN(json: String) = if (nonFinite) "(${double(json)} IS NAN)" else null

    override fun jsonEquals(x: String, y: String) = "JSON_EQUAL($x, $y)"

    /** Equality with a [given] value holding NaN, which equals nothing, is never true. */
    override fun givenEquals(x: String, y: String, given: Any): String =
        if (!holds(given, OracleGivenEqualsIsNaN)) super.givenEquals(x, y, given) else unequal(x, y)

    /** An item of a [given] list that holds NaN equals nothing. */
    override fun givenItemEquals(x: String, y: String, position: String, given: List<*>, equal: String): String =
        if (given.none { holds(it, OracleGivenItemEqualsIsNaN) }) equal else "CASE WHEN ${givenItemsTest(position, given)} THEN ${unequal(x, y)} ELSE $equal END"

    /** Whether the item at [position] (from 1) of the [given] list holds NaN. */
    private fun givenItemsTest(position: String, given: List<*>) =
        given.indices.filter { holds(given[it], OracleGivenItemsIsNaN) }.joinToString(", ", "$position IN (", ")") { "${it + 1}" }

    /** FALSE, or NULL where either side is. */
    private fun unequal(x: String, y: String) = "CASE WHEN $x IS NOT NULL AND $y IS NOT NULL THEN FALSE END"

    /** Whether [given], or any value inside it, is a float that [test] picks. */
    private fun holds(given: Any?, test: (Double) -> Boolean): Boolean = when (given) {
        is Double -> test(given)
        is Float -> test(given.toDouble())
        is Map<*, *> -> given.values.any { holds(it, test) }
        is Iterable<*> -> given.any { holds(it, test) }
        is Array<*> -> given.any { holds(it, test) }
        is DoubleArray -> given.any(test)
        else -> false
    }

    /**
     * 'number' is Oracle's own kind, not [typeOf]'s, so 2.0 held as a double is not integral,
     * while the NUMBER 2 is.
     */
    override fun integral(json: String) = shared(json) { (value) ->
        "(${kind(value)} = 'number' AND ${number(value)} = TRUNC(${number(value)}))"
    }

    /**
     * With [oracleReadsAsText] the string comes back whole as a CLOB; otherwise as a VARCHAR2 of
     * at most 4000 bytes.
     */
    override fun text(json: String): String = string(json, oracleReadsAsText)

    /** The string [json] holds, [whole] as a CLOB, else as a VARCHAR2, which orders and compares. */
    private fun string(json: String, whole: Boolean) = valueOf(json, ".stringOnly()", if (whole) " RETURNING CLOB" else "")

    override fun boolOf(json: String): String = valueOf(json, ".booleanOnly()", " RETURNING BOOLEAN")

    override fun float(sql: String) = "TO_BINARY_DOUBLE($sql)"

    /** A sum holding a float, or past a Long's range, is a float. */
    override fun sum(json: String, distinct: String): String {
        val value = number(json)
        val sum = "SUM($distinct$value)"
        // One value Oracle holds as a double or a float is enough to make the whole sum a double.
        val floats = "COUNT(CASE WHEN ${kind(json)} IN ('double', 'float') THEN 1 END) > 0"

        // The integer branch gives 0 for a group with no numbers; 1 and 2.5 give the double 3.5.
        return "CASE WHEN ${passesLong(value, distinct)} OR $floats THEN ${scalar(float(sum))} ELSE ${scalar("COALESCE($sum, 0)")} END"
    }

    /** Two integers give an integer for `-` and `*`; anything else is worked out in doubles, whose division by zero gives NaN or an infinity. */
    override fun arithmetic(a: String, b: String, operator: String): String = shared(a, b) { (x, y) ->
        val doubles = scalar(if (operator == "^") "POWER(${double(x)}, ${double(y)})" else "(${double(x)} $operator ${double(y)})")
        // `/` and `^` always work in doubles, so 7 / 2 gives 3.5 and 2 ^ 3 gives 8.0; other
        // operators on two NUMBERs go to the base class.
        if (operator == "/" || operator == "^") doubles else
            "CASE WHEN ${kind(x)} = 'number' AND ${kind(y)} = 'number' THEN ${super.arithmetic(x, y, operator)} ELSE $doubles END"
    }

    /**
     * An empty list is the constant; NULL ON NULL keeps a null item in place, so `[1, null]` keeps
     * both positions.
     */
    override fun jsonArray(items: List<String>): String =
        if (items.isEmpty()) EMPTY_LIST else "JSON_ARRAY(${items.joinToString(", ")} NULL ON NULL RETURNING JSON)"

    /**
     * An empty map is the constant; NULL ON NULL keeps a key whose value is null, so `{a: null}`
     * keeps `a`.
     */
    override fun jsonObject(entries: List<Pair<String, String>>): String = if (entries.isEmpty()) {
        "JSON('{}')"
    } else {
        "JSON_OBJECT(${entries.joinToString(", ") { (k, v) -> "${literal(k)} VALUE $v" }} NULL ON NULL RETURNING JSON)"
    }

    /**
     * With no entries the document is returned unchanged; otherwise each key is SET in one
     * JSON_TRANSFORM.
     */
    override fun withEntries(json: String, entries: List<Pair<String, String>>) = if (entries.isEmpty()) json else
        "JSON_TRANSFORM($json, ${entries.joinToString(", ") { (k, v) -> "SET ${OracleSql.path(k)} = $v" }})"

    /**
     * This exact shape is what KEY_READ and PROPERTY_READ match; changing it turns off the
     * single-read and indexed-equality shortcuts.
     */
    override fun propertyOf(json: String, key: String) = "JSON_QUERY($json, ${OracleSql.path(key)} RETURNING JSON)"

    /** The item at [index], counted from the end when negative. */
    override fun element(json: String, index: String) = shared(json, number(index)) { (list, at) ->
        "(SELECT ce.item FROM ${elements(list, "ce")} WHERE ce.item_no = CASE WHEN $at < 0 THEN ${listSize(list)} + $at + 1 ELSE $at + 1 END)"
    }

    /** The entry under a key known only when the statement runs: the map with every other key removed, then its one value. */
    override fun keyed(json: String, key: String): String = shared(json, text(key)) { (map, name) ->
        val others = "(SELECT JSON_OBJECTAGG(k.key VALUE NULL NULL ON NULL RETURNING JSON) FROM ${keyRows(map, "k")} WHERE k.key <> $name)"
        "JSON_QUERY(JSON_MERGEPATCH($map, COALESCE($others, JSON('{}'))), '\$.*' RETURNING JSON)"
    }

    /** The keys of the map [json] as rows named [alias], with the column `key`: the paths of its data guide one step long. */
    private fun keyRows(json: String, alias: String) =
        "(SELECT CASE WHEN SUBSTR(g.path, 3, 1) = '\"' THEN JSON_VALUE('[' || SUBSTR(g.path, 3) || ']', '\$[0]') ELSE SUBSTR(g.path, 3) END AS key " +
            "FROM JSON_TABLE((SELECT JSON_DATAGUIDE($json) FROM dual), '\$[*]' COLUMNS (path VARCHAR2(4000) PATH '\$.\"o:path\"')) g " +
            "WHERE REGEXP_LIKE(g.path, ${literal(TOP_KEY)})) $alias"

    override fun hasLabel(labels: String, label: String) = OracleSql.holdsLabel(labels, label)

    override fun keyJoin(table: String, row: String, key: String, id: String) =
        lateral("SELECT * FROM $table $row WHERE $row.$key = $id", row, true, emptyList())

    override fun endProbe(rows: String, row: String, end: String, id: String) =
        lateral("SELECT * FROM $rows $row WHERE $row.$end = $id", row, false, emptyList())

    /**
     * A read of one property the graph indexes, compared as the index holds it: a `number` leaf as a NUMBER, any
     * other as text.
     */
    override fun indexedEquality(property: String, value: String, of: IndexedProperty?): String? {
        // Only a read of some `alias.props` by a plain or quoted key qualifies; anything else
        // gives null, and the caller's general equality is used.
        val read = PROPERTY_READ.matchEntire(property) ?: return null
        val (alias, path) = read.destructured
        // An explicit [of] wins; otherwise the path text must equal the indexed key's path
        // exactly.
        val index = of ?: indexed.firstOrNull { OracleSql.path(it.jsonKey) == path } ?: return null
        // A `number` leaf is compared as NUMBER on both sides, so 1 and 1.0 are equal.
        return if (index.leafType == "number") {
            "JSON_VALUE($alias.props, $path RETURNING NUMBER) = ${number(value)}"
        } else {
            "JSON_VALUE($alias.props, $path) = ${valueOf(value, "")}"
        }
    }

    /**
     * Only a scalar value can use the index; a list or a map gives null and takes the general
     * equality.
     */
    override fun indexedEqualityOfAny(property: String, value: String, of: IndexedProperty?, scalar: Boolean): String? =
        if (!scalar) null else indexedEquality(property, value, of)

    /**
     * Only a whole number within a Long's magnitude is a key: 3 is kept, while 2.5 or 1e19 gives
     * NULL.
     */
    override fun keyValue(json: String): String = shared(number(json)) { (value) ->
        "CASE WHEN $value = TRUNC($value) AND ABS($value) <= 9223372036854775807 THEN $value END"
    }

    /**
     * FOR ORDINALITY numbers items from 1, which [element] and the ORDER BY clauses rely on.
     */
    override fun elements(json: String, alias: String) =
        "JSON_TABLE($json, '\$[*]' COLUMNS (item_no FOR ORDINALITY, item JSON PATH '\$')) $alias"

    /**
     * 0 becomes `$[0]`, -1 becomes `$[last]` and -3 becomes `$[last-2]`.
     */
    override fun itemAt(json: String, index: Int) =
        "JSON_QUERY($json, '\$[${if (index >= 0) "$index" else if (index == -1) "last" else "last${index + 1}"}]' RETURNING JSON)"

    /**
     * Returns a NUMBER, not JSON; [idCount] and `size` wrap it with JSON_SCALAR before returning
     * it.
     */
    override fun listSize(json: String) = "JSON_VALUE($json, '\$.size()' RETURNING NUMBER)"

    /** Whether a JSON `null` stands anywhere in [json]: a `null` token outside its strings. */
    override fun holdsNull(json: String) =
        "REGEXP_LIKE(JSON_SERIALIZE($json RETURNING CLOB), '^([^\"]|\"([^\"\\\\]|\\\\.)*\")*null')"

    /**
     * Deep three-valued equality: any unequal pair makes it FALSE, else any null makes it NULL. The graph's stored
     * function walks lists and maps alike; inline, lists are walked by position, while maps holding a null whose
     * other entries Oracle's `JSON_EQUAL` cannot settle give NULL.
     */
    override fun nullsEqual(x: String, y: String, equals: (String, String) -> String): String {
        // When the graph stores the function it is simply called, and the flag records that this
        // compile needs it.
        if (nullsEqualStored) {
            callsStoredNullsEqual = true
            return "$storedNullsEqual($x, $y)"
        }
        fun items(json: String, alias: String) =
            "JSON_TABLE($json, '\$[*]' COLUMNS (n FOR ORDINALITY, v JSON PATH '\$', t VARCHAR2(20) PATH '\$.type()')) $alias"

        // Maps are not walked inline: JSON_EQUAL decides, and any null in either map turns the
        // answer into NULL. `{a: 1, b: null}` against `{a: 2, b: null}` gives NULL, not FALSE, and
        // `{a: null}` against itself also gives NULL.
        val map = "CASE WHEN JSON_EQUAL(eqw.a, eqw.b) THEN CASE WHEN ${holdsNull("eqw.a")} THEN NULL ELSE TRUE END " +
            "WHEN ${holdsNull("eqw.a")} OR ${holdsNull("eqw.b")} THEN NULL ELSE FALSE END"
        // The order of the tests matters: a missing side gives FALSE before a null gives NULL, and
        // kinds that differ give FALSE before any comparison. An array pair only compares sizes
        // here, because its items arrive as their own rows.
        val pair = "CASE WHEN eqw.ta IS NULL OR eqw.tb IS NULL THEN FALSE WHEN eqw.ta = 'null' OR eqw.tb = 'null' THEN NULL " +
            "WHEN ${otherKinds("eqw.ta", "eqw.tb")} THEN FALSE WHEN eqw.ta = 'array' THEN (${listSize("eqw.a")} = ${listSize("eqw.b")}) " +
            "WHEN eqw.ta = 'object' THEN $map ELSE (${equals("eqw.a", "eqw.b")}) END"
        // Each pair of equal-sized arrays adds its items as new rows, matched by position. Any
        // FALSE row wins, else any NULL, else TRUE. `[1, null]` against `[2, null]` is FALSE.
        return "(WITH eqw (a, b, ta, tb) AS (SELECT $x, $y, ${kind(x)}, ${kind(y)} FROM dual UNION ALL " +
            "SELECT eqa.v, eqb.v, eqa.t, eqb.t FROM eqw, ${items("eqw.a", "eqa")}, ${items("eqw.b", "eqb")} " +
            "WHERE eqa.n = eqb.n AND eqw.ta = 'array' AND eqw.tb = 'array' AND ${listSize("eqw.a")} = ${listSize("eqw.b")}) " +
            "SELECT CASE WHEN COUNT(CASE WHEN NOT eqt.v THEN 1 END) > 0 THEN FALSE WHEN COUNT(CASE WHEN eqt.v IS NULL THEN 1 END) > 0 THEN NULL ELSE TRUE END " +
            "FROM (SELECT $pair AS v FROM eqw) eqt)"
    }

    /** Whether two of Oracle's type names are of different Cypher kinds. */
    private fun otherKinds(a: String, b: String) = "${numbered(a)} <> ${numbered(b)}"

    /**
     * NULL ON NULL keeps nulls, so 1, null, 2 gives `[1, null, 2]`. No rows gives `[]` through the
     * COALESCE.
     */
    override fun aggregateList(value: String, order: String?) =
        "COALESCE(JSON_ARRAYAGG($value${order?.let { " ORDER BY $it" } ?: ""} NULL ON NULL RETURNING JSON), $EMPTY_LIST)"

    /**
     * ABSENT ON NULL drops nulls, so 1, null, 2 gives `[1, 2]`. No rows gives `[]`.
     */
    override fun collect(value: String, order: String?) =
        "COALESCE(JSON_ARRAYAGG($value${order?.let { " ORDER BY $it" } ?: ""} ABSENT ON NULL RETURNING JSON), $EMPTY_LIST)"

    override fun joinedTexts(text: String, order: String) = "LISTAGG($text, '') WITHIN GROUP (ORDER BY $order)"

    /** Keeps each item's first occurrence; every NaN is kept, as NaN equals nothing. */
    override fun distinctItems(list: String, temporal: Boolean) = shared(list) { (items) ->
        val nan = bareNaN("e.item")?.let { "$it OR " } ?: ""
        "(SELECT ${aggregateList("e.item", "e.item_no")} FROM ${elements(items, "e")} " +
            "WHERE ${nan}NOT EXISTS (SELECT 1 FROM ${elements(items, "f")} WHERE f.item_no < e.item_no AND JSON_EQUAL(f.item, e.item)))"
    }

    /** The items of [list] at the first position of each distinct value in [identities]. */
    override fun firstOfEach(list: String, identities: String): String = shared(identities) { (ids) ->
        val nan = bareNaN("e.item")?.let { "$it OR " } ?: ""
        "(SELECT ${aggregateList("v.item", "v.item_no")} FROM ${elements(list, "v")}, ${elements(ids, "e")} " +
            "WHERE e.item_no = v.item_no AND (${nan}NOT EXISTS (SELECT 1 FROM ${elements(ids, "f")} WHERE f.item_no < e.item_no AND JSON_EQUAL(f.item, e.item))))"
    }

    override fun extreme(value: String, min: Boolean, key: String?): String {
        val direction = if (min) "ASC" else "DESC"
        // Values are ordered by [kindOrder] first, then, without a key, strings by their bytes,
        // then by the key or the value; the string term is NULL for non-strings, which leaves them
        // to the last term.
        val order = listOfNotNull(
            kindOrder(value),
            bytewise(string(value, false)).takeIf { key == null },
            key ?: value
        ).joinToString(", ") { "$it $direction" }

        // JSON nulls and missing values are left out of the aggregate, so they never win; the
        // first item after ASC is the minimum, after DESC the maximum.
        return "JSON_QUERY(JSON_ARRAYAGG(CASE WHEN NVL(${kind(value)}, 'null') <> 'null' THEN $value END ORDER BY $order ABSENT ON NULL RETURNING JSON), '\$[0]' RETURNING JSON)"
    }

    /**
     * A BINARY sort orders by bytes, whatever the session's linguistic sort.
     */
    override fun bytewise(text: String) = "NLSSORT($text, 'NLS_SORT=BINARY')"

    /**
     * Only [a]'s kind picks the branch, so [b] must be of the same Cypher kind, as [listOrder]
     * ensures. Booleans compare as text, so 'false' < 'true' puts false first.
     */
    override fun ordered(x: String, operator: String, y: String): String = shared(x, y) { (a, b) ->
        // NaN orders with nothing, and an infinity, which no NUMBER holds, orders as a double.
        val nan = if (nonFinite) "WHEN ${bareNaN(a)} OR ${bareNaN(b)} THEN FALSE " +
            "WHEN ${double(a)} IS INFINITE OR ${double(b)} IS INFINITE THEN ${double(a)} $operator ${double(b)} " else ""
        "CASE WHEN ${kind(a)} = 'string' THEN ${bytewise(string(a, false))} $operator ${bytewise(string(b, false))} " +
            "WHEN ${kind(a)} = 'boolean' THEN JSON_SERIALIZE($a) $operator JSON_SERIALIZE($b) ${nan}" +
            "ELSE ${number(a)} $operator ${number(b)} END"
    }

    /** -1, 0 or 1 by the first pair of items, walked depth first, at which [x] and [y] differ; NULL where that pair does not order. */
    override fun listOrder(x: String, y: String): String {
        val nan = if (nonFinite) " OR ${bareNaN("low.a")} OR ${bareNaN("low.b")}" else ""
        // The rows that can decide an order: a missing side, kinds that differ, a null, unequal
        // scalars, or a NaN. Equal scalars and arrays, which are walked instead, are skipped.
        val unequal = "low.ta IS NULL OR low.tb IS NULL OR ${otherKinds("low.ta", "low.tb")} OR low.ta = 'null' OR " +
            "low.ta <> 'array' AND NOT JSON_EQUAL(low.a, low.b)$nan"
        // A missing item on [x]'s side makes [x] the shorter list and so the smaller one; a mix of
        // kinds, a non-scalar or a NaN does not order.
        val order = "CASE WHEN low.ta IS NULL THEN -1 WHEN low.tb IS NULL THEN 1 WHEN ${otherKinds("low.ta", "low.tb")} OR " +
            "low.ta NOT IN ('number', 'double', 'float', 'string', 'boolean')$nan THEN NULL WHEN ${ordered("low.a", "<", "low.b")} THEN -1 ELSE 1 END"

        fun items(json: String, alias: String) =
            "JSON_TABLE($json, '\$[*]' COLUMNS (n FOR ORDINALITY, v JSON PATH '\$', t VARCHAR2(20) PATH '\$.type()')) $alias"

        // Positions are taken from the longer list, so an item past the end of the shorter one
        // still gets a row, with a NULL type.
        val longer = "CASE WHEN ${listSize("low.a")} >= ${listSize("low.b")} THEN low.a ELSE low.b END"
        // Each level appends a 10-digit zero-padded position, so text order of `place` is
        // depth-first order. The root's '' is NULL in Oracle, hence NULLS FIRST. `[1, 2]` against
        // `[1]` is decided at place '0000000002' and gives 1.
        return "(WITH low (a, b, ta, tb, place) AS (SELECT $x, $y, ${kind(x)}, ${kind(y)}, CAST('' AS VARCHAR2(4000)) FROM dual UNION ALL " +
            "SELECT loa.v, lob.v, loa.t, lob.t, low.place || LPAD(lop.n, 10, '0') FROM low " +
            "CROSS JOIN JSON_TABLE($longer, '\$[*]' COLUMNS (n FOR ORDINALITY)) lop " +
            "LEFT JOIN ${items("low.a", "loa")} ON loa.n = lop.n LEFT JOIN ${items("low.b", "lob")} ON lob.n = lop.n " +
            "WHERE low.ta = 'array' AND low.tb = 'array') " +
            "SELECT CASE WHEN COUNT(*) = 0 THEN 0 ELSE MIN(los.o) END FROM (SELECT $order AS o FROM low WHERE $unequal ORDER BY low.place NULLS FIRST FETCH FIRST 1 ROWS ONLY) los)"
    }

    /** Oracle orders `JSON` values itself, strings by their code points. */
    override fun sortKey(json: String): String = nullIfJsonNull(json)

    override fun listSortKey(json: String): String = nullIfJsonNull(json)

    /**
     * Branch order matters: two numbers add, arrays concatenate or append, and only then do
     * strings and numbers join as text. Each side's own given value goes first in its pair.
     */
    override fun add(a: String, b: String, given: Pair<Any?, Any?>): String = shared(a, b) { (x, y) ->
        "CASE WHEN ${typeOf(x)} = 'number' AND ${typeOf(y)} = 'number' THEN ${arithmetic(x, y, "+")} " +
            "WHEN ${kind(x)} = 'array' AND ${kind(y)} = 'array' THEN ${concatenated(x, y)} " +
            "WHEN ${kind(x)} = 'array' THEN ${appended(x, y)} " +
            "WHEN ${kind(y)} = 'array' THEN ${concatenated(jsonArray(listOf(x)), y)} " +
            "WHEN ${typeOf(x)} IN ('string', 'number') AND ${typeOf(y)} IN ('string', 'number') THEN " +
            "JSON_SCALAR(${summedText(x, given)} || ${summedText(y, given.second to given.first)}) END"
    }

    /** The items of [a], then those of [b]. */
    private fun concatenated(a: String, b: String) =
        "(SELECT ${aggregateList("cy_cat.item", "cy_cat.part, cy_cat.item_no")} FROM (" +
            "SELECT 1 AS part, ca.item_no, ca.item FROM ${elements(a, "ca")} UNION ALL " +
            "SELECT 2, cb.item_no, cb.item FROM ${elements(b, "cb")}) cy_cat)"

    /**
     * Strings are read raw, and numbers are written by [asText] in Java's notation.
     */
    private fun summedText(json: String, given: Pair<Any?, Any?>): String =
        summedText(json, given.first, given.second, { valueOf(it, "") }, ::asText)

    /** A value as `toString` writes it: floats in Java's notation, NaN and the infinities by name. */
    private fun asText(json: String): String = shared(json) { (x) ->
        val double = double(x)
        "CASE WHEN ${kind(x)} IN ('double', 'float') THEN CASE WHEN $double IS NAN THEN 'NaN' " +
            "WHEN $double IS INFINITE THEN CASE WHEN $double > 0 THEN 'Infinity' ELSE '-Infinity' END " +
            "ELSE ${shared(number(x)) { (n) -> floatText(n) }} END ELSE ${valueOf(x, "")} END"
    }

    /** A float's text: plain between 0.001 and 10^7, scientific otherwise. */
    private fun floatText(n: String): String {
        // TO_CHAR's scientific form, such as ' 1.0000000000000000E+10'.
        val scientific = "TO_CHAR($n, '9.9999999999999999EEEE')"
        // The zeros are trimmed and a bare trailing point gets '.0', so the mantissa of 1e10 is
        // '1.0'.
        val mantissa = "REGEXP_REPLACE(RTRIM(TRIM(REGEXP_SUBSTR($scientific, '[^E]+')), '0'), '\\.\$', '.0')"
        // Zero is written directly. 12.5 gives '12.5', 3 gives '3.0', 1e10 gives '1.0E10' and
        // 0.0001 gives '1.0E-4', since TO_NUMBER drops the exponent's sign and leading zeros.
        return "CASE WHEN $n = 0 THEN '0.0' WHEN ABS($n) >= 0.001 AND ABS($n) < 10000000 THEN TO_CHAR($n, 'FM9999990.0999999999999999999999') " +
            "ELSE $mantissa || 'E' || TO_NUMBER(REGEXP_SUBSTR($scientific, '[^E]+\$')) END"
    }

    /**
     * Each id becomes `{key: id}`, in the list's order.
     */
    override fun idTokens(ids: String, key: String): String =
        "(SELECT ${aggregateList("JSON_OBJECT(${literal(key)} VALUE t.id RETURNING JSON)", "t.ord")} FROM ${idRows(ids, "t")})"

    /**
     * MOD keeps the dividend's sign: MOD(-7, 3) is -1, and MOD(x, 0) is x.
     */
    override fun modulo(a: String, b: String): String = "MOD($a, $b)"

    override fun startsWith(a: String, b: String) = "(INSTR($a, $b) = 1)"

    /**
     * SUBSTR with a negative start longer than the text gives NULL, hence the explicit FALSE: 'ab'
     * does not end with 'xab'.
     */
    override fun endsWith(a: String, b: String) = shared(a, b) { (x, y) ->
        "CASE WHEN LENGTH($y) > LENGTH($x) THEN FALSE ELSE SUBSTR($x, -LENGTH($y)) = $y END"
    }

    override fun containsText(a: String, b: String) = "(INSTR($a, $b) > 0)"

    /**
     * Names not written here give null. toInteger truncates toward zero (-2.7 gives -2). keys are
     * sorted by key. The size of '' is 0, since Oracle reads an empty text as NULL.
     */
    override fun function(name: String, json: String): String? = when (name) {
        "tointeger" -> scalar("TRUNC(${numeric(json)})")
        "tofloat" -> scalar(float(numeric(json)))
        "toupper" -> "JSON_SCALAR(UPPER(${text(json)}))"
        "tolower" -> "JSON_SCALAR(LOWER(${text(json)}))"
        "tostring" -> "JSON_SCALAR(${asText(json)})"
        "last" -> itemAt(json, -1)
        "head" -> itemAt(json, 0)
        "abs" -> shared(json) { (value) -> "CASE WHEN ${kind(value)} = 'number' THEN ${scalar("ABS(${number(value)})")} ELSE ${scalar("ABS(${double(value)})")} END" }
        "trim" -> "JSON_SCALAR(TRIM(${text(json)}))"
        "keys" -> shared(json) { (value) ->
            keysOrFailure(typeOf(value), "(SELECT ${aggregateList("k.key", "k.key")} FROM ${keyRows(value, "k")})")
        }
        "size" -> shared(json) { (value) ->
            "CASE ${kind(value)} WHEN 'array' THEN JSON_SCALAR(${listSize(value)}) WHEN 'string' THEN JSON_SCALAR(NVL(LENGTH(${text(value)}), 0)) END"
        }
        else -> null
    }

    /** A number, or a string that reads as one. */
    private fun numeric(json: String) = shared(json) { (value) ->
        "CASE WHEN ${typeOf(value)} = 'number' THEN ${number(value)} " +
            "WHEN REGEXP_LIKE(${text(value)}, ${literal(NUMERIC_TEXT)}) THEN TO_NUMBER(TRIM(${text(value)})) END"
    }

    /** Oracle's doubles hold NaN and the infinities, so a statement given them may write them too. */
    override fun nonFiniteWorkedOut(writes: Boolean) = true

    /** Never called: [nonFiniteWorkedOut] keeps every statement. */
    override fun refuseNonFiniteWrite(parameters: Map<String, Any?>) = Unit

    /**
     * Oracle takes OFFSET before FETCH; either may be absent.
     */
    override fun page(skip: String?, limit: String?): List<String> = listOfNotNull(
        skip?.let { "OFFSET $it ROWS" },
        limit?.let { "FETCH NEXT $it ROWS ONLY" }
    )

    override fun ids(id: String) = "JSON_ARRAY($id RETURNING JSON)"

    /**
     * At least one list is required: reduce throws on an empty list.
     */
    override fun joinIds(lists: List<String>) = lists.reduce { a, b -> concatenated(a, b) }

    /**
     * A NULL list stays NULL; ids are read as NUMBER and gathered again in their original order.
     */
    override fun storeIds(json: String): String = shared(json) { (value) ->
        "CASE WHEN $value IS NOT NULL THEN (SELECT ${aggregateList("x.id", "x.ord")} FROM ${idRows(value, "x")}) END"
    }

    /**
     * PASSING binds [id] as the path variable `$id`.
     */
    override fun idIn(id: String, list: String) = "JSON_EXISTS($list, '\$[*]?(@ == \$id)' PASSING $id AS \"id\")"

    override fun idsOverlap(a: String, b: String) =
        "EXISTS (SELECT 1 FROM ${idRows(a, "oa")}, ${idRows(b, "ob")} WHERE oa.id = ob.id)"

    override fun idCount(list: String) = scalar(listSize(list))

    override fun idRows(list: String, alias: String) =
        "JSON_TABLE($list, '\$[*]' COLUMNS (ord FOR ORDINALITY, id NUMBER PATH '\$')) $alias"

    /**
     * A variable-length walk as a recursive query that reuses no edge along a path. Its step joins each hop's edges on
     * their near end, not through [endProbe]'s lateral view: Oracle's recursive member takes no subquery that reads the
     * query's own row.
     */
    override fun walk(walk: Walk): Walked {
        val step = walk.step
        val (_, reached, distinct) = steps(walk, "$step.nid")
        // The first hop joins on the current node, and each later hop joins on the node reached by
        // the hop before it.
        val joins = walk.hops.mapIndexed { i, hop -> "JOIN ${hop.rows} ${hop.edge} ON ${hop.edge}.${hop.near} = ${(listOf("$step.nid") + reached)[i]}" }
        val eids = walk.hops.map { "${it.edge}.eid" }
        // No edge already on the path may be taken again, which also ends the recursion on cycles
        // when there is no maximum.
        val collection = eids.map { "NOT ${idIn(it, "$step.eids")}" } + distinct

        // A row at the maximum depth grows no further; without a maximum only edge reuse stops the
        // walk.
        val max = walk.max?.let { "$step.depth < $it" }
        val conditions = collection + listOfNotNull(max) + walk.conditions

        // Walking backwards prepends: the ids are reversed and each is inserted at `$[0]`, so e1
        // and e2 end up as `[e1, e2, …]`, in path order.
        fun grown(list: String, ids: List<String>) = if (walk.backwards) {
            "JSON_TRANSFORM($list, ${ids.reversed().joinToString(", ") { "INSERT '\$[0]' = $it" }})"
        } else {
            "JSON_TRANSFORM($list, ${ids.joinToString(", ") { "APPEND '\$' = $it" }})"
        }

        // The seed row is depth 0 with empty lists. The minimum is applied only in the outer
        // SELECT, so shorter rows still grow.
        val text = listOf(
            "WITH $step (nid, depth, nids, eids) AS (",
            "    SELECT ${walk.from}, 0, $noIds, $noIds FROM dual",
            "    UNION ALL",
            if (walk.backwards) {
                "    SELECT ${reached.single()}, $step.depth + 1, ${grown("$step.nids", listOf("$step.nid"))}, ${grown("$step.eids", eids)}"
            } else {
                "    SELECT ${reached.last()}, $step.depth + 1, ${grown("$step.nids", reached)}, ${grown("$step.eids", eids)}"
            },
            "    FROM $step",
            joins.joinToString("\n") { "    $it" },
            "    WHERE ${conditions.joinToString(" AND ")}",
            ")",
            "SELECT nid, nids, eids FROM $step WHERE depth >= ${walk.min}"
        ).joinToString("\n")

        return Walked(
            "LATERAL (\n${text.indent()}\n) ${walk.name}",
            "${walk.name}.nid = ${walk.to}",
            "${walk.name}.eids",
            "${walk.name}.nids"
        )
    }

    /**
     * A node with a NULL id, as from an unmatched optional, gives NULL; IGNORE ON NULL leaves out
     * a NULL stamp.
     */
    override fun nodeJson(node: Value.Node) = "CASE WHEN ${node.nid} IS NOT NULL THEN " +
        "JSON_TRANSFORM(${node.props}, SET ${OracleSql.path(STAMP)} = ${node.stamp} IGNORE ON NULL) END"

    /** The fold reads no column of the row it stands in: the list and the row's [context] travel with it. */
    override fun reduce(name: String, initial: String, list: String, step: (acc: String, item: String) -> String, context: () -> String, contextStep: (field: String, acc: String, item: String) -> String): String =
        shared(list) { (items) ->
            val text = listOf(
                "WITH $name (i, acc, list, context) AS (",
                "    SELECT 0, $initial, $items, ${context()} FROM dual",
                "    UNION ALL",
                "    SELECT $name.i + 1, ${contextStep("$name.context", "$name.acc", "${name}_e.item")}, $name.list, $name.context " +
                    "FROM $name JOIN ${elements("$name.list", "${name}_e")} ON ${name}_e.item_no = $name.i + 1",
                ")",
                "SELECT acc FROM $name ORDER BY i DESC FETCH FIRST 1 ROWS ONLY"
            ).joinToString("\n")

            // A value that is not a list yields NULL.
            "CASE WHEN ${kind(items)} = 'array' THEN (\n${text.indent()}\n) END"
        }

    /**
     * range(1, 10, 3) makes FLOOR(9 / 3) + 1 = 4 rows: 1, 4, 7, 10. A step pointing away from [to]
     * fails the WHERE and gives `[]`.
     */
    override fun range(from: String, to: String, step: String) = shared(from, to, step) { (f, t, s) ->
        "(SELECT ${aggregateList("r.g", "r.o")} FROM (SELECT $f + (LEVEL - 1) * $s AS g, LEVEL AS o FROM dual " +
            "CONNECT BY LEVEL <= FLOOR(($t - $f) / $s) + 1) r WHERE ($t - $f) / $s >= 0)"
    }

    override fun boundSelect(columns: String) = "SELECT $columns FROM dual"

    /** A Java pattern as Oracle's: anchored to the whole text, its leading flags passed as match parameters. */
    override fun matches(text: String, pattern: String): String = shared(pattern) { (p) ->
        "REGEXP_LIKE($text, '^(' || REGEXP_REPLACE($p, '^\\(\\?[a-z]+\\)', '') || ')\$', " +
            "NVL(TRANSLATE(REGEXP_SUBSTR($p, '^\\(\\?([a-z]+)\\)', 1, 1, NULL, 1), 'sd', 'n'), 'c'))"
    }

    /** The parts of [text] between [separator]s, spliced into a JSON array through their escaped texts. */
    override fun split(text: String, separator: String): String = shared(text, separator) { (a, b) ->
        fun inner(value: String) = "SUBSTR(JSON_SERIALIZE(JSON_SCALAR($value)), 2, LENGTH(JSON_SERIALIZE(JSON_SCALAR($value))) - 2)"
        "CASE WHEN $b IS NOT NULL THEN JSON('[\"' || REPLACE(${inner(a)}, ${inner(b)}, '\",\"') || '\"]') END"
    }

    override fun reverseText(text: String) = shared(text) { (t) ->
        "(SELECT LISTAGG(SUBSTR($t, LEVEL, 1), '') WITHIN GROUP (ORDER BY LEVEL DESC) FROM dual CONNECT BY LEVEL <= LENGTH($t))"
    }

    /**
     * SYS_GUID's 32 hex digits, split 8-4-4-4-12 and lowercased.
     */
    override fun uuid() =
        "LOWER(REGEXP_REPLACE(RAWTOHEX(SYS_GUID()), '(.{8})(.{4})(.{4})(.{4})(.{12})', '\\1-\\2-\\3-\\4-\\5'))"

    override fun math(name: String, numbers: List<String>): String {
        // Every argument becomes a BINARY_DOUBLE first, so each result is a double.
        val a = numbers.map { float(it) }

        // Names not listed map to the Oracle function of the same name, so `sin` becomes SIN. The
        // degrees and radians factors are 180/π and π/180.
        return when (name) {
            "log" -> "LN(${a[0]})"
            "log10" -> "LOG(10, ${a[0]})"
            "exp" -> "EXP(${a[0]})"
            "cot" -> "(1 / TAN(${a[0]}))"
            "degrees" -> "(${a[0]} * 57.29577951308232)"
            "radians" -> "(${a[0]} * 0.017453292519943295)"
            "atan2" -> "ATAN2(${a[0]}, ${a[1]})"
            "haversin" -> "((1 - COS(${a[0]})) / 2)"
            else -> "${name.uppercase()}(${a[0]})"
        }
    }

    /**
     * GREATEST keeps the start at 1 or more, so right('abc', 5) gives 'abc'.
     */
    override fun rightText(text: String, count: String) = shared(text, count) { (t, n) ->
        "SUBSTR($t, GREATEST(LENGTH($t) - $n + 1, 1))"
    }

    /** The program as one anonymous PL/SQL block; its rows come back as implicit results. */
    override fun procedure(program: List<ProcedureStep>): String {
        // Every variable a step may assign is declared here; kept lists are added once each,
        // except cy_out, which is already declared.
        val declarations = listOf(
            "DECLARE",
            "    cy_params JSON;",
            "    ${OracleTemporalSql.NOW} TIMESTAMP := ${OracleTemporalSql.CLOCK};",
            "    cy_rows JSON;",
            "    cy_out JSON;",
            "    cy_row JSON;",
            "    cy_value JSON;",
            "    cy_context JSON;",
            "    cy_id NUMBER;",
            "    cy_count NUMBER;",
            "    cy_found BOOLEAN;",
            "    cy_cursor SYS_REFCURSOR;",
        ) + (1..3).flatMap { level ->
            listOf(
                "    cy_saved$level JSON;",
                "    cy_gathered$level JSON;",
                "    cy_caller$level JSON;",
            )
        } + keptLists(program).filter { it != "cy_out" }.map { "    $it JSON;" }

        // The parameter object is loaded first, so every step can read it; it is read EXTENDED, so
        // given floats stay doubles.
        val body = selected(listOf(ProcedureStep.Let("cy_params", "JSON(\$${Parameters.OBJECT} EXTENDED)")) + program)
        return (declarations + listOf("BEGIN", statements(body).joinToString("\n").indent(), "END;")).joinToString("\n")
    }

    /**
     * [program] with each value that SQL works out selected into its variable from `dual`: a PL/SQL expression takes
     * no subquery and not every SQL function (`DECODE`, `JSON_TRANSFORM`), so only a variable or a field is assigned.
     */
    private fun selected(program: List<ProcedureStep>): List<ProcedureStep> = program.map { step ->
        when (step) {
            is ProcedureStep.Let -> if (ASSIGNED.matches(step.expression)) step else ProcedureStep.Select(step.variable, step.expression, " FROM dual")
            is ProcedureStep.Kept -> ProcedureStep.Select(step.list, emptyKept(), " FROM dual")
            is ProcedureStep.Loop -> step.copy(body = selected(step.body))
            is ProcedureStep.If -> step.copy(body = selected(step.body))
            else -> step
        }
    }

    override fun returnRows(query: String) = listOf(
        "OPEN cy_cursor FOR SELECT ${rowText("cy_q.result")} AS result FROM (\n${query.indent()}\n) cy_q;",
        "DBMS_SQL.RETURN_RESULT(cy_cursor);"
    )

    /** Fails the statement by reading the message as a number. */
    override fun failure(message: String, value: String) =
        "TO_NUMBER(${literal("$message ")} || JSON_SERIALIZE(JSON_SCALAR($value)))"

    /**
     * -20000 lies in Oracle's range reserved for application errors.
     */
    override fun raise(message: String): String = "RAISE_APPLICATION_ERROR(-20000, ${literal(message)});"

    override fun idOf(json: String, key: String?) = if (key != null) {
        "JSON_VALUE($json, ${OracleSql.path(key)} RETURNING NUMBER)"
    } else {
        "JSON_VALUE($json, '\$' RETURNING NUMBER)"
    }

    override fun appended(list: String, item: String) = concatenated(list, jsonArray(listOf(item)))

    override fun emptyKept() = EMPTY_LIST

    /** A query, which PL/SQL takes in SELECT … INTO only. */
    override fun keep(list: String, item: String) = "SELECT ${appended(list, item)} INTO $list FROM dual;"

    override fun keptRows(list: String) = list

    /**
     * A merge patch into `{}` drops every member whose value is null: `{a: 1, b: null}` gives `{a:
     * 1}`.
     */
    override fun stripNulls(json: String) = reencoded("JSON_MERGEPATCH(JSON('{}'), $json)")

    /**
     * Under merge-patch rules a null in [map] removes that key from [props], and any other value
     * sets it.
     */
    override fun merged(props: String, map: String) = reencoded("JSON_MERGEPATCH($props, $map)")

    /** A document to be written, through its text with [oracleReencodeJson]. */
    private fun reencoded(json: String) = if (oracleReencodeJson) "JSON(JSON_SERIALIZE($json RETURNING CLOB))" else json

    /**
     * Removes every occurrence of the label, not only the first.
     */
    override fun withoutLabel(labels: String, label: String) =
        "JSON_TRANSFORM($labels, REMOVE ${literal("\$[*]?(@ == ${OracleSql.quoted(label)})")})"

    companion object {
        private const val EMPTY_LIST = "JSON('[]')"

        /** What PL/SQL assigns itself: a variable, a record's field, `TRUE` or `FALSE`. */
        private val ASSIGNED = Regex("^\\w+(\\.\\w+)?\$")

        /** The key a node's stamp travels under. */
        private const val STAMP = "__quarevio.stamp"

        /** A key read: `JSON_QUERY(row.props, '$.key' RETURNING JSON)`, its base and path. */
        private val KEY_READ = Regex("^JSON_QUERY\\(([\\w.]+), '(\\$(?:[^']|'')*)' RETURNING JSON\\)\$")

        /** A read of one stored property: `JSON_QUERY(row.props, '$.key' RETURNING JSON)`. */
        private val PROPERTY_READ = Regex("^JSON_QUERY\\((\\w+)\\.props, ('\\$\\.(?:\\w+|\"(?:[^\"'\\\\]|\\\\.|'')*\")') RETURNING JSON\\)\$")

        /** A data guide's path of one key: `$.key` or `$."key"`. */
        private const val TOP_KEY = "^\\$\\.(\"([^\"]|\\\\\")*\"|[^.\"\\[]+)\$"

        /** A number as it may stand in a string. */
        private const val NUMERIC_TEXT =
            "^[[:space:]]*[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?[[:space:]]*\$"

        /** The graph's stored null-safe equality. */
        fun nullsEqualName(graph: String) = "${graph}_nulls_equal"

        /** The graph's stored era reading of a temporal text. */
        fun eraName(graph: String) = "${graph}_era"

        /** The graph's stored era writing of a date's text. */
        fun eraDateName(graph: String) = "${graph}_era_date"

        /**
         * The function [name] as PL/SQL: deep three-valued equality of two `JSON` values, walking lists by position and
         * maps by key. A missing or unequal pair makes it FALSE; else any JSON `null` makes it NULL; else TRUE.
         */
        fun nullsEqualFunction(name: String): String = """
            FUNCTION $name(a JSON, b JSON) RETURN BOOLEAN DETERMINISTIC IS
                FUNCTION pair(x JSON_ELEMENT_T, y JSON_ELEMENT_T) RETURN BOOLEAN IS
                    xs JSON_ARRAY_T;
                    ys JSON_ARRAY_T;
                    xo JSON_OBJECT_T;
                    yo JSON_OBJECT_T;
                    keys JSON_KEY_LIST;
                    one BOOLEAN;
                    outcome BOOLEAN := TRUE;
                BEGIN
                    IF x IS NULL OR y IS NULL THEN RETURN FALSE; END IF;
                    IF x.is_Null OR y.is_Null THEN RETURN NULL; END IF;
                    IF x.is_Array AND y.is_Array THEN
                        xs := TREAT(x AS JSON_ARRAY_T);
                        ys := TREAT(y AS JSON_ARRAY_T);
                        IF xs.get_Size <> ys.get_Size THEN RETURN FALSE; END IF;
                        FOR i IN 0 .. xs.get_Size - 1 LOOP
                            one := pair(xs.get(i), ys.get(i));
                            IF NOT one THEN RETURN FALSE; END IF;
                            IF one IS NULL THEN outcome := NULL; END IF;
                        END LOOP;
                        RETURN outcome;
                    END IF;
                    IF x.is_Object AND y.is_Object THEN
                        xo := TREAT(x AS JSON_OBJECT_T);
                        yo := TREAT(y AS JSON_OBJECT_T);
                        IF xo.get_Size <> yo.get_Size THEN RETURN FALSE; END IF;
                        keys := xo.get_Keys;
                        FOR i IN 1 .. keys.COUNT LOOP
                            IF NOT yo.has(keys(i)) THEN RETURN FALSE; END IF;
                            one := pair(xo.get(keys(i)), yo.get(keys(i)));
                            IF NOT one THEN RETURN FALSE; END IF;
                            IF one IS NULL THEN outcome := NULL; END IF;
                        END LOOP;
                        RETURN outcome;
                    END IF;
                    IF x.is_Number AND y.is_Number THEN RETURN x.to_Number = y.to_Number; END IF;
                    IF x.is_String AND y.is_String THEN RETURN DBMS_LOB.COMPARE(x.to_Clob, y.to_Clob) = 0; END IF;
                    IF x.is_Boolean AND y.is_Boolean THEN RETURN x.to_Boolean = y.to_Boolean; END IF;
                    RETURN FALSE;
                END;
            BEGIN
                IF a IS NULL OR b IS NULL THEN RETURN FALSE; END IF;
                RETURN pair(JSON_ELEMENT_T.load(a), JSON_ELEMENT_T.load(b));
            END;
        """.trimIndent()

        /** The function [name] as PL/SQL: [OracleTemporalSql.era]'s inline branch over its argument. */
        fun eraFunction(name: String): String = function(name, inline.era("t"))

        /**
         * The function [name] as PL/SQL: a date's signed text (`-0044-03-15…`) with a year BC written as an ISO year,
         * the inline branch of [OracleTemporalSql.date] over the text.
         */
        fun eraDateFunction(name: String): String = function(
            name,
            "CASE WHEN SUBSTR(t, 1, 1) = '-' THEN REGEXP_REPLACE(t, '^-[0-9]{4}', " +
                "TO_CHAR(TO_NUMBER(REGEXP_SUBSTR(t, '^-[0-9]{4}')) + 1, 'FM0000')) ELSE t END"
        )

        /** A deterministic function of one text `t` returning [body]. */
        private fun function(name: String, body: String) =
            "FUNCTION $name(t VARCHAR2) RETURN VARCHAR2 DETERMINISTIC IS\nBEGIN\n    RETURN $body;\nEND;"

        /** The temporal dialect with nothing stored and each shared value written in place. */
        private val inline = OracleTemporalSql({ values, body -> body(values) }, { false })

        /** The string at [path] of [json], read whole as a `CLOB` and held as `JSON` again. */
        fun keptText(json: String, path: String): String = "JSON_SCALAR(JSON_VALUE($json, $path RETURNING CLOB))"

        /**
         * The value at [path] of [base]: a string, whose type [typePath] reads, through [keptText], anything else as
         * `JSON`.
         */
        fun throughText(base: String, path: String, typePath: String): String =
            "CASE JSON_VALUE($base, $typePath) WHEN 'string' THEN ${keptText(base, path)} ELSE JSON_QUERY($base, $path RETURNING JSON) END"
    }
}
