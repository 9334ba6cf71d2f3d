package org.quarevio.cypher.sql

import org.quarevio.cypher.CompilerException
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.json.sha256
import org.quarevio.cypher.store.SqliteCypherValues
import org.quarevio.cypher.store.SqliteFunctions
import org.quarevio.cypher.store.SqliteSql
import org.quarevio.cypher.store.ddl.SqliteDdl
import org.quarevio.cypher.text.JavaText

/**
 * Writes the SQL hooks of [SqlCypherCompiler] as SQLite, holding values as JSON text.
 *
 * NaN has no JSON number, so it is held as `{"$numberDouble":"NaN"}`; the infinities as `9e999` and its negation
 * ([SqliteCypherValues]). What SQLite cannot compute itself it leaves to the host functions of `HostFunctions`.
 */
class SqliteCypherCompiler(graph: String) : SqlCypherCompiler(graph, null) {

    override fun refusal(graph: String): String? = SqliteDdl.refusal(graph)

    override val noIds: String = "'[]'"

    override val rowNumber: String = "ROW_NUMBER() OVER ()"

    override val temporalSql: TemporalSql = SqliteTemporalSql(sharedList)

    /**
     * The value is written as text and read back by json(), so it stands as JSON, not as a SQL
     * string.
     */
    override fun literalJson(value: Any?) = "json(${literal(parameterText(value))})"

    override fun parameterJson(marker: String, text: String?) = "json($marker)"

    override fun parameterText(value: Any?) = SqliteCypherValues.write(CypherJson.valueToTree(value, encoder))

    override fun parameterCount(marker: String) = "CAST($marker AS INTEGER)"

    /** A map written in a query keeps its keys' order; compared, its keys are sorted. */
    override fun comparable(value: Value.Json): String =
        if (value.ordered) "json(${SqliteFunctions.CANONICAL}(${value.sql}))" else value.sql

    override fun orderedJson(json: String) = json

    /** A SQL value as JSON: a float written as Java writes it, so that no digit is lost. */
    override fun scalar(sql: String) = shared(sql) { (value) ->
        "CASE typeof($value) WHEN 'real' THEN json(${SqliteFunctions.FLOAT_TEXT}($value)) WHEN 'null' THEN NULL ELSE json_quote($value) END"
    }

    /**
     * NaN is stored as an object, so it is reported as a number here.
     */
    override fun typeOf(json: String) = if (!nonFinite) typeName(json) else shared(json) { (value) ->
        "CASE WHEN ${isNaN(value)} THEN 'number' ELSE ${typeName(value)} END"
    }

    /** The `jsonb_typeof` name of the type `json_type` gives. */
    private fun typeName(json: String) = "($TYPE_NAMES ->> json_type($json))"

    /**
     * A SQL NULL, for which json_type gives NULL, counts as JSON null too.
     */
    override fun isJsonNull(json: String) = "(COALESCE(json_type($json), 'null') = 'null')"

    override fun nullIfJsonNull(json: String) = "NULLIF($json, 'null')"

    /**
     * Any value but a number gives NULL.
     */
    override fun number(json: String): String = shared(json) { (value) ->
        "CASE WHEN json_type($value) IN ('integer', 'real') THEN $value ->> '\$' END"
    }

    /**
     * NaN is stored as exactly this object text, so equal texts find it.
     */
    private fun isNaN(json: String) = "($json = $NOT_A_NUMBER)"

    override fun bareNaN(json: String) = if (nonFinite) isNaN(json) else null

    /** Equal values: numbers by value, maps whatever their keys' order; NaN equals nothing. */
    override fun jsonEquals(x: String, y: String) = shared(x, y) { (a, b) ->
        "COALESCE(${SqliteFunctions.EQUAL}($a, $b), ${SqliteFunctions.CANONICAL}($a) = ${SqliteFunctions.CANONICAL}($b))"
    }

    override fun integral(json: String) = "(json_type($json) = 'integer')"

    override fun text(json: String): String = shared(json) { (value) ->
        "CASE json_type($value) WHEN 'text' THEN $value ->> '\$' END"
    }

    override fun boolOf(json: String): String = "CASE json_type($json) WHEN 'true' THEN 1 WHEN 'false' THEN 0 END"

    override fun float(sql: String) = "CAST($sql AS REAL)"

    /**
     * With no numbers to add, sum gives NULL, so the total is 0 instead.
     */
    override fun sum(json: String, distinct: String): String =
        scalar("COALESCE(sum($distinct${number(json)}), 0)")

    /**
     * NaN gives NaN, which SQLite's numbers cannot hold, and so do `∞ * 0`, `∞ - ∞`, `∞ / ∞` and `0.0 / 0.0`, which SQLite
     * works out as null; any other number over a float zero gives an infinity, as on PostgreSQL.
     */
    override fun arithmetic(a: String, b: String, operator: String): String = if (!nonFinite) {
        super.arithmetic(a, b, operator)
    } else {
        // Only division turns a nonzero number over a float zero into an infinity.
        orNaN(a, b, operator == "/") { x, y -> super.arithmetic(x, y, operator) }
    }

    /** A remainder of NaN, of an infinity or by a float zero gives NaN, as on PostgreSQL. */
    override fun remainder(a: String, b: String): String = if (!nonFinite) super.remainder(a, b) else orNaN(a, b, false) { x, y -> super.remainder(x, y) }

    /** [worked] of [a] and [b], or NaN where either is NaN or SQLite works out null of two numbers; [overZero] gives an infinity over a zero instead. */
    private fun orNaN(a: String, b: String, overZero: Boolean, worked: (String, String) -> String) = shared(a, b) { (x, y) ->
        val infinity = if (!overZero) "" else "WHEN ${number(y)} = 0 AND ${number(x)} <> 0 THEN CASE WHEN ${number(x)} > 0 THEN '${SqliteCypherValues.INFINITY}' ELSE '-${SqliteCypherValues.INFINITY}' END "
        "CASE WHEN ${isNaN(x)} OR ${isNaN(y)} THEN $NOT_A_NUMBER ELSE COALESCE(${worked(x, y)}, " +
            "CASE ${infinity}WHEN ${number(x)} IS NOT NULL AND ${number(y)} IS NOT NULL THEN $NOT_A_NUMBER END) END"
    }

    /** A zero divisor fails, as on PostgreSQL, where SQLite would give null; with non-finite numbers given, a float zero is left to [arithmetic]. */
    override fun divisor(number: String) = shared(number) { (y) ->
        "CASE WHEN $y = 0${if (nonFinite) " AND typeof($y) = 'integer'" else ""} THEN ${failure("Division by zero:", y)} ELSE $y END"
    }

    /**
     * Each json_array call takes at most 100 values; a longer list is built in parts by [spliced].
     */
    override fun jsonArray(items: List<String>): String = spliced(items, 100) { part ->
        "json_array(${part.joinToString(", ") { "json($it)" }})"
    }

    /**
     * json_object takes two arguments per entry, so 50 entries make 100 arguments per call, as
     * [jsonArray] allows.
     */
    override fun jsonObject(entries: List<Pair<String, String>>): String = spliced(entries, 50) { part ->
        "json_object(${part.joinToString(", ") { (k, v) -> "${literal(k)}, json($v)" }})"
    }

    /** Builds more than [most] items in parts of [most] each and joins the parts' texts into one document. */
    private fun <T> spliced(items: List<T>, most: Int, build: (List<T>) -> String): String {
        if (items.size <= most) return build(items)

        // Joins two documents' texts by dropping the first's closing bracket and the second's
        // opening one: '[1,2]' and '[3]' give '[1,2, 3]', which json() rewrites as one list.
        // Objects join the same way. Every part holds at least one item, so no stray comma arises.
        return items.chunked(most).map(build).reduce { whole, part ->
            shared(whole, part) { (a, b) -> "json(substr($a, 1, length($a) - 1) || ', ' || substr($b, 2))" }
        }
    }

    /**
     * At most 50 entries go into each json_set. Each call sets on the result of the one before, so
     * a later entry wins over an earlier one with the same key.
     */
    override fun withEntries(json: String, entries: List<Pair<String, String>>) = entries.chunked(50)
        .fold(json) { map, part -> "json_set($map, ${part.joinToString(", ") { (k, v) -> "${path(k)}, json($v)" }})" }

    override fun propertyOf(json: String, key: String) = "($json -> ${path(key)})"

    override fun element(json: String, index: String) = "($json -> CAST($index ->> '\$' AS INTEGER))"

    /**
     * json_quote wraps the key in double quotes, so a dot in it stays within one path step.
     */
    override fun keyed(json: String, key: String) = "$json -> ('\$.' || json_quote($key ->> '\$'))"

    override fun hasLabel(labels: String, label: String) = SqliteSql.holdsLabel(labels, label)

    /** A string or a truth value is probed as [SqliteSql.propertyText] reads it, as the store's indexes hold it. */
    override fun indexedEquality(property: String, value: String, of: IndexedProperty?): String? =
        PROPERTY_READ.matchEntire(property)?.let {
            "${SqliteSql.propertyText(it.groupValues[1], it.groupValues[2])} = CASE json_type($value) WHEN 'text' THEN $value ->> '\$' ELSE $value END"
        }

    override fun indexedEqualityOfAny(property: String, value: String, of: IndexedProperty?, scalar: Boolean): String? = null

    /**
     * A float with no fraction keys as the integer it equals, so 2.0 and 2 join alike. 2.5, text
     * and every other kind give NULL. The bound, 2^63 once read as a float, keeps the CAST within
     * the integer range.
     */
    override fun keyValue(json: String): String = shared(json) { (value) ->
        val number = "($value ->> '\$')"
        "CASE json_type($value) WHEN 'integer' THEN $number WHEN 'real' THEN CASE WHEN $number = CAST($number AS INTEGER) AND abs($number) < 9223372036854775807.0 THEN CAST($number AS INTEGER) END END"
    }

    /**
     * SQLite joins no subquery that reads the rows before it, but it takes the argument of `json_each` from them: the
     * items are read from a `json_each` whose argument is given in the ON of the join. The leading one-row query lets
     * the item stand first in a FROM.
     */
    override fun elements(json: String, alias: String) =
        "(SELECT 1 AS one) ${alias}_d JOIN (SELECT json AS list, key + 1 AS item_no, json -> fullkey AS item FROM json_each) $alias ON $alias.list = $json"

    /**
     * key + 1 makes positions start at 1.
     */
    override fun idRows(list: String, alias: String) =
        "(SELECT 1 AS one) ${alias}_d JOIN (SELECT json AS list, key + 1 AS ord, value AS id FROM json_each) $alias ON $alias.list = $list"

    override fun keyJoin(table: String, row: String, key: String, id: String) =
        "(SELECT 1 AS one) ${row}_d JOIN $table $row ON $row.$key = $id"

    override fun endProbe(rows: String, row: String, end: String, id: String) =
        "(SELECT 1 AS one) ${row}_d JOIN $rows $row ON $row.$end = $id"

    /**
     * The rows of [query] gathered into a JSON list of objects by the rows before it, and read back as columns from the
     * `json_each` over that list, as [elements] reads a list. The trailing one-row join takes the ON that follows.
     */
    override fun lateral(query: String, alias: String, unique: Boolean, columns: List<String>): String {
        // Without given columns, the names are read from the query's own text.
        val names = columns.ifEmpty { columnsOf(query) }
        // Each row of [query] becomes an object keyed by the column names. No rows give '[]', and
        // so no rows here.
        val rows = "(SELECT json_group_array(json_object(${names.joinToString(", ") { "'$it', ${alias}_q.$it" }})) FROM (\n${query.indent()}\n) ${alias}_q)"
        // The list reaches json_each as its argument through this ON, as in [elements]. Each
        // column is read back by its name from the row's object.
        return "(SELECT json AS list${names.joinToString("") { ", value ->> '$it' AS $it" }} FROM json_each) $alias ON $alias.list = $rows " +
            "JOIN (SELECT 1 AS one) ${alias}_z"
    }

    /** The names of the columns of [query], a `SELECT` whose items each end `AS name`. */
    private fun columnsOf(query: String): List<String> {
        // A query of every column of the query it wraps has that query's columns.
        if (query.startsWith("SELECT * FROM (")) return columnsOf(query.substringAfter("("))
        val items = mutableListOf<String>()
        var depth = 0
        var quoted = false
        var start = query.indexOf("SELECT ") + "SELECT ".length
        var at = start
        while (at < query.length) {
            val c = query[at]
            when {
                // A doubled quote inside a literal toggles twice and leaves the text quoted, so
                // commas and parentheses in strings are passed over.
                c == '\'' -> quoted = !quoted
                quoted -> {}
                c == '(' -> depth++
                c == ')' -> depth--
                depth == 0 && c == ',' -> { items += query.substring(start, at); start = at + 1 }
                // Only a FROM or WHERE at the start of a line ends the items; one inside an item
                // on the same line does not.
                depth == 0 && FROM_LINE.matchesAt(query, at) -> break
            }
            at++
        }
        items += query.substring(start, at)
        // The name follows the last " AS "; an item without one is kept whole.
        return items.map { it.trim().substringAfterLast(" AS ") }
    }

    override fun itemAt(json: String, index: Int) = "($json -> $index)"

    override fun listSize(json: String) = "json_array_length($json)"

    /**
     * json_tree walks nested lists and maps too, so a null at any depth counts.
     */
    override fun holdsNull(json: String) = "EXISTS (SELECT 1 FROM json_tree($json) WHERE type = 'null')"

    /** Cypher's three-valued equality, walked by the host: FALSE at any unequal pair, else NULL at any null. */
    override fun nullsEqual(x: String, y: String, equals: (String, String) -> String): String =
        "${SqliteFunctions.EQUAL}($x, $y)"

    override fun aggregateList(value: String, order: String?) =
        "json_group_array(json($value)${order?.let { " ORDER BY $it" } ?: ""})"

    /**
     * SQL NULL values are left out of the list.
     */
    override fun collect(value: String, order: String?) =
        "COALESCE(json_group_array(json($value)${order?.let { " ORDER BY $it" } ?: ""}) FILTER (WHERE $value IS NOT NULL), '[]')"

    override fun joinedTexts(text: String, order: String) = "group_concat($text, '' ORDER BY $order)"

    /** What makes two values one for DISTINCT: a number's value, anything else its canonical text. */
    private fun identity(json: String) = shared(json) { (value) ->
        "CASE WHEN json_type($value) IN ('integer', 'real') THEN $value ->> '\$' ELSE ${SqliteFunctions.CANONICAL}($value) END"
    }

    /** Keeps each item's first occurrence; every NaN is kept, as NaN equals nothing. */
    override fun distinctItems(list: String, temporal: Boolean) = firstOfEach(list, list)

    /** The items of [list] at the first position of each distinct value in [identities]. */
    override fun firstOfEach(list: String, identities: String): String {
        // Each NaN's own position is a second grouping key, so no two NaNs fall in one group.
        // Every other value has NULL there and groups by its identity alone.
        val nanPosition = if (nonFinite) ", CASE WHEN ${isNaN("(e.json -> e.fullkey)")} THEN e.key END" else ""
        val firsts = "SELECT min(e.key) AS first FROM json_each($identities) e GROUP BY ${identity("(e.json -> e.fullkey)")}$nanPosition"
        // [identities] is read in step with [list]: the first position of each group in the one
        // picks the item of the other. So [1, 1.0, NaN, NaN] keeps [1, NaN, NaN].
        return "(SELECT json_group_array(json(v.json -> v.fullkey) ORDER BY v.key) FROM json_each($list) v WHERE v.key IN ($firsts))"
    }

    override fun extreme(value: String, min: Boolean, key: String?): String {
        val direction = if (min) "ASC" else "DESC"
        // Kind order comes first, so values of different kinds rank by kind before value.
        val order = listOf(kindOrder(value), key ?: sortKey(value)).joinToString(", ") { "$it $direction" }

        // JSON nulls are filtered out and the first value in sort order is taken. With none left,
        // -> 0 of '[]' gives NULL.
        return "(json_group_array(json($value) ORDER BY $order) FILTER (WHERE NOT ${isJsonNull(value)}) -> 0)"
    }

    override fun bytewise(text: String) = "($text COLLATE BINARY)"

    override fun ordered(x: String, operator: String, y: String): String {
        val compared = "($x ->> '\$') $operator ($y ->> '\$')"
        // A NaN on either side makes every ordering false, as 0.
        return if (!nonFinite) compared else "CASE WHEN ${isNaN(x)} OR ${isNaN(y)} THEN 0 ELSE $compared END"
    }

    override fun listOrder(x: String, y: String): String = "${SqliteFunctions.LIST_ORDER}($x, $y)"

    /** Numbers by value, strings by their bytes, lists by the host's key, NaN after every number. */
    override fun sortKey(json: String): String = shared(json) { (value) ->
        "CASE json_type($value) WHEN 'integer' THEN $value ->> '\$' WHEN 'real' THEN $value ->> '\$' WHEN 'text' THEN $value ->> '\$' " +
            "WHEN 'true' THEN 1 WHEN 'false' THEN 0 WHEN 'array' THEN ${SqliteFunctions.SORT_KEY}($value) WHEN 'null' THEN NULL " +
            "ELSE ${SqliteFunctions.CANONICAL}($value) END"
    }

    override fun add(a: String, b: String, given: Pair<Any?, Any?>): String = "json(${SqliteFunctions.ADD}($a, $b))"

    override fun listSortKey(json: String): String = shared(json) { (value) ->
        "CASE json_type($value) WHEN 'array' THEN ${SqliteFunctions.SORT_KEY}($value) ELSE ${nullIfJsonNull(value)} END"
    }

    override fun idTokens(ids: String, key: String): String =
        "(SELECT json_group_array(json_object(${literal(key)}, t.value) ORDER BY t.key) FROM json_each($ids) t)"

    /** A float operand takes the float remainder; integers keep SQLite's own. */
    override fun modulo(a: String, b: String): String = shared(a, b) { (x, y) ->
        "CASE WHEN typeof($x) = 'integer' AND typeof($y) = 'integer' THEN $x % $y ELSE mod($x, $y) END"
    }

    override fun startsWith(a: String, b: String) = "(instr($a, $b) = 1)"

    /**
     * substr(x, -length('')) would read all of x, so an empty suffix matches at once. A NULL on
     * either side gives NULL.
     */
    override fun endsWith(a: String, b: String) = shared(a, b) { (x, y) ->
        "CASE WHEN $x IS NULL OR $y IS NULL THEN NULL WHEN $y = '' THEN 1 ELSE substr($x, -length($y)) = $y END"
    }

    override fun containsText(a: String, b: String) = "(instr($a, $b) > 0)"

    /**
     * tointeger turns NaN into 0, and a text that reads as no number into NULL. tofloat reads NaN
     * and the infinities in text as Java spells them. A name not listed gives null.
     */
    override fun function(name: String, json: String): String? = when (name) {
        "tointeger" -> scalar(if (!nonFinite) "CAST(${numeric(json)} AS INTEGER)" else shared(json) { (value) ->
            "CASE WHEN ${isNaN(value)} THEN 0 ELSE CAST(${numeric(value)} AS INTEGER) END"
        })

        "tofloat" -> if (!nonFinite) scalar(float(numeric(json, true))) else shared(json) { (value) ->
            val text = "CASE json_type($value) WHEN 'text' THEN $value ->> '\$' END"
            "CASE WHEN ${isNaN(value)} OR $text REGEXP ${literal(JAVA_NAN)} THEN $NOT_A_NUMBER " +
                "WHEN $text REGEXP ${literal(JAVA_INFINITY)} THEN '${SqliteCypherValues.INFINITY}' WHEN $text REGEXP ${literal(JAVA_NEGATIVE_INFINITY)} THEN '-${SqliteCypherValues.INFINITY}' " +
                "ELSE ${scalar(float(numeric(value, true)))} END"
        }

        "toupper" -> scalar("${SqliteFunctions.UPPER}(${text(json)})")
        "tolower" -> scalar("${SqliteFunctions.LOWER}(${text(json)})")

        "tostring" -> scalar("CAST(${asText(json)} AS TEXT)")

        "last" -> "($json -> -1)"
        "head" -> "($json -> 0)"
        "abs" -> scalar("abs(${number(json)})")
        "trim" -> scalar("trim(${text(json)}, ' ')")
        "size" -> shared(json) { (value) ->
            "CASE json_type($value) WHEN 'array' THEN json_array_length($value) WHEN 'text' THEN length($value ->> '\$') END"
        }.let(::scalar)

        "keys" -> shared(json) { (value) ->
            keysOrFailure(typeOf(value), "(SELECT json_group_array(k.key ORDER BY k.key) FROM json_each($value) k)")
        }

        else -> null
    }

    /** A number, or a string that reads as one; [cypher] trims the characters Cypher trims around a number. */
    private fun numeric(json: String, cypher: Boolean = false) = shared(json) { (value) ->
        val text = "($value ->> '\$')"
        // Only the characters the pattern allows around a number are trimmed, so the CAST reads
        // the number itself.
        val trimmed = if (cypher) "trim($text, $CYPHER_SPACE_CHARS)" else "trim($text, $JAVA_SPACE_CHARS)"
        val pattern = if (cypher) CYPHER_NUMBER_TEXT else NUMERIC_TEXT

        "CASE json_type($value) WHEN 'integer' THEN $text WHEN 'real' THEN $text " +
            "WHEN 'text' THEN CASE WHEN $text REGEXP ${literal(pattern)} THEN CAST($trimmed AS NUMERIC) END END"
    }

    /** A value as `toString` writes it: floats in Java's notation, NaN and the infinities by name. */
    private fun asText(json: String): String = shared(json) { (value) ->
        val text = "($value ->> '\$')"
        "CASE json_type($value) WHEN 'real' THEN ${SqliteFunctions.FLOAT_TEXT}($text) WHEN 'true' THEN 'true' WHEN 'false' THEN 'false' " +
            "WHEN 'object' THEN CASE WHEN ${isNaN(value)} THEN 'NaN' ELSE $value END ELSE $text END"
    }

    /**
     * Non-finite numbers are worked out only where the statement does not write.
     */
    override fun nonFiniteWorkedOut(writes: Boolean) = !writes

    /** A write may store an infinity, as `9e999`, but no NaN. */
    override fun refuseNonFiniteWrite(parameters: Map<String, Any?>) {
        // Maps, lists and arrays are searched at any depth, and a Float counts by its double
        // value.
        if (parameters.values.any { holds(it, SqliteNonFiniteWriteIsNaN) }) {
            throw CompilerException(
                formatted(
                    "A statement that writes is given %s, which %s holds as no number: it would store another value in its place.",
                    "NaN",
                    "SQLite's JSON"
                )
            )
        }
    }

    /** Whether [value] is, or holds, a number that passes [test]. */
    private fun holds(value: Any?, test: (Double) -> Boolean): Boolean = when (value) {
        is Double -> test(value)
        is Float -> test(value.toDouble())
        is Map<*, *> -> value.values.any { holds(it, test) }
        is Iterable<*> -> value.any { holds(it, test) }
        is Array<*> -> value.any { holds(it, test) }
        is DoubleArray -> value.any(test)
        is FloatArray -> value.any { test(it.toDouble()) }
        else -> false
    }

    /**
     * SQLite takes OFFSET only after a LIMIT, and LIMIT -1 sets no limit.
     */
    override fun page(skip: String?, limit: String?): List<String> = listOfNotNull(
        limit?.let { "LIMIT $it" } ?: skip?.let { "LIMIT -1" },
        skip?.let { "OFFSET $it" }
    )

    override fun ids(id: String) = "json_array($id)"

    /**
     * Meant for flat lists of ids. Brackets are trimmed off both texts, and a comma left at either
     * end by an empty list is trimmed too. So '[]' and '[3]' give '[3]', and two empty lists give
     * '[]'.
     */
    override fun joinIds(lists: List<String>) = lists.reduce { a, b ->
        "('[' || trim(trim($a, '[]') || ',' || trim($b, '[]'), ',') || ']')"
    }

    /**
     * A SQL NULL stays NULL; each id is read as an integer, in list order.
     */
    override fun storeIds(json: String): String = shared(json) { (value) ->
        "CASE WHEN $value IS NOT NULL THEN (SELECT json_group_array(CAST(x.value AS INTEGER) ORDER BY x.key) FROM json_each($value) x) END"
    }

    override fun idIn(id: String, list: String) = "($id IN (SELECT value FROM json_each($list)))"

    override fun idsOverlap(a: String, b: String) =
        "EXISTS (SELECT 1 FROM json_each($a) x JOIN json_each($b) y ON x.value = y.value)"

    /**
     * json_quote of the count gives its JSON number text.
     */
    override fun idCount(list: String) = "json_quote(json_array_length($list))"

    /**
     * A missing node gives NULL. A stamp is set into the props under [STAMP].
     */
    override fun nodeJson(node: Value.Node) = "CASE WHEN ${node.nid} IS NOT NULL THEN " +
        "CASE WHEN ${node.stamp} IS NULL THEN json(${node.props}) ELSE json_set(${node.props}, ${path(STAMP)}, ${node.stamp}) END END"

    /**
     * Row i holds the accumulator after i items. The last row, i equal to the list's length, holds
     * the result, so an empty list gives [initial].
     */
    override fun reduce(name: String, initial: String, list: String, step: (acc: String, item: String) -> String, context: () -> String, contextStep: (field: String, acc: String, item: String) -> String): String =
        shared(list) { (items) ->
            val text = listOf(
                "WITH RECURSIVE $name (i, acc) AS (",
                "    SELECT 0, json($initial)",
                "    UNION ALL",
                "    SELECT $name.i + 1, json(${step("$name.acc", "($items -> $name.i)")}) FROM $name WHERE $name.i < json_array_length($items)",
                ")",
                "SELECT acc FROM $name ORDER BY i DESC LIMIT 1"
            ).joinToString("\n")

            // A value that is not a list yields NULL.
            "CASE WHEN json_type($items) = 'array' THEN (\n${text.indent()}\n) END"
        }

    /**
     * Ordering by g * s lists a positive step's values rising and a negative step's falling:
     * range(5, 1, -2) orders by -10, -6, -2 and gives [5,3,1]. The aggregate yields its row even
     * when r is empty, so a zero step, which seeds no row, still reaches the failure. A range in
     * the wrong direction gives '[]'.
     */
    override fun range(from: String, to: String, step: String) = shared("CAST($from AS INTEGER)", "CAST($to AS INTEGER)", "CAST($step AS INTEGER)") { (a, b, s) ->
        "(WITH RECURSIVE r (g) AS (SELECT $a WHERE $s > 0 AND $a <= $b OR $s < 0 AND $a >= $b " +
            "UNION ALL SELECT g + $s FROM r WHERE $s > 0 AND g + $s <= $b OR $s < 0 AND g + $s >= $b) " +
            "SELECT CASE WHEN $s = 0 THEN ${failure("range() takes a step other than", "0")} ELSE json_group_array(g ORDER BY g * $s) END FROM r)"
    }

    override fun boundSelect(columns: String) = "SELECT $columns"

    /** `=~` matches the whole text: the pattern is anchored at both ends, `\z` being the very end. */
    override fun matches(text: String, pattern: String): String = "($text REGEXP ('^(?:' || $pattern || ')\\z'))"

    override fun split(text: String, separator: String): String = "json(${SqliteFunctions.SPLIT}($text, $separator))"

    override fun reverseText(text: String) = "${SqliteFunctions.REVERSE}($text)"

    override fun uuid() = "${SqliteFunctions.UUID}()"

    override fun math(name: String, numbers: List<String>): String =
        "${SqliteFunctions.MATH}(${(listOf(literal(name)) + numbers.map { "CAST($it AS REAL)" }).joinToString(", ")})"

    /**
     * substr with a start of -0 reads the whole text, so a count of zero is answered with ''
     * first.
     */
    override fun rightText(text: String, count: String) = shared(count) { (n) ->
        "CASE WHEN $n = 0 THEN '' ELSE substr($text, -$n) END"
    }

    override fun roundPlaces(number: String, precision: String): String =
        "${SqliteFunctions.ROUND}($number, $precision, 'HALF_UP')"

    override fun roundTo(number: String, precision: String, mode: RoundingMode): String =
        "${SqliteFunctions.ROUND}($number, $precision, ${literal(mode.name)})"

    /** Fails the statement with the message and the value. */
    override fun failure(message: String, value: String) = "${SqliteFunctions.FAIL}(${literal("$message ")}, $value)"

    override fun idOf(json: String, key: String?) = if (key != null) {
        "CAST($json ->> ${path(key)} AS INTEGER)"
    } else {
        "CAST($json ->> '\$' AS INTEGER)"
    }

    /** A variable-length walk as a recursive query that reuses no edge along a path, its rows read as [lateral] reads them. */
    override fun walk(walk: Walk): Walked {
        val step = walk.step
        val (joins, reached, distinct) = steps(walk, "$step.nid")
        val eids = walk.hops.map { "${it.edge}.eid" }
        // An edge already on the path is never taken again.
        val collection = eids.map { "NOT ${idIn(it, "$step.eids")}" } + distinct

        // A step is taken only from below the greatest depth, so no row goes past it.
        val max = walk.max?.let { "$step.depth < $it" }
        val conditions = collection + listOfNotNull(max) + walk.conditions

        // Rows below [walk.min] are walked through but not returned.
        val text = listOf(
            "WITH RECURSIVE $step (nid, depth, nids, eids) AS (",
            "    SELECT ${walk.from}, 0, $noIds, $noIds",
            "    UNION ALL",
            if (walk.backwards) {
                "    SELECT ${reached.single()}, $step.depth + 1, ${joinIds(listOf(ids("$step.nid"), "$step.nids"))}, ${joinIds(listOf(ids(eids.single()), "$step.eids"))}"
            } else {
                "    SELECT ${reached.last()}, $step.depth + 1, ${joinIds(listOf("$step.nids", "json_array(${reached.joinToString(", ")})"))}, " +
                    joinIds(listOf("$step.eids", "json_array(${eids.joinToString(", ")})"))
            },
            "    FROM $step",
            joins.joinToString("\n") { "    $it" },
            "    WHERE ${conditions.joinToString(" AND ")}",
            ")",
            "SELECT json_group_array(json_object('nid', nid, 'nids', json(nids), 'eids', json(eids))) FROM $step WHERE depth >= ${walk.min}"
        ).joinToString("\n")

        return Walked(
            "(SELECT 1 AS one) ${walk.name}_d JOIN (SELECT json AS list, value ->> 'nid' AS nid, value -> 'nids' AS nids, value -> 'eids' AS eids FROM json_each) " +
                "${walk.name} ON ${walk.name}.list = (\n${text.indent()}\n)",
            "${walk.name}.nid = ${walk.to}",
            "${walk.name}.eids",
            "${walk.name}.nids"
        )
    }

    /** The statements the caller runs before the query [procedure] gives: the program's objects, and its run. */
    internal var setup: List<String> = emptyList()
        private set

    /**
     * SQLite has no procedural language; a trigger's body is its procedure. The program runs as the INSTEAD OF INSERT
     * trigger of a view: a loop inserts its rows into a view of its own, whose trigger runs the loop's body for each
     * row, and an IF inserts one row or none into its own. The variables are rows of [VARIABLES], a loop's record
     * holding the fields its body reads as a JSON object; the rows returned gather in [OUT], read by the query.
     */
    override fun procedure(program: List<ProcedureStep>): String {
        // The first 12 bytes of the SHA-256 of the program's toString, as 24 hex digits, name its
        // views and triggers. The same program finds its objects already made under IF NOT EXISTS,
        // while another program gets names of its own.
        val digest = sha256(JavaText.utf8(program.toString())).take(12).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        val variables = (assigned(program) + PARAMETERS).toSet()
        val records = records(program)
        val views = mutableListOf<String>()
        val triggers = mutableListOf<String>()

        /** [sql] reading the variables from [VARIABLES]: a record's field as the JSON object's entry. */
        fun read(sql: String): String = Regex("'(?:[^']|'')*'|\\b(cy_\\w+)\\b(\\.(\\w+))?").replace(sql) { match ->
            val (name, dotted, field) = match.destructured
            when {
                name.isEmpty() || name !in variables -> match.value
                // A record's field is read out of the JSON object its loop stores. Any other
                // variable keeps what follows its dot after its value.
                dotted.isNotEmpty() && name in records -> "(${variable(name)} ->> ${literal(field)})"
                else -> variable(name) + dotted
            }
        }

        fun trigger(view: String, body: List<String>) {
            // A trigger needs at least one statement, so an empty body runs SELECT 1.
            triggers += "CREATE TEMP TRIGGER IF NOT EXISTS ${view}_run INSTEAD OF INSERT ON $view BEGIN\n" +
                body.ifEmpty { listOf("SELECT 1") }.joinToString("") { "${it.indent()};\n" } + "END"
        }

        fun body(steps: List<ProcedureStep>): List<String> = steps.flatMap { step ->
            when (step) {
                is ProcedureStep.Select -> listOf(assign(step.variable, read("(SELECT ${step.expression}${step.from})")))
                is ProcedureStep.Let -> listOf(assign(step.variable, read(step.expression)))
                is ProcedureStep.Loop -> {
                    // Numbered by the views made so far, so each loop and IF of one program has a
                    // view of its own.
                    val view = "quarevio_loop${views.size + 1}_$digest"
                    val query = read(step.query)
                    // Only the fields the body names after the record are copied into its object.
                    val fields = Regex("\\b${step.record}\\.(\\w+)\\b").findAll(texts(step.body).joinToString("\n")).map { it.groupValues[1] }.distinct()
                    // With WHERE 0 the view has the query's columns and no rows. Each row inserted
                    // into it runs its trigger once, with that row as NEW.
                    views += "CREATE TEMP VIEW IF NOT EXISTS $view AS SELECT * FROM (\n${query.indent()}\n) WHERE 0"
                    // The record is set before the body, once for each row.
                    trigger(view, listOf(assign(step.record, "json_object(${fields.joinToString(", ") { "'$it', NEW.$it" }})")) + body(step.body))
                    listOf("INSERT INTO $view SELECT * FROM (\n${query.indent()}\n)")
                }
                is ProcedureStep.If -> {
                    val view = "quarevio_if${views.size + 1}_$digest"
                    views += "CREATE TEMP VIEW IF NOT EXISTS $view (go) AS SELECT 1"
                    trigger(view, body(step.body))
                    // Inserts one row, and so runs the body once, where the condition holds;
                    // otherwise none.
                    listOf("INSERT INTO $view (go) SELECT 1 WHERE ${read(step.condition)}")
                }
                is ProcedureStep.Raise -> listOf(raise(step.message).removeSuffix(";"))
                is ProcedureStep.Execute -> executed(read(step.statement), step.into)
                is ProcedureStep.Kept -> listOf(assign(step.list, emptyKept()))
                is ProcedureStep.Keep -> listOf(keep(step.list, read(step.item)))
                is ProcedureStep.Return -> returnRows(read(step.query))
            }
        }

        val run = "quarevio_run_$digest"
        views += "CREATE TEMP VIEW IF NOT EXISTS $run (params) AS SELECT NULL"
        // Clearing both tables first keeps a run from reading the variables or rows of the run
        // before.
        trigger(run, listOf("DELETE FROM $VARIABLES", "DELETE FROM $OUT", assign(PARAMETERS, "NEW.params")) + body(program))
        setup = listOf(
            "CREATE TEMP TABLE IF NOT EXISTS $VARIABLES (k TEXT PRIMARY KEY, v)",
            "CREATE TEMP TABLE IF NOT EXISTS $OUT (n INTEGER PRIMARY KEY, result TEXT)",
        ) + views + triggers + "INSERT INTO $run (params) VALUES (\$${Parameters.OBJECT})"
        // n is assigned as rows are inserted, so rows come back in the order the program returned
        // them.
        return "SELECT result FROM $OUT ORDER BY n"
    }

    /** A statement of the program as a trigger runs it: the row an INSERT … RETURNING gives is read back by its rowid. */
    private fun executed(statement: String, into: String?): List<String> {
        // SQLite takes no RETURNING inside a trigger, so the clause is removed and the inserted
        // row is read again by last_insert_rowid().
        val returning = Regex("\\s+RETURNING\\s+(.*)$", RegexOption.DOT_MATCHES_ALL).find(statement)
        val plain = returning?.let { statement.substring(0, it.range.first) } ?: statement
        val table = Regex("^\\s*INSERT INTO (\\w+)").find(plain)?.groupValues?.get(1)
        // Without a returned row to read, [into] receives the count of rows the statement changed.
        val read = when {
            into == null -> null
            returning != null && table != null -> "(SELECT ${returning.groupValues[1]} FROM $table WHERE rowid = last_insert_rowid())"
            else -> "changes()"
        }
        // into!! cannot fail: read is null whenever into is null.
        return listOfNotNull(plain, read?.let { assign(into!!, it) })
    }

    /** The value of the variable [name]. */
    private fun variable(name: String) = "(SELECT v FROM $VARIABLES WHERE k = ${literal(name)})"

    /** The statement that sets the variable [name] to [value]. */
    private fun assign(name: String, value: String) = "INSERT OR REPLACE INTO $VARIABLES (k, v) VALUES (${literal(name)}, $value)"

    /** The variables [program] sets. */
    private fun assigned(program: List<ProcedureStep>): List<String> = program.flatMap { step ->
        when (step) {
            is ProcedureStep.Select -> listOf(step.variable)
            is ProcedureStep.Let -> listOf(step.variable)
            is ProcedureStep.Loop -> listOf(step.record) + assigned(step.body)
            is ProcedureStep.If -> assigned(step.body)
            is ProcedureStep.Execute -> listOfNotNull(step.into)
            is ProcedureStep.Kept -> listOf(step.list)
            is ProcedureStep.Raise, is ProcedureStep.Keep, is ProcedureStep.Return -> emptyList()
        }
    }

    /** The records of the loops of [program]. */
    private fun records(program: List<ProcedureStep>): Set<String> = program.flatMap { step ->
        when (step) {
            is ProcedureStep.Loop -> listOf(step.record) + records(step.body)
            is ProcedureStep.If -> records(step.body)
            else -> emptyList()
        }
    }.toSet()

    /** The SQL texts of [program]. */
    private fun texts(program: List<ProcedureStep>): List<String> = program.flatMap { step ->
        when (step) {
            is ProcedureStep.Select -> listOf(step.expression, step.from)
            is ProcedureStep.Let -> listOf(step.expression)
            is ProcedureStep.Loop -> listOf(step.query) + texts(step.body)
            is ProcedureStep.If -> listOf(step.condition) + texts(step.body)
            is ProcedureStep.Execute -> listOf(step.statement)
            is ProcedureStep.Keep -> listOf(step.item)
            is ProcedureStep.Return -> listOf(step.query)
            is ProcedureStep.Raise, is ProcedureStep.Kept -> emptyList()
        }
    }

    override fun returnRows(query: String): List<String> = listOf("INSERT INTO $OUT (result) SELECT result FROM (\n${query.indent()}\n)")

    override fun raise(message: String): String = "SELECT RAISE(ABORT, ${literal(message)});"

    /**
     * '$[#]' is the position after the last item, so the item is appended.
     */
    override fun appended(list: String, item: String) = "json_insert($list, '$[#]', json($item))"

    override fun emptyKept() = "'[]'"

    /**
     * The item is appended in place on the list variable's row.
     */
    override fun keep(list: String, item: String) =
        "UPDATE $VARIABLES SET v = ${appended("v", item)} WHERE k = ${literal(list)}"

    override fun keptRows(list: String) = list

    /** MergePatch drops a map's null entries, those of the maps within it too. */
    override fun stripNulls(json: String) = "json_patch('{}', $json)"

    /**
     * Under MergePatch, a null entry in [map] removes that key from [props].
     */
    override fun merged(props: String, map: String) = "json_patch($props, $map)"

    override fun withoutLabel(labels: String, label: String) =
        "(SELECT json_group_array(l.value ORDER BY l.key) FROM json_each($labels) l WHERE l.value <> ${literal(label)})"

    /** The JSON path of a map key. */
    private fun path(key: String) = literal("\$.${SqliteSql.quoted(key)}")

    companion object {
        /** The parameters' map inside a procedure, as the base reads it. */
        private const val PARAMETERS = "cy_params"

        /** The temporary table of a procedure's variables. */
        private const val VARIABLES = "quarevio_variables"

        /** The temporary table of the rows a procedure returns. */
        private const val OUT = "quarevio_out"

        /** The key a node's stamp is returned under. */
        private const val STAMP = "__quarevio.stamp"

        /** The line of a `SELECT` at which its `FROM` starts, or its `WHERE` where it reads no table, indented or not. */
        private val FROM_LINE = Regex("\n *(?:FROM|WHERE) ")

        /** A read of one property: `(row.props -> '$."key"')`. */
        private val PROPERTY_READ = Regex("^\\(([\\w.]+) -> ('(?:[^']|'')*')\\)\$")

        /** NaN as SQLite holds it. */
        private const val NOT_A_NUMBER = "'{\"\$numberDouble\":\"NaN\"}'"

        /** `json_type`'s names mapped to `jsonb_typeof`'s. */
        private const val TYPE_NAMES =
            "'{\"integer\":\"number\",\"real\":\"number\",\"text\":\"string\",\"true\":\"boolean\",\"false\":\"boolean\",\"null\":\"null\",\"array\":\"array\",\"object\":\"object\"}'"

        /** A number as it may stand in a string. */
        private const val NUMERIC_TEXT =
            "^[\\x09-\\x0d ]*[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?[\\x09-\\x0d ]*\$"

        private val CYPHER_NUMBER_TEXT = SqlCypherCompiler.cypherNumberText("\$")

        /** The characters Cypher trims around a number, as SQL. */
        private val CYPHER_SPACE_CHARS: String = "char(${SqlCypherCompiler.CYPHER_SPACES.flatten().joinToString(", ")})"

        // Tab to carriage return, and space.
        private val JAVA_SPACE_CHARS: String = "char(${(9..13).joinToString(", ")}, 32)"

        // Java trims every character up to space before it parses a double.
        private const val JAVA_SPACE = "[\\x01-\\x20]"
        private val JAVA_NAN = "^\\s*[+-]?NaN\\s*\$".replace("\\s", JAVA_SPACE)
        private val JAVA_INFINITY = "^\\s*\\+?Infinity\\s*\$".replace("\\s", JAVA_SPACE)
        private val JAVA_NEGATIVE_INFINITY = "^\\s*-Infinity\\s*\$".replace("\\s", JAVA_SPACE)
    }
}
