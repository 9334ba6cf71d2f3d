package org.quarevio.cypher.sql

import java.sql.DriverManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertAll
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.quarevio.cypher.api.Compiled
import org.quarevio.cypher.api.CypherCompiler
import org.quarevio.cypher.api.GraphOptions
import org.quarevio.cypher.api.Refusal
import org.quarevio.cypher.api.Store
import org.quarevio.cypher.host.HostFunctions
import org.quarevio.cypher.host.SqliteHost
import org.quarevio.cypher.json.CypherJson

class SqliteCypherCompilerTest {
    private val connection = DriverManager.getConnection("jdbc:sqlite::memory:").also { connection ->
        SqliteHost.register(connection, HostFunctions.all)
        connection.createStatement().use { statement ->
            // The tables of SqliteDdl("g").ddl, written out until store/ddl joins the build.
            statement.execute("CREATE TABLE g_node (nid INTEGER PRIMARY KEY AUTOINCREMENT, labels TEXT NOT NULL, props TEXT NOT NULL, stamp TEXT)")
            statement.execute(
                "CREATE TABLE g_edge (eid INTEGER PRIMARY KEY AUTOINCREMENT, src INTEGER NOT NULL REFERENCES g_node (nid) ON DELETE CASCADE, " +
                    "dst INTEGER NOT NULL REFERENCES g_node (nid) ON DELETE CASCADE, type TEXT NOT NULL, props TEXT NOT NULL DEFAULT '{}')",
            )
            statement.execute(
                """INSERT INTO g_node (labels, props) VALUES ('["Person"]', '{"name":"Ann","age":30,"tags":["a","b"]}'),
                ('["Person","Admin"]', '{"name":"Bob","age":25.5}'), ('["City"]', '{"name":"Oslo"}')""",
            )
            statement.execute("""INSERT INTO g_edge (src, dst, type, props) VALUES (1, 2, 'KNOWS', '{"since":2020}'), (1, 3, 'LIVES_IN', '{}'), (2, 3, 'LIVES_IN', '{}')""")
        }
    }

    @AfterEach
    fun close() = connection.close()

    /** The rows [cypher] gives on SQLite, each its `result` read as JSON text; a refusal's message instead. */
    private fun rows(cypher: String, parameters: Map<String, Any> = emptyMap()): List<String> =
        when (val compiled = CypherCompiler.compile(Store.SQLITE, GraphOptions("g"), cypher, parameters)) {
            is Refusal -> listOf("refused: ${compiled.message}")
            is Compiled -> {
                compiled.setup.forEach { run(it, compiled.parameters) }
                run(compiled.sql, compiled.parameters)
            }
            else -> error(compiled)
        }

    /** Runs [sql] with each `$name` outside its literals bound to [parameters]' value. */
    private fun run(sql: String, parameters: Map<String, Any?>): List<String> {
        val names = mutableListOf<String>()
        val text = Regex("'(?:[^']|'')*'|\\$(\\w+)").replace(sql) { match ->
            match.groups[1]?.let { names += it.value; "?" } ?: match.value
        }
        return connection.prepareStatement(text).use { statement ->
            names.forEachIndexed { i, name -> statement.setObject(i + 1, parameters[name]) }
            if (!statement.execute()) return emptyList()
            statement.resultSet.use { buildList { while (it.next()) add(CypherJson.writeValueAsString(CypherJson.readTree(it.getString("result")))) } }
        }
    }

    private fun check(cases: List<Pair<String, List<String>>>) =
        assertAll(cases.map { (cypher, expected) -> { assertEquals(expected, runCatching { rows(cypher) }.getOrElse { listOf("$it") }, cypher) } })

    @Test
    fun `reading queries match, filter, project, order and page`() = check(listOf(
        "MATCH (n:Person) RETURN n.name AS name ORDER BY name" to listOf("""{"name":"Ann"}""", """{"name":"Bob"}"""),
        "MATCH (a {name: 'Ann'})-[r:KNOWS]->(b) RETURN b.name AS b, r.since AS since" to listOf("""{"b":"Bob","since":2020}"""),
        "MATCH (a)-[:LIVES_IN]->(c:City) WHERE a.age > 26 RETURN a.name AS a, c.name AS c" to listOf("""{"a":"Ann","c":"Oslo"}"""),
        "MATCH (n) RETURN n.name AS name ORDER BY n.age DESC SKIP 1 LIMIT 1" to listOf("""{"name":"Ann"}"""),
        "MATCH (a:Person) OPTIONAL MATCH (a)-[:KNOWS]->(b) RETURN a.name AS a, b.name AS b ORDER BY a" to
            listOf("""{"a":"Ann","b":"Bob"}""", """{"a":"Bob","b":null}"""),
        "MATCH (n:Person) UNWIND n.tags AS t RETURN n.name AS n, t" to listOf("""{"n":"Ann","t":"a"}""", """{"n":"Ann","t":"b"}"""),
        "MATCH (n) WITH n.name AS name WHERE name STARTS WITH 'B' OR name ENDS WITH 'lo' RETURN name ORDER BY name" to
            listOf("""{"name":"Bob"}""", """{"name":"Oslo"}"""),
        "MATCH (n:Person) RETURN count(*) AS c, sum(n.age) AS s, min(n.name) AS lo, collect(n.name) AS names" to
            listOf("""{"c":2,"s":55.5,"lo":"Ann","names":["Ann","Bob"]}"""),
        "UNWIND [1, 2, 2, null] AS x RETURN DISTINCT x" to listOf("""{"x":1}""", """{"x":2}""", """{"x":null}"""),
        "RETURN 1 AS x UNION RETURN 1 AS x" to listOf("""{"x":1}"""),
    ))

    @Test
    fun `expressions compute as in Cypher`() = check(listOf(
        "RETURN 7 / 2 AS i, 7 / 2.0 AS f, 7 % 3 AS m, 2 ^ 3 AS p, 0.1 + 0.2 AS s" to
            listOf("""{"i":3,"f":3.5,"m":1,"p":8.0,"s":0.30000000000000004}"""),
        "RETURN [1, 2] + 3 AS l, 'a' + 1 AS t, [x IN range(1, 5) WHERE x % 2 = 1 | x * 10] AS c, reduce(a = 0, x IN [1, 2, 3] | a + x) AS r" to
            listOf("""{"l":[1,2,3],"t":"a1","c":[10,30,50],"r":6}"""),
        "RETURN 1 = 1.0 AS e, [1, null] = [1, null] AS n, {a: 1, b: 2} = {b: 2, a: 1} AS m, 2 IN [1, 2] AS i, 'ab' < 'b' AS o" to
            listOf("""{"e":true,"n":null,"m":true,"i":true,"o":true}"""),
        "RETURN toUpper('ábc') AS u, split('a,b,,c', ',') AS s, reverse('abc') AS r, 'abc' =~ 'a.' AS m, substring('hello', 1, 3) AS sub" to
            listOf("""{"u":"ÁBC","s":["a","b","","c"],"r":"cba","m":false,"sub":"ell"}"""),
        "RETURN toInteger('42') AS i, toFloat('1.5') AS f, toString(1.0) AS s, size([1, 2]) AS n, keys({b: 1, a: 2}) AS k, [1, 2, 3][1..] AS sl" to
            listOf("""{"i":42,"f":1.5,"s":"1.0","n":2,"k":["a","b"],"sl":[2,3]}"""),
    ))

    @Test
    fun `SQLite's own refusals come back as refusals`() {
        assertTrue(rows("MATCH (n RETURN n").single().startsWith("refused: "))
        assertTrue(rows("RETURN 1", emptyMap()).size == 1)
    }
}
