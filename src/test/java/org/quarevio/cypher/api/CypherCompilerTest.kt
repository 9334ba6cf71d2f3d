/*
 * Compiles Cypher reading queries for the Postgres store through CypherCompiler and runs the SQL
 * over JDBC on a live database. The companion's BeforeAll makes the graph's tables, empties them
 * and inserts four nodes and four edges, and every test reads that one connection and that fixed
 * data. A query goes through compiled, which fails the test on a Refusal, then texts, which runs
 * the setup, binds the parameters and reads the `result` column. Then rows writes each value again
 * as compact JSON, so tests compare plain strings. The table-driven tests pass CypherCases lists
 * to check, which sorts both sides unless a case is ordered.
 */
package org.quarevio.cypher.api

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import java.sql.Connection
import java.sql.DriverManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.fail
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.sql.ColumnKind
import org.quarevio.cypher.sql.PostgresCypherCompiler
import org.quarevio.cypher.sql.ResultColumn
import org.quarevio.cypher.store.ddl.PostgresDdl

/** Reading queries compiled for PostgreSQL and run on a real one, over a small graph of people and a city. */
class CypherCompilerTest {

    /**
     * Only one edge leaves Ann with type KNOWS, to Bob with since 2010, so the first query gives
     * one row once $who is bound to "Ann".
     */
    @Test
    fun `match reads labels, properties, directions, type alternatives and several patterns, each relationship once`() {
        assertEquals(listOf("""{"b":"Bob","since":2010}"""), rows("MATCH (:Person {name: \$who})-[r:KNOWS]->(b) RETURN b.name AS b, r.since AS since", mapOf("who" to "Ann")))
        // Following the arrow backwards from each Person gives Ann to Bob, Bob to Cid, Ann to Oslo
        // and Cid to Oslo, so there are four rows with a as the target.
        assertEquals(
            listOf("""{"a":"Bob","b":"Ann"}""", """{"a":"Cid","b":"Bob"}""", """{"a":"Oslo","b":"Ann"}""", """{"a":"Oslo","b":"Cid"}"""),
            rows("MATCH (a)<-[:KNOWS|LIVES_IN]-(b:Person) RETURN a.name AS a, b.name AS b ORDER BY a, b"),
        )
        // The second relationship is never the first one again.
        assertEquals(listOf("""{"b":"Bob","c":"Cid"}""", """{"b":"Oslo","c":"Cid"}"""), rows("MATCH ({name: 'Ann'})-[]-(b)-[]-(c) RETURN b.name AS b, c.name AS c ORDER BY b"))
        // Cid, aged 41.5, is the only Admin over 40 and Oslo the only City, so the product of the
        // two patterns is one row, and + joins the strings with a space.
        assertEquals(listOf("""{"pair":"Cid Oslo"}"""), rows("MATCH (a:Admin), (c:City) WHERE (a.age > 40) RETURN a.name + ' ' + c.name AS pair"))
    }

    @Test
    fun `optional match keeps each row, with nulls where the pattern has no match`() {
        // The WHERE belongs to the OPTIONAL MATCH, so it narrows the match and not the row. Bob
        // (25) fails q.age > 26, so Ann's q is null. Cid (41.5) passes, and Cid knows nobody, so
        // Cid's q is null.
        assertEquals(
            listOf("""{"p":"Ann","q":null}""", """{"p":"Bob","q":"Cid"}""", """{"p":"Cid","q":null}"""),
            rows("MATCH (p:Person) OPTIONAL MATCH (p)-[:KNOWS]->(q) WHERE q.age > 26 RETURN p.name AS p, q.name AS q ORDER BY p"),
        )
        // With no Nobody node the optional match still yields one row, with x null.
        assertEquals(listOf("""{"x":null}"""), rows("OPTIONAL MATCH (x:Nobody) RETURN x"))
    }

    @Test
    fun `with and return project, order, page and filter rows`() {
        // Ordered by age descending, the rows are Cid 41.5, Ann 30 and Bob 25. SKIP 1 drops Cid,
        // and LIMIT $n with n = 1 keeps only Ann.
        assertEquals(listOf("""{"age":30,"name":"Ann"}"""), rows("MATCH (p:Person) WITH p.name AS name, p.age AS age ORDER BY age DESC SKIP 1 LIMIT \$n RETURN *", mapOf("n" to 1L)))
        // Ascending by age gives Bob 25, then Ann 30, and LIMIT 2 stops before Cid.
        assertEquals(listOf("""{"name":"Bob"}""", """{"name":"Ann"}"""), rows("MATCH (p:Person) RETURN p.name AS name ORDER BY p.age LIMIT 2"))
        // Ann and Bob are under 40, each with one label, and DISTINCT folds their two equal rows
        // into one.
        assertEquals(listOf("""{"labels":1}"""), rows("MATCH (p:Person) WITH p WHERE p.age < 40 RETURN DISTINCT size(labels(p)) AS labels"))
        // A WITH keeps the order of the rows it is given.
        assertEquals(listOf("""{"x":3}""", """{"x":2}"""), rows("UNWIND [3, 1, 2] AS x WITH x WHERE x > 1 RETURN x"))
    }

    @Test
    fun `aggregates group the rows by the items that do not aggregate`() {
        // Ann and Cid live in Oslo, so city is the only grouping key and gives one group. The
        // collected names follow the WITH's ORDER BY p.name.
        assertEquals(
            listOf("""{"city":"Oslo","n":2,"people":["Ann","Cid"]}"""),
            rows("MATCH (p:Person)-[:LIVES_IN]->(c) WITH p, c ORDER BY p.name RETURN c.name AS city, count(*) AS n, collect(p.name) AS people"),
        )
        // count(*) counts the null row (5), and count(x) skips it (4). Distinct values are 3, 1
        // and 2. The sum is 3+1+2+1 = 7 and avg is 7/4 = 1.75. collect(DISTINCT) keeps first-seen
        // order.
        assertEquals(
            listOf("""{"rows":5,"xs":4,"different":3,"sum":7,"avg":1.75,"min":1,"max":3,"list":[3,1,2]}"""),
            rows("UNWIND [3, 1, 2, 1, null] AS x RETURN count(*) AS rows, count(x) AS xs, count(DISTINCT x) AS different, sum(x) AS sum, avg(x) AS avg, min(x) AS min, max(x) AS max, collect(DISTINCT x) AS list"),
        )
        // age > 28 makes Ann and Cid true (n = 2) and Bob false (n = 1), and WHERE n > 1 keeps
        // only the true group.
        assertEquals(listOf("""{"old":true,"n":2}"""), rows("MATCH (p:Person) WITH p.age > 28 AS old, count(*) AS n WHERE n > 1 RETURN old, n"))
        // With no grouping keys, aggregating zero rows still gives one row: count 0, sum 0 and an
        // empty list.
        assertEquals(listOf("""{"n":0,"sum":0,"list":[]}"""), rows("UNWIND [] AS x RETURN count(*) AS n, sum(x) AS sum, collect(x) AS list"))
    }

    @Test
    fun `unwind makes a row of each item, none of null`() {
        // The list parameter [1, 2] unwinds to two rows, doubled to 2 and 4.
        assertEquals(listOf("""{"y":2}""", """{"y":4}"""), rows("UNWIND \$xs AS x RETURN x * 2 AS y", mapOf("xs" to listOf(1L, 2L))))
        assertEquals(listOf("""{"x":1}""", """{"x":2}""", """{"x":3}"""), rows("WITH [[1, 2], [3]] AS lists UNWIND lists AS l UNWIND l AS x RETURN x"))
        // Unwinding null gives no rows at all, not a row holding null.
        assertEquals(emptyList<String>(), rows("UNWIND null AS x RETURN x"))
    }

    @Test
    fun `union keeps each row once, and union all every row`() {
        // The rows are sorted because UNION's output order is not checked; the two `1 AS x` rows
        // fold into one.
        assertEquals(listOf("""{"x":1}""", """{"x":2}"""), rows("RETURN 1 AS x UNION RETURN 1 AS x UNION RETURN 2 AS x").sorted())
        assertEquals(listOf("""{"x":1}""", """{"x":1}""", """{"x":2}"""), rows("UNWIND [1, 1] AS x RETURN x UNION ALL RETURN 2 AS x"))
    }

    @Test
    fun `literals, parameters and properties`() {
        // The Kotlin `\\'` reaches Cypher as an escaped quote. The literal 2.0 stays a float, $m.k
        // reads inside a map parameter, and an absent property is null.
        assertEquals(
            """{"i":1,"f":1.5,"whole":2.0,"s":"it's","t":true,"n":null,"p":7,"deep":[1,"a"],"age":41.5,"missing":null}""",
            one(
                "MATCH (p:Person {name: 'Cid'}) RETURN 1 AS i, 1.5 AS f, 2.0 AS whole, 'it\\'s' AS s, true AS t, null AS n, \$p AS p, \$m.k AS deep, p.age AS age, p.missing AS missing",
                mapOf("p" to 7L, "m" to mapOf("k" to listOf(1L, "a"))),
            ),
        )
    }

    @Test
    fun `logic has three values`() {
        // Null is unknown: null AND false is false and null OR true is true, while the other four
        // mixes stay null.
        assertEquals(
            """{"a":false,"b":null,"c":true,"d":null,"e":null,"f":null}""",
            one("RETURN null AND false AS a, null AND true AS b, null OR true AS c, null OR false AS d, true XOR null AS e, NOT null AS f"),
        )
    }

    @Test
    fun `equality and order across types`() {
        // 1 = 1.0 compares as numbers, while 1 = '1' is false across types. A list holding null
        // compares as null, and so does 1 < 'a' across types. 'B' < 'a' holds by character code.
        assertEquals(
            """{"a":true,"b":false,"c":null,"d":true,"e":true,"f":null,"g":true,"h":true,"i":true}""",
            one("RETURN 1 = 1.0 AS a, 1 = '1' AS b, [1, null] = [1, null] AS c, [1, 2] = [1, 2] AS d, {k: 1} <> {k: 2} AS e, 1 < 'a' AS f, 'B' < 'a' AS g, [1, 2] < [1, 3] AS h, false < true AS i"),
        )
        // ORDER BY across types puts maps, then lists, strings, booleans and numbers, with null
        // last; removeSurrounding strips the `{"x":` wrapper to leave each value.
        assertEquals(
            listOf("""{"k":1}""", "[1]", "\"a\"", "true", "1.5", "2", "null"),
            rows("UNWIND [2, 'a', null, [1], {k: 1}, true, 1.5] AS x RETURN x ORDER BY x").map { it.removeSurrounding("{\"x\":", "}") },
        )
    }

    @Test
    fun `arithmetic keeps integers and floats apart`() {
        // Integer division truncates toward zero, so 7/2 = 3 and -7/2 = -3. Any float operand
        // gives a float, and ^ gives 8.0 even from integers.
        assertEquals(
            """{"a":3,"b":3.5,"c":-3,"d":1,"e":8.0,"f":3.0,"g":-2,"h":-2,"i":null}""",
            one("RETURN 7 / 2 AS a, 7.0 / 2 AS b, -7 / 2 AS c, 7 % 3 AS d, 2 ^ 3 AS e, 1.5 * 2 AS f, 3 - 5 AS g, -(2) AS h, 1 + null AS i"),
        )
    }

    @Test
    fun `string operators and regular expressions`() {
        // 'n' + 1 joins as text. =~ must match the whole string, so 'ell' fails on 'hello', and a
        // null operand gives null.
        assertEquals(
            """{"a":"abc","b":"n1","c":true,"d":true,"e":true,"f":true,"g":false,"h":null}""",
            one("RETURN 'ab' + 'c' AS a, 'n' + 1 AS b, 'hello' STARTS WITH 'he' AS c, 'hello' ENDS WITH 'lo' AS d, 'hello' CONTAINS 'ell' AS e, 'hello' =~ 'h.*o' AS f, 'hello' =~ 'ell' AS g, 'x' STARTS WITH null AS h"),
        )
    }

    @Test
    fun `in, is null and case`() {
        // 3 IN [1, null] is null, because the null might be 3. A list is found as an item of a
        // list of lists.
        assertEquals(
            """{"a":true,"b":false,"c":null,"d":true,"e":true,"f":true,"g":"two","h":"y"}""",
            one("RETURN 2 IN [1, 2] AS a, 3 IN [1, 2] AS b, 3 IN [1, null] AS c, [1] IN [[1], 2] AS d, null IS NULL AS e, 1 IS NOT NULL AS f, CASE 2 WHEN 1 THEN 'one' WHEN 2 THEN 'two' END AS g, CASE WHEN 1 > 2 THEN 'x' ELSE 'y' END AS h"),
        )
    }

    @Test
    fun `lists are indexed, sliced, comprehended, quantified and reduced`() {
        // The slice end is exclusive, so l[1..3] = [2, 3] and l[..-2] = [1, 2], and an index past
        // the end gives null. The even items 2 and 4 become 20 and 40, and reduce sums 1+2+3+4 =
        // 10.
        assertEquals(
            """{"a":1,"b":4,"c":[2,3],"d":[1,2],"e":null,"f":[20,40],"g":true,"h":true,"i":true,"j":true,"k":10,"m":[1,2]}""",
            one(
                "WITH [1, 2, 3, 4] AS l RETURN l[0] AS a, l[-1] AS b, l[1..3] AS c, l[..-2] AS d, l[9] AS e, [x IN l WHERE x % 2 = 0 | x * 10] AS f, " +
                    "all(x IN l WHERE x > 0) AS g, any(x IN l WHERE x > 3) AS h, none(x IN l WHERE x > 4) AS i, single(x IN l WHERE x = 2) AS j, reduce(s = 0, x IN l | s + x) AS k, [1] + [2] AS m",
            ),
        )
    }

    @Test
    fun `maps, map projections, label tests and nodes`() {
        // A map literal keeps its keys in written order. p {.*} copies all of Cid's properties,
        // and returning the node p writes its property map.
        assertEquals(
            """{"a":{"b":1,"a":[41.5]},"b":5,"c":1,"d":{"name":"Cid","x":1},"e":{"age":41.5,"name":"Cid"},"f":true,"g":false,"p":{"age":41.5,"name":"Cid"}}""",
            one("MATCH (p:Person {name: 'Cid'}) RETURN {b: 1, a: [p.age]} AS a, {k: {n: 5}}.k.n AS b, {k: 1}['k'] AS c, p {.name, x: 1} AS d, p {.*} AS e, p:Person:Admin AS f, p:City AS g, p"),
        )
    }

    @Test
    fun `scalar and list functions`() {
        // Cid's only outgoing edge is LIVES_IN to Oslo, so the match has one row; range(1, 7, 3)
        // steps 1, 4, 7.
        assertEquals(
            """{"t":"LIVES_IN","l":["Person","Admin"],"k":["age","name"],"c":{"name":"Oslo"},"s":2,"z":3,"h":1,"la":2,"ta":[2,3],"r":[2,1],"g":[1,4,7],"co":"x"}""",
            one(
                "MATCH (p {name: 'Cid'})-[r]->(c) RETURN type(r) AS t, labels(p) AS l, keys(p) AS k, properties(c) AS c, size([1, 2]) AS s, size('abc') AS z, " +
                    "head([1, 2]) AS h, last([1, 2]) AS la, tail([1, 2, 3]) AS ta, reverse([1, 2]) AS r, range(1, 7, 3) AS g, coalesce(null, 'x') AS co",
            ),
        )
    }

    @Test
    fun `string and conversion functions`() {
        // substring('hello', 1, 3) starts at offset 1 and takes three characters, giving "ell";
        // toInteger(3.9) truncates to 3.
        assertEquals(
            """{"a":"AB","b":"ab","c":"x","d":"a ","e":" a","f":"aya","g":"ell","h":"he","i":"lo","j":["a","b"],"k":"ba",""" +
                """"l":"1.5","m":42,"n":3,"o":1.5,"p":2.0,"q":true,"r":"true"}""",
            one(
                "RETURN toUpper('ab') AS a, toLower('AB') AS b, trim('  x ') AS c, ltrim(' a ') AS d, rtrim(' a ') AS e, replace('aXa', 'X', 'y') AS f, substring('hello', 1, 3) AS g, " +
                    "left('hello', 2) AS h, right('hello', 2) AS i, split('a,b', ',') AS j, reverse('ab') AS k, toString(1.5) AS l, toInteger('42') AS m, toInteger(3.9) AS n, " +
                    "toFloat('1.5') AS o, toFloat(2) AS p, toBoolean('true') AS q, toString(true) AS r",
            ),
        )
    }

    @Test
    fun `numeric functions`() {
        // abs(-2) stays an integer and sign returns an integer, while the others give floats.
        // round(-2.5) gives -2.0, and HALF_EVEN rounds 2.345 to 2.34. atan2(1, 1) is pi/4.
        assertEquals(
            """{"a":2,"b":2.5,"c":2.0,"d":1.0,"e":3.0,"f":-2.0,"g":3.14,"h":2.34,"i":-1,"j":4.0,"k":1.0,"l":2.0,"m":0.7853981633974483}""",
            one(
                "RETURN abs(-2) AS a, abs(-2.5) AS b, ceil(1.2) AS c, floor(1.8) AS d, round(2.5) AS e, round(-2.5) AS f, round(3.14159, 2) AS g, " +
                    "round(2.345, 2, 'HALF_EVEN') AS h, sign(-3.2) AS i, sqrt(16) AS j, exp(0) AS k, log10(100) AS l, atan2(1, 1) AS m",
            ),
        )
    }

    /**
     * These tests hand a CypherCases list to check, which compares each case's rows with the
     * query's rows.
     */
    @Test
    fun `exists and count subqueries, pattern predicates and pattern comprehensions read the row they stand in`() = check(CypherCases.subqueries)

    @Test
    fun `call subqueries import by name, by star, by a leading with or nothing, and an optional one keeps each row`() = check(CypherCases.calls)

    @Test
    fun `procedures list the labels and the relationship types, alone or in a query, with yield and where`() = check(CypherCases.procedures)

    @Test
    fun `variable-length relationships walk within their bounds, each relationship once, either way from a bound node`() = check(CypherCases.walks)

    @Test
    fun `path variables and the path functions`() = check(CypherCases.paths)

    @Test
    fun `quantified path patterns repeat their group within the quantifier's bounds under its where`() = check(CypherCases.quantified)

    @Test
    fun `shortest paths keep the shortest match of each pair of ends, or all of the shortest`() = check(CypherCases.shortest)

    @Test
    fun `temporal values are made, taken apart, moved, compared and truncated`() = check(CypherCases.temporals)

    @Test
    fun `a long chain of additions and a deep nesting of conversions compute each operand once`() = check(CypherCases.expressions)

    /**
     * typed = true makes the compiler list each column's name and kind. CypherCases.read decodes a
     * row's text by those columns, and an untyped compile lists none.
     */
    @Test
    fun `typed compiles report each column's kind, by which the caller reads it back, and untyped ones none`() {
        val cypher = CypherCases.TYPED
        val compiled = compiled(cypher, typed = true)
        assertEquals(CypherCases.typedColumns, compiled.columns.map { it.name to it.kind })
        assertEquals(CypherCases.typedValues, CypherCases.read(compiled.columns, texts(compiled).single()))
        val collected = compiled(CypherCases.COLLECTED, typed = true)
        assertEquals(CypherCases.collectedValues, CypherCases.read(collected.columns, texts(collected).single()))
        assertEquals(emptyList<ResultColumn>(), compiled(cypher).columns)
        // A column whose kind differs between the parts of a UNION holds a value.
        assertEquals(listOf(ResultColumn("x", ColumnKind.VALUE)), compiled("RETURN date('2024-01-01') AS x UNION RETURN 1 AS x", typed = true).columns)
    }

    @Test
    fun `NaN and the infinities pass as parameters and come back as the stand-ins that PostgresCypherCompiler read decodes`() {
        // The three non-finite doubles enter only as parameters; sorting puts -Infinity, then 1.5,
        // Infinity and NaN last.
        val compiled = compiled(
            "UNWIND [\$inf, 1.5, \$nan, \$ninf] AS x WITH x ORDER BY x RETURN collect(x) AS xs, \$inf + 1 AS more, -\$inf AS less, \$nan = \$nan AS same, toString(\$inf) AS text, \$ninf < 0 AS below",
            mapOf("nan" to Double.NaN, "inf" to Double.POSITIVE_INFINITY, "ninf" to Double.NEGATIVE_INFINITY),
        )
        assertTrue(compiled.nonFinite)
        // The caller reads each number from its text, as a decimal.
        fun read(number: JsonElement) = PostgresCypherCompiler.read(BigDecimal.parseString(number.jsonPrimitive.content))
        val row = Json.parseToJsonElement(texts(compiled).single()).jsonObject
        assertEquals(listOf(Double.NEGATIVE_INFINITY, 1.5, Double.POSITIVE_INFINITY, Double.NaN), row.getValue("xs").jsonArray.map(::read))
        assertEquals(listOf(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY), listOf(read(row.getValue("more")), read(row.getValue("less"))))
        // toString of a JsonElement quotes strings only, so the text column shows as
        // "\"Infinity\"" and the booleans bare.
        assertEquals(listOf("false", "\"Infinity\"", "true"), listOf("same", "text", "below").map { row.getValue(it).toString() })
    }

    @Test
    fun `what cannot be compiled comes back as a refusal with the reason`() {
        // Any result other than a Refusal fails the test and names the query.
        fun refusal(cypher: String, graph: String = GRAPH) =
            (CypherCompiler.compile(Store.POSTGRES, GraphOptions(graph), cypher) as? Refusal ?: fail("$cypher compiled")).message

        assertTrue(refusal("MATCH (n RETURN n").startsWith("The statement is not Cypher, at line 1, column 10"))
        assertTrue(refusal("MATCH (n) WHERE count(n) > 1 RETURN n").startsWith("count() aggregates, and a WHERE holds no aggregate"))
        assertTrue(refusal("MATCH (n)-[n]->() RETURN n").startsWith("n is a node, and is used as a relationship"))
        // A graph name beginning with a digit is refused before any query is read.
        assertTrue(refusal("RETURN 1 AS x", "1graph").startsWith("'1graph' cannot name a graph on Postgres"))
    }

    @Test
    fun `the parser's caches are tuned and read through the compiler`() {
        // The cache size is process-wide, so the old value is saved and put back in finally for
        // the other tests.
        val states = CypherCompiler.parserCacheStates
        try {
            // Zero states is refused with an IllegalArgumentException.
            assertThrows<IllegalArgumentException> { CypherCompiler.parserCacheStates = 0 }
            CypherCompiler.parserCacheStates = 1
            val renewals = CypherCompiler.parserCacheRenewals
            CypherCompiler.compile(Store.POSTGRES, GraphOptions(GRAPH), "MATCH (n) RETURN n")
            // With room for one state, one compile adds exactly one renewal, and no more than one
            // state is held.
            assertEquals(renewals + 1, CypherCompiler.parserCacheRenewals)
            assertTrue(CypherCompiler.parserCacheHeld <= 1)
        } finally {
            CypherCompiler.parserCacheStates = states
        }
    }

    /** Each of [cases] gives its rows, in its order when it has one. */
    private fun check(cases: List<CypherCase>) = cases.forEach { case ->
        fun read(rows: List<String>) = if (case.ordered) rows else rows.sorted()
        // The query text is the failure message, so a failing case names itself.
        assertEquals(read(case.rows), read(rows(case.cypher, case.parameters)), case.cypher)
    }

    /** The rows [cypher] returns, each its `result` as compact JSON. */
    private fun rows(cypher: String, parameters: Map<String, Any> = emptyMap()): List<String> =
        texts(compiled(cypher, parameters)).map { CypherJson.writeValueAsString(CypherJson.readTree(it)) }

    /** [cypher] compiled for PostgreSQL, [typed] or not; a refusal fails the test. */
    private fun compiled(cypher: String, parameters: Map<String, Any> = emptyMap(), typed: Boolean = false): Compiled =
        CypherCompiler.compile(Store.POSTGRES, GraphOptions(GRAPH), cypher, parameters, typed).let { it as? Compiled ?: fail("$cypher: $it") }

    /** The `result` of each row [compiled] returns, as the store writes it: its setup run, then its SQL. */
    private fun texts(compiled: Compiled): List<String> {
        // The setup statements run on the shared connection before the query, each in its own
        // Statement that use closes.
        compiled.setup.forEach { statement -> connection.createStatement().use { it.execute(statement) } }
        // Each `$_cy_<name>` or `$_cyn_<name>` is bound in the order it appears.
        val bound = mutableListOf<Any?>()
        // A name the compiler did not bind is left as written. Each bound one becomes `?` and adds
        // its value to bound, so the nth `?` gets the nth value. For example, `$_cy_a + $_cy_a`
        // becomes `? + ?` with the value added twice.
        val sql = Regex("\\$(_cyn?_\\w+)").replace(compiled.sql) { found ->
            if (found.groupValues[1] !in compiled.parameters) found.value else "?".also { bound += compiled.parameters[found.groupValues[1]] }
        }
        // JDBC parameter indexes start at 1, hence index + 1.
        return connection.prepareStatement(sql).use { statement ->
            bound.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
            // generateSequence stops at the first null, which comes when next() finds no row.
            statement.executeQuery().use { result ->
                generateSequence { if (result.next()) result.getString("result") else null }.toList()
            }
        }
    }

    /**
     * single() fails unless the query returns exactly one row.
     */
    private fun one(cypher: String, parameters: Map<String, Any> = emptyMap()) = rows(cypher, parameters).single()

    companion object {
        // The graph name prefixes its tables, `_node` and `_edge`.
        private const val GRAPH = "cypher_compiler_test"
        private lateinit var connection: Connection

        @BeforeAll
        @JvmStatic
        fun graph() {
            // The QUAREVIO_PG_URL environment variable overrides the local default URL.
            connection = DriverManager.getConnection(System.getenv("QUAREVIO_PG_URL") ?: "jdbc:postgresql://localhost:55432/postgres?user=postgres")
            // The DDL makes sure the tables exist, and TRUNCATE empties them, so each run starts
            // from the same four nodes and four edges.
            listOf(PostgresDdl(GRAPH).ensuring, "TRUNCATE ${GRAPH}_edge, ${GRAPH}_node")
                .forEach { statement -> connection.createStatement().use { it.execute(statement) } }
            val ann = node("""["Person"]""", """{"name": "Ann", "age": 30}""")
            val bob = node("""["Person"]""", """{"name": "Bob", "age": 25}""")
            // Cid has two labels and a float age, which the Admin, label and arithmetic tests
            // depend on.
            val cid = node("""["Person", "Admin"]""", """{"name": "Cid", "age": 41.5}""")
            val oslo = node("""["City"]""", """{"name": "Oslo"}""")
            // These edges use the nids returned by node, so the nodes must be inserted first.
            edge(ann, bob, "KNOWS", """{"since": 2010}""")
            edge(bob, cid, "KNOWS", """{"since": 2015}""")
            edge(ann, oslo, "LIVES_IN", "{}")
            edge(cid, oslo, "LIVES_IN", "{}")
        }

        // Labels and props arrive as JSON text cast to jsonb, and RETURNING hands back the
        // generated nid.
        private fun node(labels: String, props: String): Long =
            connection.prepareStatement("INSERT INTO ${GRAPH}_node (labels, props) VALUES (CAST(? AS jsonb), CAST(? AS jsonb)) RETURNING nid").use { statement ->
                statement.setString(1, labels)
                statement.setString(2, props)
                // next() moves onto the single returned row before column 1 is read.
                statement.executeQuery().use { it.next(); it.getLong(1) }
            }

        private fun edge(src: Long, dst: Long, type: String, props: String) {
            connection.prepareStatement("INSERT INTO ${GRAPH}_edge (src, dst, type, props) VALUES (?, ?, ?, CAST(? AS jsonb))").use { statement ->
                statement.setLong(1, src)
                statement.setLong(2, dst)
                statement.setString(3, type)
                statement.setString(4, props)
                statement.executeUpdate()
            }
        }

        // Closes the shared connection once every test has run.
        @AfterAll
        @JvmStatic
        fun close() = connection.close()
    }
}
