/*
 * Compiles Cypher for SQLite with CypherCompiler and runs the result on an in-memory sqlite-jdbc
 * connection holding a small graph, comparing each row's result column with the expected JSON.
 * check compares each row's text as it is, while shared parses the rows of CypherCases as JSON and
 * sorts them when a case is unordered. rows runs the setup statements before the query and keeps
 * only the last statement's rows. run turns each $name outside a literal into a positional marker.
 */
package org.quarevio.cypher.sql

import java.sql.DriverManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertAll
import org.quarevio.cypher.api.Compiled
import org.quarevio.cypher.api.CypherCase
import org.quarevio.cypher.api.CypherCases
import org.quarevio.cypher.api.CypherCompiler
import org.quarevio.cypher.api.GraphOptions
import org.quarevio.cypher.api.Refusal
import org.quarevio.cypher.api.Store
import org.quarevio.cypher.host.HostFunctions
import org.quarevio.cypher.host.SqliteHost
import org.quarevio.cypher.store.ddl.SqliteDdl

/** Cypher compiled for SQLite and run on sqlite-jdbc, the host functions registered, over the PostgreSQL tests' graph. */
class SqliteCypherCompilerTest {
    /**
     * The edges name nodes by nid 1 to 4, so they rely on the nodes getting those nids in
     * insertion order: Ann knows Bob, Bob knows Cid, and Ann and Cid live in Oslo. Cid's age 41.5
     * is a float among integers. Each DDL and insert statement runs on its own.
     */
    private val connection = DriverManager.getConnection("jdbc:sqlite::memory:").also { connection ->
        SqliteHost.register(connection, HostFunctions.all)
        (SqliteDdl("g").ddl + listOf(
            """INSERT INTO g_node (labels, props) VALUES ('["Person"]', '{"name":"Ann","age":30}'), ('["Person"]', '{"name":"Bob","age":25}'),
                ('["Person","Admin"]', '{"name":"Cid","age":41.5}'), ('["City"]', '{"name":"Oslo"}')""",
            """INSERT INTO g_edge (src, dst, type, props) VALUES (1, 2, 'KNOWS', '{"since":2010}'), (2, 3, 'KNOWS', '{"since":2015}'),
                (1, 4, 'LIVES_IN', '{}'), (3, 4, 'LIVES_IN', '{}')""",
        )).forEach { sql -> connection.createStatement().use { it.execute(sql) } }
    }

    /**
     * JUnit builds a new instance per test method, so each test starts from its own fresh graph
     * and a CREATE cannot leak into the next.
     */
    @AfterEach
    fun close() = connection.close()

    /** The rows [cypher] gives on SQLite, each its `result` as SQLite writes it; a refusal's message instead. */
    private fun rows(cypher: String, parameters: Map<String, Any> = emptyMap()): List<String> =
        when (val compiled = CypherCompiler.compile(Store.SQLITE, GraphOptions("g"), cypher, parameters)) {
            is Refusal -> listOf("refused: ${compiled.message}")
            is Compiled -> (compiled.setup + compiled.sql).map { run(it, compiled.parameters) }.last()
            else -> error(compiled)
        }

    /** Runs [sql] with each `$name` outside its literals bound to [parameters]' value. */
    private fun run(sql: String, parameters: Map<String, Any?>): List<String> {
        // Parameter names are kept in the order their markers appear, so the i-th ? is bound to
        // the i-th name; a name used twice is bound twice.
        val names = mutableListOf<String>()
        // The literal alternative is tried first and kept whole, with '' as its escape, so in
        // 'a$b' || $x only the second becomes ?. Group 1 is set only for a marker outside a
        // literal.
        val text = Regex("'(?:[^']|'')*'|\\$(\\w+)").replace(sql) { match ->
            match.groups[1]?.let { names += it.value; "?" } ?: match.value
        }
        // parameters[name] gives null for a name the map lacks, so such a marker is bound to null.
        return connection.prepareStatement(text).use { statement ->
            names.forEachIndexed { i, name -> statement.setObject(i + 1, parameters[name]) }
            // execute returns false when the statement gives no result set, as a setup statement
            // or a write does, so such a step yields no rows.
            if (!statement.execute()) return emptyList()
            // Reads the column labelled result, so every compiled query must name its output
            // column that way.
            statement.resultSet.use { buildList { while (it.next()) add(it.getString("result")) } }
        }
    }

    /** Each query of [cases] gives its rows, or its one row when given a string. */
    private fun check(vararg cases: Pair<String, Any>, parameters: Map<String, Any> = emptyMap()) = assertAll(cases.map { (cypher, expected) ->
        { assertEquals(if (expected is String) listOf(expected) else expected, runCatching { rows(cypher, parameters) }.getOrElse { listOf("$it") }, cypher) }
    })

    /** Each of [cases] gives the rows it gives on PostgreSQL, whatever the order of a map's keys. */
    private fun shared(cases: List<CypherCase>) = assertAll(cases.map { case ->
        {
            // Unordered cases sort both sides by each element's JSON text, so the row order SQLite
            // picks does not matter.
            fun read(rows: List<String>) = rows.map(Json::parseToJsonElement).let { if (case.ordered) it else it.sortedBy(JsonElement::toString) }
            // A thrown failure becomes the actual value, so the report shows its message against
            // the expected rows.
            assertEquals(read(case.rows), runCatching { read(rows(case.cypher, case.parameters)) }.getOrElse { listOf(JsonPrimitive("$it")) }, case.cypher)
        }
    })

    /**
     * Walking undirected two hops from Ann reaches Cid through Bob and through Oslo, never back to
     * Ann, because one edge is not used twice. The optional match keeps Ann with q null, since
     * Bob's 25 fails q.age > 26. SKIP 1 LIMIT 1 over ages 41.5, 30, 25 leaves Ann, and RETURN *
     * lists age before name. Over [3,1,2,1,null], count(x) skips the null, avg is 7/4 = 1.75, and
     * collect(DISTINCT x) keeps first-seen order [3,1,2]. An empty UNWIND still gives one row with
     * sum 0.
     */
    @Test
    fun `match, optional match, with, return, aggregates, unwind and union`() = check(
        "MATCH (:Person {name: 'Ann'})-[r:KNOWS]->(b) RETURN b.name AS b, r.since AS since" to """{"b":"Bob","since":2010}""",
        "MATCH (a)<-[:KNOWS|LIVES_IN]-(b:Person) RETURN a.name AS a, b.name AS b ORDER BY a, b" to
            listOf("""{"a":"Bob","b":"Ann"}""", """{"a":"Cid","b":"Bob"}""", """{"a":"Oslo","b":"Ann"}""", """{"a":"Oslo","b":"Cid"}"""),
        "MATCH ({name: 'Ann'})-[]-(b)-[]-(c) RETURN b.name AS b, c.name AS c ORDER BY b" to listOf("""{"b":"Bob","c":"Cid"}""", """{"b":"Oslo","c":"Cid"}"""),
        "MATCH (a:Admin), (c:City) WHERE (a.age > 40) RETURN a.name + ' ' + c.name AS pair" to """{"pair":"Cid Oslo"}""",
        "MATCH (p:Person) OPTIONAL MATCH (p)-[:KNOWS]->(q) WHERE q.age > 26 RETURN p.name AS p, q.name AS q ORDER BY p" to
            listOf("""{"p":"Ann","q":null}""", """{"p":"Bob","q":"Cid"}""", """{"p":"Cid","q":null}"""),
        "OPTIONAL MATCH (x:Nobody) RETURN x" to """{"x":null}""",
        "MATCH (p:Person) WITH p.name AS name, p.age AS age ORDER BY age DESC SKIP 1 LIMIT 1 RETURN *" to """{"age":30,"name":"Ann"}""",
        "MATCH (p:Person) WITH p WHERE p.age < 40 RETURN DISTINCT size(labels(p)) AS labels" to """{"labels":1}""",
        "UNWIND [3, 1, 2] AS x WITH x WHERE x > 1 RETURN x" to listOf("""{"x":3}""", """{"x":2}"""),
        "MATCH (p:Person)-[:LIVES_IN]->(c) WITH p, c ORDER BY p.name RETURN c.name AS city, count(*) AS n, collect(p.name) AS people" to
            """{"city":"Oslo","n":2,"people":["Ann","Cid"]}""",
        "UNWIND [3, 1, 2, 1, null] AS x RETURN count(*) AS rows, count(x) AS xs, count(DISTINCT x) AS different, sum(x) AS sum, avg(x) AS avg, min(x) AS min, max(x) AS max, collect(DISTINCT x) AS list" to
            """{"rows":5,"xs":4,"different":3,"sum":7,"avg":1.75,"min":1,"max":3,"list":[3,1,2]}""",
        "UNWIND [] AS x RETURN count(*) AS n, sum(x) AS sum, collect(x) AS list" to """{"n":0,"sum":0,"list":[]}""",
        "WITH [[1, 2], [3]] AS lists UNWIND lists AS l UNWIND l AS x RETURN x" to listOf("""{"x":1}""", """{"x":2}""", """{"x":3}"""),
        "MATCH (p:Person {name: 'Ann'}) UNWIND [p.age, p.name] AS x RETURN x" to listOf("""{"x":30}""", """{"x":"Ann"}"""),
        "UNWIND null AS x RETURN x" to emptyList<String>(),
    )

    /**
     * $xs doubles to 2 and 4, and LIMIT $n of 5 keeps both. $m.k reaches into the map parameter,
     * and a property the node lacks gives null.
     */
    @Test
    fun `parameters are bound as JSON text and counts`() = check(
        "UNWIND \$xs AS x RETURN x * 2 AS y LIMIT \$n" to listOf("""{"y":2}""", """{"y":4}"""),
        "MATCH (p:Person {name: 'Cid'}) RETURN \$p AS p, \$m.k AS deep, p.age AS age, p.missing AS missing" to """{"p":7,"deep":[1,"a"],"age":41.5,"missing":null}""",
        parameters = mapOf("xs" to listOf(1L, 2L), "n" to 5L, "p" to 7L, "m" to mapOf("k" to listOf(1L, "a"))),
    )

    /**
     * Infinities come back as 9e999 and -9e999, and NaN as a $numberDouble object. Sorting puts
     * -infinity first and NaN after every number. NaN equals nothing, not even itself, and a write
     * given NaN is refused before it runs.
     */
    @Test
    fun `NaN and the infinities are held as SQLite holds them`() = check(
        "RETURN \$nan AS n, -\$inf AS m, \$nan + 1 AS s, \$inf * 2 AS p, toString(\$nan) AS t, toFloat('Infinity') AS f" to
            """{"n":{"${'$'}numberDouble":"NaN"},"m":-9e999,"s":{"${'$'}numberDouble":"NaN"},"p":9e999,"t":"NaN","f":9e999}""",
        "RETURN \$inf * 0 AS z, \$inf - \$inf AS d, \$inf / \$inf AS q, 0.0 / 0.0 AS n, -1 / 0.0 AS i, 5.0 % 0.0 AS r" to
            """{"z":{"${'$'}numberDouble":"NaN"},"d":{"${'$'}numberDouble":"NaN"},"q":{"${'$'}numberDouble":"NaN"},"n":{"${'$'}numberDouble":"NaN"},"i":-9e999,"r":{"${'$'}numberDouble":"NaN"}}""",
        "UNWIND [1, \$nan, -\$inf, 0.5] AS x RETURN x ORDER BY x" to
            listOf("""{"x":-9e999}""", """{"x":0.5}""", """{"x":1}""", """{"x":{"${'$'}numberDouble":"NaN"}}"""),
        "UNWIND [\$inf, 1.5, \$nan, \$ninf] AS x WITH x ORDER BY x RETURN collect(x) AS xs, \$inf + 1 AS more, -\$inf AS less, \$nan = \$nan AS same, toString(\$inf) AS text, \$ninf < 0 AS below" to
            """{"xs":[-9e999,1.5,9e999,{"${'$'}numberDouble":"NaN"}],"more":9e999,"less":-9e999,"same":false,"text":"Infinity","below":true}""",
        "CREATE (n {v: \$nan})" to "refused: A statement that writes is given NaN, which SQLite's JSON holds as no number: it would store another value in its place.",
        parameters = mapOf("nan" to Double.NaN, "inf" to Double.POSITIVE_INFINITY, "ninf" to Double.NEGATIVE_INFINITY),
    )

    /**
     * 1 / 0, 1 % 0 and 1.0 / 0 all fail with the same message, while 0.0 / 0.0 and -1 / 0.0 in the
     * NaN test give NaN and -infinity.
     */
    @Test
    fun `a division by zero fails as on PostgreSQL`() = listOf("RETURN 1 / 0 AS d", "RETURN 1 % 0 AS m", "RETURN 1.0 / 0 AS a").forEach { cypher ->
        assertTrue("Division by zero: 0" in runCatching { rows(cypher) }.exceptionOrNull()?.message.orEmpty(), cypher)
    }

    /**
     * Cross-type ORDER BY puts maps, lists, strings, booleans and numbers in that order, then
     * null. 7 / 2 is 3 and -7 / 2 is -3, truncating toward zero, and 2 ^ 3 is the float 8.0.
     * substring counts from 0, and keys come back as age, name. round(-2.5) is -2.0 but round(2.5)
     * is 3.0, and HALF_EVEN rounds 2.345 to 2.34.
     */
    @Test
    fun `expressions compute as on PostgreSQL`() = check(
        "RETURN 1 AS i, 1.5 AS f, 2.0 AS whole, 'it\\'s' AS s, true AS t, null AS n" to """{"i":1,"f":1.5,"whole":2.0,"s":"it's","t":true,"n":null}""",
        "UNWIND [2, 'a', null, [1], {k: 1}, true, 1.5] AS x RETURN x ORDER BY x" to
            listOf("""{"x":{"k":1}}""", """{"x":[1]}""", """{"x":"a"}""", """{"x":true}""", """{"x":1.5}""", """{"x":2}""", """{"x":null}"""),
        "RETURN 7 / 2 AS a, 7.0 / 2 AS b, -7 / 2 AS c, 7 % 3 AS d, 2 ^ 3 AS e, 1.5 * 2 AS f, 3 - 5 AS g, -(2) AS h, 1 + null AS i, 0.1 + 0.2 AS j" to
            """{"a":3,"b":3.5,"c":-3,"d":1,"e":8.0,"f":3.0,"g":-2,"h":-2,"i":null,"j":0.30000000000000004}""",
        "MATCH (p {name: 'Cid'})-[r]->(c) RETURN type(r) AS t, labels(p) AS l, keys(p) AS k, properties(c) AS c, size([1, 2]) AS s, size('abc') AS z, " +
            "head([1, 2]) AS h, last([1, 2]) AS la, tail([1, 2, 3]) AS ta, reverse([1, 2]) AS r, range(1, 7, 3) AS g, coalesce(null, 'x') AS co" to
            """{"t":"LIVES_IN","l":["Person","Admin"],"k":["age","name"],"c":{"name":"Oslo"},"s":2,"z":3,"h":1,"la":2,"ta":[2,3],"r":[2,1],"g":[1,4,7],"co":"x"}""",
        "RETURN toUpper('ab') AS a, toLower('AB') AS b, trim('  x ') AS c, ltrim(' a ') AS d, rtrim(' a ') AS e, replace('aXa', 'X', 'y') AS f, substring('hello', 1, 3) AS g, " +
            "left('hello', 2) AS h, right('hello', 2) AS i, split('a,b', ',') AS j, reverse('ab') AS k, toString(1.5) AS l, toInteger('42') AS m, toInteger(3.9) AS n, " +
            "toFloat('1.5') AS o, toFloat(2) AS p, toBoolean('true') AS q, toString(true) AS r" to
            """{"a":"AB","b":"ab","c":"x","d":"a ","e":" a","f":"aya","g":"ell","h":"he","i":"lo","j":["a","b"],"k":"ba","l":"1.5","m":42,"n":3,"o":1.5,"p":2.0,"q":true,"r":"true"}""",
        "RETURN abs(-2) AS a, abs(-2.5) AS b, ceil(1.2) AS c, floor(1.8) AS d, round(2.5) AS e, round(-2.5) AS f, round(3.14159, 2) AS g, " +
            "round(2.345, 2, 'HALF_EVEN') AS h, sign(-3.2) AS i, sqrt(16) AS j, exp(0) AS k, log10(100) AS l, atan2(1, 1) AS m" to
            """{"a":2,"b":2.5,"c":2.0,"d":1.0,"e":3.0,"f":-2.0,"g":3.14,"h":2.34,"i":-1,"j":4.0,"k":1.0,"l":2.0,"m":0.7853981633974483}""",
    )

    /**
     * In three-valued logic, null AND false is false and null OR true is true, while null AND true
     * and null OR false stay null. Grouping by age > 28 gives true for Ann and Cid and false for
     * Bob, and WHERE n > 1 after the aggregate keeps only true with 2. 'B' < 'a' holds by code
     * point, and l[..-2] drops the last two of four.
     */
    @Test
    fun `truth values and unions come back as on PostgreSQL`() = check(
        "MATCH (p:Person) WITH p.age > 28 AS old, count(*) AS n WHERE n > 1 RETURN old, n" to """{"old":true,"n":2}""",
        "RETURN 1 AS x UNION RETURN 1 AS x UNION RETURN 2 AS x" to listOf("""{"x":1}""", """{"x":2}"""),
        "UNWIND [1, 1] AS x RETURN x UNION ALL RETURN 2 AS x" to listOf("""{"x":1}""", """{"x":1}""", """{"x":2}"""),
        "RETURN null AND false AS a, null AND true AS b, null OR true AS c, null OR false AS d, true XOR null AS e, NOT null AS f" to
            """{"a":false,"b":null,"c":true,"d":null,"e":null,"f":null}""",
        "RETURN 1 = 1.0 AS a, 1 = '1' AS b, [1, null] = [1, null] AS c, [1, 2] = [1, 2] AS d, {k: 1} <> {k: 2} AS e, 1 < 'a' AS f, 'B' < 'a' AS g, [1, 2] < [1, 3] AS h, false < true AS i" to
            """{"a":true,"b":false,"c":null,"d":true,"e":true,"f":null,"g":true,"h":true,"i":true}""",
        "RETURN 'ab' + 'c' AS a, 'n' + 1 AS b, 'hello' STARTS WITH 'he' AS c, 'hello' ENDS WITH 'lo' AS d, 'hello' CONTAINS 'ell' AS e, 'hello' =~ 'h.*o' AS f, 'hello' =~ 'ell' AS g, 'x' STARTS WITH null AS h" to
            """{"a":"abc","b":"n1","c":true,"d":true,"e":true,"f":true,"g":false,"h":null}""",
        "RETURN 2 IN [1, 2] AS a, 3 IN [1, 2] AS b, 3 IN [1, null] AS c, [1] IN [[1], 2] AS d, null IS NULL AS e, 1 IS NOT NULL AS f, CASE 2 WHEN 1 THEN 'one' WHEN 2 THEN 'two' END AS g, CASE WHEN 1 > 2 THEN 'x' ELSE 'y' END AS h" to
            """{"a":true,"b":false,"c":null,"d":true,"e":true,"f":true,"g":"two","h":"y"}""",
        "WITH [1, 2, 3, 4] AS l RETURN l[0] AS a, l[-1] AS b, l[1..3] AS c, l[..-2] AS d, l[9] AS e, [x IN l WHERE x % 2 = 0 | x * 10] AS f, " +
            "all(x IN l WHERE x > 0) AS g, any(x IN l WHERE x > 3) AS h, none(x IN l WHERE x > 4) AS i, single(x IN l WHERE x = 2) AS j, reduce(s = 0, x IN l | s + x) AS k, [1] + [2] AS m" to
            """{"a":1,"b":4,"c":[2,3],"d":[1,2],"e":null,"f":[20,40],"g":true,"h":true,"i":true,"j":true,"k":10,"m":[1,2]}""",
        "MATCH (p:Person {name: 'Cid'}) RETURN {b: 1, a: [p.age]} AS a, {k: {n: 5}}.k.n AS b, {k: 1}['k'] AS c, p {.name, x: 1} AS d, p {.*} AS e, p:Person:Admin AS f, p:City AS g, p" to
            """{"a":{"b":1,"a":[41.5]},"b":5,"c":1,"d":{"name":"Cid","x":1},"e":{"name":"Cid","age":41.5},"f":true,"g":false,"p":{"name":"Cid","age":41.5}}""",
    )

    @Test
    fun `what SQLite cannot take comes back as a refusal`() {
        // A syntax error gives its line and column in the refusal text. A graph name starting with
        // a digit is refused by the compiler before any SQL runs.
        assertTrue(rows("MATCH (n RETURN n").single().startsWith("refused: The statement is not Cypher, at line 1, column 10"))
        assertTrue((CypherCompiler.compile(Store.SQLITE, GraphOptions("1graph"), "RETURN 1 AS x") as Refusal).message.startsWith("'1graph' cannot name a graph on SQLite"))
    }

    @Test
    fun `subqueries, call subqueries and procedures read the row they stand in`() = shared(CypherCases.subqueries + CypherCases.calls + CypherCases.procedures)

    @Test
    fun `variable-length, quantified and shortest paths walk as on PostgreSQL`() = shared(CypherCases.walks + CypherCases.paths + CypherCases.quantified + CypherCases.shortest)

    @Test
    fun `temporal values are made, taken apart, moved, compared and truncated`() = shared(CypherCases.temporals)

    @Test
    fun `a long chain of additions and a deep nesting of conversions compute each operand once`() = shared(CypherCases.expressions)

    @Test
    fun `typed compiles report each column's kind, by which the caller reads it back as from PostgreSQL`() {
        val compiled = CypherCompiler.compile(Store.SQLITE, GraphOptions("g"), CypherCases.TYPED, emptyMap(), typed = true) as Compiled
        assertEquals(CypherCases.typedColumns, compiled.columns.map { it.name to it.kind })
        // Only compiled.sql runs here, with no setup statements, and single() demands exactly one
        // row. CypherCases.read turns that row back into values by each column's kind.
        assertEquals(CypherCases.typedValues, CypherCases.read(compiled.columns, run(compiled.sql, compiled.parameters).single()))
        val collected = CypherCompiler.compile(Store.SQLITE, GraphOptions("g"), CypherCases.COLLECTED, emptyMap(), typed = true) as Compiled
        assertEquals(CypherCases.collectedValues, CypherCases.read(collected.columns, run(collected.sql, collected.parameters).single()))
    }
}
