package org.quarevio.cypher.api

import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import org.quarevio.cypher.store.ddl.OracleDdl

/** Cypher compiled for Oracle, checked as SQL text: no Oracle server can be had here. */
class OracleCompileTest {

    /**
     * These are only compiled, and none of the reads may be refused.
     */
    @Test
    fun `the reading queries compile for Oracle`() {
        // One value for each parameter the reads name.
        val parameters = mapOf("who" to "Ann", "n" to 1L, "xs" to listOf(1L, 2L), "p" to 7L, "m" to mapOf("k" to listOf(1L, "a")), "d" to LocalDate.of(2024, 2, 29))
        READS.forEach { compiled(it, parameters = parameters) }
        // NaN and the infinities compile in reads, unlike in PostgreSQL writes.
        val nonFinite = compiled(
            "UNWIND [\$inf, 1.5, \$nan, \$ninf] AS x WITH x ORDER BY x RETURN collect(x) AS xs, \$inf + 1 AS more, -\$inf AS less, \$nan = \$nan AS same, toString(\$inf) AS text, \$ninf < 0 AS below",
            parameters = mapOf("nan" to Double.NaN, "inf" to Double.POSITIVE_INFINITY, "ninf" to Double.NEGATIVE_INFINITY),
        ).sql
        // An infinity, which no NUMBER holds, is compared as a double.
        assertTrue(Regex("IS INFINITE THEN JSON_VALUE\\(\\w+\\.v, '\\$\\.numberOnly\\(\\)' RETURNING BINARY_DOUBLE\\) < ").containsMatchIn(nonFinite), nonFinite)
        // A graph name beginning with a digit is refused on Oracle.
        val refusal = CypherCompiler.compile(Store.ORACLE, GraphOptions("1graph"), "RETURN 1 AS x") as? Refusal ?: fail("compiled")
        assertTrue(refusal.message.startsWith("'1graph' cannot name a graph on Oracle"))
    }

    @Test
    fun `the writing queries compile for Oracle into one anonymous block`() {
        // city and more are the only parameters the writes name.
        val parameters = mapOf("city" to "Oslo", "more" to mapOf("k" to true, "age" to 40L))
        WRITES.forEach { cypher ->
            val sql = compiled(cypher, parameters = parameters).sql
            // Every write compiles to a single PL/SQL block, from DECLARE to END;.
            assertTrue(sql.startsWith("DECLARE\n") && sql.endsWith("\nEND;"), sql)
            // PL/SQL assigns a variable or a field; what SQL works out is selected into its variable.
            assertTrue(sql.lines().filter { ":=" in it && "cy_now" !in it }.all { Regex(" *\\w+ := [\\w.]+;").matches(it) }, sql)
        }
        // The first write, the CREATE of a path that returns rows.
        val sql = compiled(WRITES[0]).sql
        // Parameters and the row list are read as JSON once at the start, the rows beginning as
        // one empty row.
        assertTrue("    SELECT JSON(\$_cy_params EXTENDED) INTO cy_params FROM dual;\n    SELECT JSON('[{}]' EXTENDED) INTO cy_rows FROM dual;" in sql, sql)
        // Each node made puts its new nid into cy_id.
        assertTrue(Regex("INSERT INTO g_node \\(labels, props\\) VALUES \\(.*\\) RETURNING nid INTO cy_id;").containsMatchIn(sql), sql)
        // The id goes into the current row under the variable's name, a.
        assertTrue("SELECT JSON_TRANSFORM(cy_row, SET '\$.a' = JSON_SCALAR(cy_id)) INTO cy_row FROM dual;" in sql, sql)
        // The rows are handed back through a cursor as the block's last step.
        assertTrue(Regex("OPEN cy_cursor FOR SELECT cy_q\\.result AS result FROM \\([^;]*\\) cy_q;\n    DBMS_SQL\\.RETURN_RESULT\\(cy_cursor\\);\nEND;$").containsMatchIn(sql), sql)
        // Oracle's doubles hold NaN, so a write is given it as it is.
        val nan = compiled("CREATE ({x: \$x})", parameters = mapOf("x" to Double.NaN))
        // The NaN is carried in extended JSON as $numberDouble, and the result is marked
        // nonFinite.
        assertTrue(nan.nonFinite && "\"x\":{\"\$numberDouble\":\"NaN\"}" in nan.parameters.values.single().toString(), nan.toString())
        // The items of a double array are carried the same way.
        val doubles = compiled("CREATE ({x: \$x})", parameters = mapOf("x" to doubleArrayOf(Double.NaN)))
        assertTrue("\"x\":[{\"\$numberDouble\":\"NaN\"}]" in doubles.parameters.values.single().toString(), doubles.toString())
    }

    @Test
    fun `null-safe equality calls the graph's stored function only where the graph stores it`() {
        // Comparing lists that hold null needs null-safe equality.
        val query = "RETURN [1, null] = [1, null] AS c"
        // By default the graph stores the function, and the SQL calls it.
        val stored = compiled(query)
        assertTrue("g_nulls_equal(" in stored.sql, stored.sql)
        assertEquals(StoredFunctions(nullsEqual = true, era = false), stored.storedFunctions)

        // With nullsEqualStored false the comparison is written inline, and no stored function is
        // reported.
        val inline = compiled(query, GraphOptions("g", nullsEqualStored = false))
        assertFalse("g_nulls_equal" in inline.sql, inline.sql)
        assertEquals(StoredFunctions(nullsEqual = false, era = false), inline.storedFunctions)
    }

    @Test
    fun `an era read calls the graph's stored era functions only where the graph stores them`() {
        val query = "RETURN date({year: 2024, month: 3, day: 15}) AS d"
        // A date built from a map calls both stored era functions.
        val stored = compiled(query)
        assertTrue("g_era(" in stored.sql && "g_era_date(" in stored.sql, stored.sql)
        assertEquals(StoredFunctions(nullsEqual = false, era = true), stored.storedFunctions)

        // With eraStored false the era logic is written inline, and none is reported.
        val inline = compiled(query, GraphOptions("g", eraStored = false))
        assertFalse("g_era" in inline.sql, inline.sql)
        assertTrue("'^(-[0-9]{4}|0000)'" in inline.sql, inline.sql)
        assertEquals(StoredFunctions(nullsEqual = false, era = false), inline.storedFunctions)
    }

    @Test
    fun `a variable-length walk's recursive step joins its edges directly`() {
        val sql = compiled("MATCH ({name: 'Ann'})-[:KNOWS*]->(b) RETURN b.name AS b").sql
        // The KNOWS edges are filtered in a subquery and joined on the nid of the previous walk
        // row.
        assertTrue(Regex("JOIN \\(SELECT \\* FROM g_edge WHERE type = 'KNOWS'\\) (\\w+) ON \\1\\.src = (wk\\d+)\\.nid").containsMatchIn(sql), sql)
    }

    @Test
    fun `reduce passes the row's values its step reads through its context`() = listOf("x * n.age", "size([y IN [x] WHERE y < n.age])").forEach { step ->
        val (anchor, loop) = compiled("MATCH (n:Person) RETURN reduce(s = 0, x IN [1, 2] | s + $step) AS r").sql.split("UNION ALL\n")
        assertTrue(Regex("JSON_OBJECT\\('v0' VALUE .*\\.props").containsMatchIn(anchor) && ".props" !in loop.lines().first() && ".context" in loop, anchor + loop)
    }

    @Test
    fun `an item of a given list that holds NaN equals nothing`() {
        // NaN is the second item of $xs, so item 2 compares as FALSE against anything not null,
        // and as null otherwise.
        val sql = compiled("UNWIND \$xs AS x RETURN x IN \$xs AS found", parameters = mapOf("xs" to listOf(1.5, Double.NaN))).sql
        assertTrue(Regex("CASE WHEN \\w+\\.item_no IN \\(2\\) THEN CASE WHEN .* IS NOT NULL THEN FALSE END ELSE").containsMatchIn(sql), sql)
    }

    @Test
    fun `OracleDdl makes the functions the SQL calls, each a whole statement`() {
        val functions = OracleDdl("g").functions
        // The functions come in this order, each a whole statement ending in END; so that each
        // runs on its own.
        assertEquals(listOf("g_nulls_equal", "g_era", "g_era_date"), functions.map { it.removePrefix("CREATE OR REPLACE FUNCTION ").substringBefore("(") })
        functions.forEach { assertTrue(it.endsWith("\nEND;"), it) }
    }

    @Test
    fun `a property read takes a long string through its whole text`() {
        val sql = compiled("MATCH (n) RETURN n.name AS name").sql
        // RETURNING CLOB keeps a string longer than 4000 characters whole. The length check tells
        // which case a value falls in.
        assertTrue(Regex("JSON_SCALAR\\(JSON_VALUE\\(\\w+\\.props, '\\$\\.name' RETURNING CLOB\\)\\)").containsMatchIn(sql), sql)
        assertTrue("@.name.length() <= 4000" in sql, sql)
    }

    @Test
    fun `the graph's Oracle options change the SQL`() {
        val query = "MATCH (n {name: 'Ann'}) RETURN n.name AS name"
        // oracleRowsAsText serializes each result row as CLOB text.
        assertTrue(compiled(query, GraphOptions("g", oracleRowsAsText = true)).sql.startsWith("SELECT JSON_SERIALIZE(cy_r.result RETURNING CLOB) AS result"))
        // A property indexed as a string is compared through a plain JSON_VALUE.
        val indexed = compiled(query, GraphOptions("g", indexedProperties = setOf("name" to "string"))).sql
        assertTrue(Regex("JSON_VALUE\\(\\w+\\.props, '\\$\\.name'\\) = ").containsMatchIn(indexed), indexed)
        // With oracleReadsAsText the string read comes back as CLOB.
        assertTrue(" RETURNING CLOB)" in compiled("RETURN toUpper(\$s) AS s", GraphOptions("g", oracleReadsAsText = true), mapOf("s" to "a")).sql)
    }

    /**
     * A refusal fails the test with its message.
     */
    private fun compiled(cypher: String, graph: GraphOptions = GraphOptions("g"), parameters: Map<String, Any> = emptyMap()): Compiled =
        when (val result = CypherCompiler.compile(Store.ORACLE, graph, cypher, parameters)) {
            is Compiled -> result
            is Refusal -> fail("$cypher: ${result.message}")
        }

    private companion object {
        /** The statements of the PostgreSQL reading tests, the NaN one aside. */
        val READS = listOf(
            "MATCH (:Person {name: \$who})-[r:KNOWS]->(b) RETURN b.name AS b, r.since AS since",
            "MATCH (a)<-[:KNOWS|LIVES_IN]-(b:Person) RETURN a.name AS a, b.name AS b ORDER BY a, b",
            "MATCH ({name: 'Ann'})-[]-(b)-[]-(c) RETURN b.name AS b, c.name AS c ORDER BY b",
            "MATCH (a:Admin), (c:City) WHERE (a.age > 40) RETURN a.name + ' ' + c.name AS pair",
            "MATCH (p:Person) OPTIONAL MATCH (p)-[:KNOWS]->(q) WHERE q.age > 26 RETURN p.name AS p, q.name AS q ORDER BY p",
            "OPTIONAL MATCH (x:Nobody) RETURN x",
            "MATCH (p:Person) WITH p.name AS name, p.age AS age ORDER BY age DESC SKIP 1 LIMIT \$n RETURN *",
            "MATCH (p:Person) WITH p WHERE p.age < 40 RETURN DISTINCT size(labels(p)) AS labels",
            "UNWIND [3, 1, 2] AS x WITH x WHERE x > 1 RETURN x",
            "MATCH (p:Person)-[:LIVES_IN]->(c) WITH p, c ORDER BY p.name RETURN c.name AS city, count(*) AS n, collect(p.name) AS people",
            "UNWIND [3, 1, 2, 1, null] AS x RETURN count(*) AS rows, count(x) AS xs, count(DISTINCT x) AS different, sum(x) AS sum, avg(x) AS avg, " +
                "min(x) AS min, max(x) AS max, collect(DISTINCT x) AS list",
            "MATCH (p:Person) WITH p.age > 28 AS old, count(*) AS n WHERE n > 1 RETURN old, n",
            "UNWIND \$xs AS x RETURN x * 2 AS y",
            "WITH [[1, 2], [3]] AS lists UNWIND lists AS l UNWIND l AS x RETURN x",
            "RETURN 1 AS x UNION RETURN 1 AS x UNION RETURN 2 AS x",
            "UNWIND [1, 1] AS x RETURN x UNION ALL RETURN 2 AS x",
            "MATCH (p:Person {name: 'Cid'}) RETURN 1 AS i, 1.5 AS f, 2.0 AS whole, 'it\\'s' AS s, true AS t, null AS n, \$p AS p, \$m.k AS deep, p.age AS age, p.missing AS missing",
            "RETURN null AND false AS a, null AND true AS b, null OR true AS c, null OR false AS d, true XOR null AS e, NOT null AS f",
            "RETURN 1 = 1.0 AS a, 1 = '1' AS b, [1, null] = [1, null] AS c, [1, 2] = [1, 2] AS d, {k: 1} <> {k: 2} AS e, 1 < 'a' AS f, 'B' < 'a' AS g, [1, 2] < [1, 3] AS h, false < true AS i",
            "UNWIND [2, 'a', null, [1], {k: 1}, true, 1.5] AS x RETURN x ORDER BY x",
            "RETURN 7 / 2 AS a, 7.0 / 2 AS b, -7 / 2 AS c, 7 % 3 AS d, 2 ^ 3 AS e, 1.5 * 2 AS f, 3 - 5 AS g, -(2) AS h, 1 + null AS i",
            "RETURN 'ab' + 'c' AS a, 'n' + 1 AS b, 'hello' STARTS WITH 'he' AS c, 'hello' ENDS WITH 'lo' AS d, 'hello' CONTAINS 'ell' AS e, 'hello' =~ 'h.*o' AS f, " +
                "'hello' =~ 'ell' AS g, 'x' STARTS WITH null AS h",
            "RETURN 2 IN [1, 2] AS a, 3 IN [1, 2] AS b, 3 IN [1, null] AS c, [1] IN [[1], 2] AS d, null IS NULL AS e, 1 IS NOT NULL AS f, " +
                "CASE 2 WHEN 1 THEN 'one' WHEN 2 THEN 'two' END AS g, CASE WHEN 1 > 2 THEN 'x' ELSE 'y' END AS h",
            "WITH [1, 2, 3, 4] AS l RETURN l[0] AS a, l[-1] AS b, l[1..3] AS c, l[..-2] AS d, l[9] AS e, [x IN l WHERE x % 2 = 0 | x * 10] AS f, " +
                "all(x IN l WHERE x > 0) AS g, any(x IN l WHERE x > 3) AS h, none(x IN l WHERE x > 4) AS i, single(x IN l WHERE x = 2) AS j, reduce(s = 0, x IN l | s + x) AS k, [1] + [2] AS m",
            "MATCH (p:Person {name: 'Cid'}) RETURN {b: 1, a: [p.age]} AS a, {k: {n: 5}}.k.n AS b, {k: 1}['k'] AS c, p {.name, x: 1} AS d, p {.*} AS e, p:Person:Admin AS f, p:City AS g, p",
            "MATCH (p {name: 'Cid'})-[r]->(c) RETURN type(r) AS t, labels(p) AS l, keys(p) AS k, properties(c) AS c, size([1, 2]) AS s, size('abc') AS z, " +
                "head([1, 2]) AS h, last([1, 2]) AS la, tail([1, 2, 3]) AS ta, reverse([1, 2]) AS r, range(1, 7, 3) AS g, coalesce(null, 'x') AS co",
            "RETURN toUpper('ab') AS a, toLower('AB') AS b, trim('  x ') AS c, ltrim(' a ') AS d, rtrim(' a ') AS e, replace('aXa', 'X', 'y') AS f, substring('hello', 1, 3) AS g, " +
                "left('hello', 2) AS h, right('hello', 2) AS i, split('a,b', ',') AS j, reverse('ab') AS k, toString(1.5) AS l, toInteger('42') AS m, toInteger(3.9) AS n, " +
                "toFloat('1.5') AS o, toFloat(2) AS p, toBoolean('true') AS q, toString(true) AS r",
            "RETURN abs(-2) AS a, abs(-2.5) AS b, ceil(1.2) AS c, floor(1.8) AS d, round(2.5) AS e, round(-2.5) AS f, round(3.14159, 2) AS g, " +
                "round(2.345, 2, 'HALF_EVEN') AS h, sign(-3.2) AS i, sqrt(16) AS j, exp(0) AS k, log10(100) AS l, atan2(1, 1) AS m",
            "MATCH (p:Person) WHERE EXISTS { MATCH (p)-[:KNOWS]->(q) WHERE q.age > 20 } RETURN p.name AS p, COUNT { (p)-[:KNOWS]-() } AS near, " +
                "COUNT { MATCH (p)-[:KNOWS]-(q) RETURN q.name AS q UNION RETURN 'x' AS q } AS reach, [(p)-[:KNOWS]->(q) | q.name] AS knows, (p)-[:LIVES_IN]->(:City) AS lives, " +
                "EXISTS { MATCH (c:City) WITH c WHERE (p)-[:LIVES_IN]->(c) RETURN c } AS oslo ORDER BY p",
            "MATCH (p:Person) WHERE EXISTS { (p)-[:KNOWS]->(q) WHERE q.name = 'Bob' } RETURN p.name AS p",
            "MATCH (p:Person) WITH p, COUNT { MATCH (p)--() } AS d WHERE p.age < 40 RETURN p.name AS p, d ORDER BY p",
            "MATCH (p:Person) CALL (p) { MATCH (p)-[:LIVES_IN]->(c) RETURN c } CALL (*) { MATCH (p)-[:KNOWS]-(q) RETURN count(q) AS n } " +
                "CALL { WITH p RETURN p.age + 1 AS a } RETURN p.name AS p, c.name AS c, n, a ORDER BY p",
            "MATCH (p:Person) OPTIONAL CALL (p) { MATCH (p)-[:KNOWS]-(q) WHERE q.age > 26 RETURN q ORDER BY q.name LIMIT 1 } RETURN p.name AS p, q.name AS q ORDER BY p",
            "UNWIND [1, 2] AS i CALL { MATCH (c:City) RETURN c.name AS n UNION MATCH (p:Admin) RETURN p.name AS n } RETURN i, n ORDER BY i, n",
            "CALL db.labels()",
            "CALL db.relationshipTypes()",
            "CALL db.relationshipTypes() YIELD relationshipType AS t WHERE t STARTS WITH 'L' RETURN t",
            "MATCH (p {name: 'Ann'}) CALL db.labels() YIELD label WHERE label <> 'Admin' RETURN p.name AS p, label ORDER BY label",
            "MATCH (a {name: 'Ann'})-[r:KNOWS*]->(b) RETURN b.name AS b, [x IN r | x.since] AS r, [x IN r | type(x)] AS t ORDER BY b",
            "MATCH ({name: 'Ann'})-[*0..1]->(b) WITH b ORDER BY b.name RETURN collect(b.name) AS b",
            "MATCH (a)-[*2]-({name: 'Oslo'}) RETURN a.name AS a, count(*) AS n",
            "MATCH (b {name: 'Cid'}) MATCH p = (a)-[:KNOWS*1..2]->(b) RETURN a.name AS a, [n IN nodes(p) | n.name] AS ns ORDER BY a",
            "MATCH ({name: 'Ann'})-[rs:KNOWS*1..2]->({name: 'Cid'}) WITH rs MATCH (s)-[rs*1..2]->(t) RETURN s.name AS s, t.name AS t",
            "MATCH p = (a {name: 'Ann'})-[k:KNOWS]->(b) RETURN p, length(p) AS l, [x IN nodes(p) | x.name] AS n, relationships(p) AS r, startNode(k).name AS s, endNode(k).name AS e, " +
                "all(x IN nodes(p) WHERE x:Person) AS people",
            "MATCH p = ({name: 'Ann'})-[:KNOWS*]->() WITH p ORDER BY length(p) DESC LIMIT 1 UNWIND nodes(p) AS n RETURN length(p) AS l, collect(n.name) AS u",
            "OPTIONAL MATCH p = ({name: 'Zed'})-[*]->() RETURN p, length(p) AS l",
            "MATCH (n:Person)-[r:LIVES_IN]->() WITH collect(n) AS ns, collect(r) AS rs UNWIND ns AS m RETURN m.name AS m, labels(m) AS l, [x IN rs | type(x)] AS t, " +
                "any(x IN ns WHERE x:Admin) AS a, labels(last(ns)) AS z, reduce(s = 0, x IN ns | s + size(labels(x))) AS k, ns = ns AS e ORDER BY m",
            "MATCH (n:Person) WITH collect(n) AS ns UNWIND ns AS m MATCH (m)-[:KNOWS]->(x) RETURN m.name AS m, x.name AS x ORDER BY m",
            CypherCases.COLLECTED,
            "MATCH p = ({name: 'Ann'})((x:Person)-[r:KNOWS]->(y) WHERE r.since > 2000 AND y.age > 20){0,3}(b) RETURN b.name AS b, [n IN y | n.name] AS ys ORDER BY length(p)",
            "MATCH ({name: 'Ann'})(()-[:KNOWS]->()){2,}(b) RETURN b.name AS b",
            "MATCH ({name: 'Bob'})((:Person)-[:KNOWS]->(:Admin)-[:LIVES_IN]->(:City))+(b) RETURN b.name AS b",
            "MATCH (b {name: 'Cid'}) MATCH (a)((x)-[:KNOWS]->(y) WHERE x.age < 30 OR y.age < 30){2}(b) RETURN a.name AS a",
            "MATCH ({name: 'Ann'})((u)-[r]-(v)--(w)){2}() RETURN [x IN u | x.name] AS u, [x IN v | x.name] AS v, [x IN w | x.name] AS w, size(r) AS n ORDER BY v",
            "MATCH p = allShortestPaths(({name: 'Ann'})-[*]-({name: 'Cid'})) RETURN [n IN nodes(p) | n.name] AS ns ORDER BY ns",
            "MATCH (a {name: 'Ann'}), (c {name: 'Cid'}) MATCH p = shortestPath((a)-[*]-(c)) RETURN length(p) AS l",
            "MATCH p = shortestPath((a:Person)-[:KNOWS*]->(b:Person)) RETURN a.name AS a, b.name AS b, length(p) AS l ORDER BY a, b",
            "MATCH p = shortestPath(({name: 'Ann'})-[*]-({name: 'Bob'})) WHERE any(n IN nodes(p) WHERE n:City) RETURN length(p) AS l",
            "RETURN date('2024-02-29') AS d, time('12:30+01:00') AS t, datetime('2024-01-02T03:04:05+02:00') AS dt, duration('P1Y2M3DT4H') AS du, " +
                "date({year: 2024, month: 3, day: 15}) AS m, date({year: 2024, week: 10, dayOfWeek: 2}) AS w, datetime({year: 2024, month: 1, day: 2, hour: 10, timezone: '+01:00'}) AS z, " +
                "duration({days: 3, hours: 12}) AS md, date(datetime('2024-01-02T03:04:05+02:00')) AS c, datetime({date: \$d, hour: 5}) AS p, date() IS NOT NULL AS now",
            "WITH date('2024-02-29') AS d, datetime('2024-01-02T03:04:05.123+02:00') AS dt RETURN d.year AS y, d.dayOfWeek AS w, dt.millisecond AS ms, dt.offset AS o, " +
                "duration('PT90M').minutes AS mi, date('2024-01-31') + duration('P1M') AS a, date('2024-03-01') - duration('P1D') AS b, duration('P1D') + duration('PT12H') AS c, " +
                "duration('P1D') * 2 AS x, d < date('2024-03-01') AS lt, d = date({year: 2024, month: 2, day: 29}) AS eq, d = localdatetime('2024-02-29T00:00') AS ne, " +
                "date.truncate('month', d) AS tm, datetime.truncate('hour', dt) AS th, duration.between(date('2024-01-01'), date('2024-03-15')) AS bt, " +
                "duration.inDays(date('2024-01-01'), date('2024-03-15')) AS bd",
            "UNWIND ['2024-01-05', '2023-12-31'] AS s WITH date(s) AS d ORDER BY d RETURN d, d.year AS y",
            "UNWIND [datetime('2024-01-01T10:00+02:00'), datetime('2024-01-01T09:00Z')] AS d WITH d ORDER BY d RETURN collect(d) AS o, min(d) AS m, max(d) AS x",
            "UNWIND [date('2024-01-01')] AS d WITH d, [d] AS l RETURN d.year AS y, l[0].year AS i, {d: d}.d.year AS m, collect(d)[0].year AS c",
            "MATCH p = (a {name: 'Ann'})-[k:KNOWS]->()-[r:KNOWS*]->(c) RETURN a, k, r, nodes(p) AS ns, c.name AS name, date('2024-02-29') AS d, " +
                "datetime('2024-01-02T03:04:05+02:00') AS dt, localdatetime('2024-01-02T03:04') AS ldt, time('10:00+01:00') AS t, localtime('12:30:15.5') AS lt, duration('PT1H30M') AS du",
            "RETURN date('2024-01-01') AS x UNION RETURN 1 AS x",
        )

        /** The statements of the PostgreSQL writing tests. */
        val WRITES = listOf(
            "CREATE p = (a:Person:Person {name: 'Ann', age: 30, gone: null})-[:KNOWS {since: 2010}]->(:Person {name: 'Bob'})<-[:LIKES]-(:Cat {name: 'Tom'}) " +
                "RETURN [n IN nodes(p) | n.name] AS names, length(p) AS hops",
            "MATCH (a {name: 'Ann'}), (b {name: 'Bob'}) CREATE (b)-[:KNOWS]->(a), (:City {name: \$city})-[:HAS]->(a)",
            "UNWIND ['Ann', 'Bob', 'Ann'] AS name MERGE (p:Person {name: name}) ON CREATE SET p.made = 1 ON MATCH SET p.seen = coalesce(p.seen, 0) + 1",
            "MATCH (a {name: 'Ann'}), (b {name: 'Bob'}) MERGE (a)-[k:KNOWS]->(b) ON CREATE SET k.n = 1 ON MATCH SET k.n = k.n + 1 RETURN k.n AS n",
            "MATCH (a {name: 'Ann'}), (b {name: 'Bob'}) MERGE (b)-[:KNOWS]-(a) MERGE (b)-[:LIKES]-(a)",
            "MATCH (a {name: 'Ann'})-[r:R]->(b) SET a.age = a.age + 1, a.city = null, r += {w: 2, x: 'y'}, b = {name: 'Bo', tags: ['t'], none: null}, b:Q:P, a += \$more",
            "MATCH (a {name: 'Ann'})-[r]->(b) SET r = b, b:Admin",
            "MATCH (a:Admin)-[r]->(b) REMOVE a.age, a:Admin, r.w, b:P:Other, b.missing",
            "CREATE (:P {name: 'Ann'})-[:R]->(:P {name: 'Bob'})-[:R]->(:P {name: 'Cid'}), (:P {name: 'Dan'})",
            "MATCH (n:P) WHERE n.name IN ['Dan', 'Bob'] DELETE n",
            "MATCH (a {name: 'Ann'})-[r]->(b) DELETE a, r RETURN count(a) AS n",
            "MATCH (n {name: 'Bob'}) DETACH DELETE n RETURN count(*) AS n",
            "MATCH (n {name: 'Dan'}) OPTIONAL MATCH (n)-[r]->() DELETE r, n",
            "CREATE p = (:P {name: 'Eve'})-[:R]->(:P {name: 'Fay'}) WITH p DELETE p",
            "MATCH (a {name: 'Ann'}) FOREACH (x IN [1, 2] | CREATE (a)-[:HAS {x: x}]->(:N {name: 'n' + x}) FOREACH (y IN [x * 10] | SET a.last = y)) SET a.done = true",
            "MATCH p = ({name: 'Ann'})-[{x: 2}]->() FOREACH (n IN nodes(p) | SET n:Seen)",
            "MATCH (n:N) WITH collect(n) AS ns FOREACH (m IN ns | SET m.k = 1)",
            "MATCH (n:N) WITH collect(n) AS ns FOREACH (m IN ns | DETACH DELETE m)",
            "UNWIND [1, 2] AS i CALL { WITH i CREATE (n:N {i: i}) RETURN n } RETURN i, n.i * 10 AS ten",
            "MATCH (n:N) CALL (n) { WITH n.i * 2 AS twice SET n.seen = twice CREATE (:M) } RETURN count(*) AS c",
            "MATCH (n:N) OPTIONAL CALL (n) { SET n.k = 1 WITH n WHERE n.i > 1 RETURN n.seen AS x } RETURN n.i AS i, x ORDER BY i",
            "UNWIND [3, 1, 2] AS x CREATE (n:N {x: x}) WITH n WHERE n.x > 1 MATCH (m:N) WHERE m.x < n.x RETURN n.x AS x, count(m) AS below ORDER BY x",
            "CREATE (n:X {v: 1}) SET n.v = 2 RETURN n, labels(n) AS l",
            "CREATE (:Y)",
        )
    }
}
