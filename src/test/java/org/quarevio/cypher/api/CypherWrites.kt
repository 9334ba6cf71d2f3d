package org.quarevio.cypher.api

import java.sql.Connection
import java.sql.SQLException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.fail
import org.quarevio.cypher.json.CypherJson

/**
 * Writing queries compiled for [store], run on a real one over an empty graph [GRAPH], and checked by reading the
 * graph's tables back, each store's tests through the same cases.
 */
abstract class CypherWrites {
    /**
     * The store every case here compiles for, through CypherCompiler, for both rows and refusals.
     */
    protected abstract val store: Store

    /** The connection the graph's tables are on. */
    protected abstract val connection: Connection

    @Test
    fun `create makes nodes, relationships and paths, from bound nodes too`() {
        // The path lists Ann, Bob, Tom in pattern order, though the LIKES relationship points from
        // Tom back to Bob. Two relationships make two hops.
        assertEquals(
            listOf("""{"names":["Ann","Bob","Tom"],"hops":2}"""),
            rows("CREATE p = (a:Person:Person {name: 'Ann', age: 30, gone: null})-[:KNOWS {since: 2010}]->(:Person {name: 'Bob'})<-[:LIKES]-(:Cat {name: 'Tom'}) RETURN [n IN nodes(p) | n.name] AS names, length(p) AS hops"),
        )
        // a and b are bound by MATCH, so CREATE only adds relationships between them. Only the
        // City node is new, and its name comes from the parameter.
        run("MATCH (a {name: 'Ann'}), (b {name: 'Bob'}) CREATE (b)-[:KNOWS]->(a), (:City {name: \$city})-[:HAS]->(a)", mapOf("city" to "Oslo"))
        // The repeated Person label is stored once and the null property not at all. age comes
        // before name because jsonb puts shorter keys first.
        assertEquals(
            listOf("""["Person"] {"age": 30, "name": "Ann"}""", """["Person"] {"name": "Bob"}""", """["Cat"] {"name": "Tom"}""", """["City"] {"name": "Oslo"}"""),
            nodes(),
        )
        assertEquals(listOf("""Ann-KNOWS {"since": 2010}->Bob""", "Tom-LIKES {}->Bob", "Bob-KNOWS {}->Ann", "Oslo-HAS {}->Ann"), edges())
        // An undirected relationship is refused while compiling, before anything runs.
        assertTrue(refusal("CREATE (a)-[:R]-(b)").startsWith("A relationship that CREATE or MERGE makes has one type and one hop"))
    }

    @Test
    fun `merge matches or makes its pattern, and sets as ON MATCH or ON CREATE says`() {
        // The third row finds the Ann the first row made, so MERGE sees earlier rows' writes. Ann
        // gets seen = coalesce(null, 0) + 1 = 1, and Bob gets no seen.
        run("UNWIND ['Ann', 'Bob', 'Ann'] AS name MERGE (p:Person {name: name}) ON CREATE SET p.made = 1 ON MATCH SET p.seen = coalesce(p.seen, 0) + 1")
        assertEquals(listOf("""["Person"] {"made": 1, "name": "Ann", "seen": 1}""", """["Person"] {"made": 1, "name": "Bob"}"""), nodes())
        // Run twice: the first run makes k with n = 1, and the second matches it so that n becomes
        // 2.
        val knows = "MATCH (a {name: 'Ann'}), (b {name: 'Bob'}) MERGE (a)-[k:KNOWS]->(b) ON CREATE SET k.n = 1 ON MATCH SET k.n = k.n + 1 RETURN k.n AS n"
        assertEquals(listOf("""{"n":1}"""), rows(knows))
        assertEquals(listOf("""{"n":2}"""), rows(knows))
        // Without a direction, the relationship either way round matches.
        run("MATCH (a {name: 'Ann'}), (b {name: 'Bob'}) MERGE (b)-[:KNOWS]-(a) MERGE (b)-[:LIKES]-(a)")
        // A KNOWS already runs from Ann to Bob, so no second one is made. No LIKES existed, so one
        // is made, running from b to a as written.
        assertEquals(listOf("""Ann-KNOWS {"n": 2}->Bob""", "Bob-LIKES {}->Ann"), edges())
    }

    @Test
    fun `set writes properties, whole property maps and labels`() {
        run("CREATE (:P {name: 'Ann', age: 30, city: 'Rome'})-[:R {w: 1}]->(:P {name: 'Bob', age: 9})")
        // Items apply left to right, so age becomes 31 and then a += $more makes it 40. b = {...}
        // drops age and the null entry, and P, already there, is not added twice.
        run(
            "MATCH (a {name: 'Ann'})-[r:R]->(b) SET a.age = a.age + 1, a.city = null, r += {w: 2, x: 'y'}, b = {name: 'Bo', tags: ['t'], none: null}, b:Q:P, a += \$more",
            mapOf("more" to mapOf("k" to true, "age" to 40L)),
        )
        assertEquals(listOf("""["P"] {"k": true, "age": 40, "name": "Ann"}""", """["P", "Q"] {"name": "Bo", "tags": ["t"]}"""), nodes())
        assertEquals(listOf("""Ann-R {"w": 2, "x": "y"}->Bo"""), edges())
        // A node's properties set from another node's.
        run("MATCH (a {name: 'Ann'})-[r]->(b) SET r = b, b:Admin")
        assertEquals(listOf("""Ann-R {"name": "Bo", "tags": ["t"]}->Bo"""), edges())
        // A new label goes after the node's existing ones.
        assertEquals("""["P", "Q", "Admin"] {"name": "Bo", "tags": ["t"]}""", nodes().last())
        // SET on a variable that holds no node or relationship is refused at compile time.
        assertTrue(refusal("UNWIND [1] AS x SET x.k = 1").startsWith("x holds no node or relationship here"))
    }

    @Test
    fun `remove takes properties and labels away`() {
        run("CREATE (:P:Admin {name: 'Ann', age: 30})-[:R {w: 1, v: 2}]->(:P {name: 'Bob'})")
        // Removing a label the node lacks (Other) or a property it lacks (missing) raises no
        // error.
        run("MATCH (a:Admin)-[r]->(b) REMOVE a.age, a:Admin, r.w, b:P:Other, b.missing")
        // Bob, with every label gone, shows an empty list.
        assertEquals(listOf("""["P"] {"name": "Ann"}""", """[] {"name": "Bob"}"""), nodes())
        assertEquals(listOf("""Ann-R {"v": 2}->Bob"""), edges())
    }

    @Test
    fun `delete removes relationships, paths and bare nodes, detach delete nodes with theirs`() {
        run("CREATE (:P {name: 'Ann'})-[:R]->(:P {name: 'Bob'})-[:R]->(:P {name: 'Cid'}), (:P {name: 'Dan'})")
        // A node that still has relationships is refused at run time, and nothing is written.
        val refused = assertThrows<SQLException> { run("MATCH (n:P) WHERE n.name IN ['Dan', 'Bob'] DELETE n") }
        assertTrue(refused.message!!.contains("DELETE removes a node that has no relationships, and this one still has some"), refused.message)
        // Dan alone could have gone, yet all four nodes stay, because the failing row undoes the
        // whole statement.
        assertEquals(4, nodes().size)
        // Its relationships deleted in the same clause, a node goes, whatever the order they are named in.
        assertEquals(listOf("""{"n":1}"""), rows("MATCH (a {name: 'Ann'})-[r]->(b) DELETE a, r RETURN count(a) AS n"))
        // DETACH DELETE takes Bob's remaining relationship, the one to Cid, with him.
        assertEquals(listOf("""{"n":1}"""), rows("MATCH (n {name: 'Bob'}) DETACH DELETE n RETURN count(*) AS n"))
        // Dan has no outgoing relationship, so r is null, and deleting null does nothing.
        run("MATCH (n {name: 'Dan'}) OPTIONAL MATCH (n)-[r]->() DELETE r, n")
        // A path goes with its relationships and its nodes.
        run("CREATE p = (:P {name: 'Eve'})-[:R]->(:P {name: 'Fay'}) WITH p DELETE p")
        // Of the seven nodes made, only Cid is left, its relationship gone with Bob.
        assertEquals(listOf("""["P"] {"name": "Cid"}"""), nodes())
        assertEquals(emptyList<String>(), edges())
    }

    @Test
    fun `foreach runs its clauses for each item of a list`() {
        run("CREATE (:P {name: 'Ann'})")
        // The nested FOREACH sees x, so a.last ends at 20 from the second item. SET a.done runs
        // once for the row, after the loop.
        run("MATCH (a {name: 'Ann'}) FOREACH (x IN [1, 2] | CREATE (a)-[:HAS {x: x}]->(:N {name: 'n' + x}) FOREACH (y IN [x * 10] | SET a.last = y)) SET a.done = true")
        // The nodes of a path stay nodes.
        run("MATCH p = ({name: 'Ann'})-[{x: 2}]->() FOREACH (n IN nodes(p) | SET n:Seen)")
        // Only the relationship with x = 2 matched, so n1 is not marked Seen.
        assertEquals(listOf("""["P", "Seen"] {"done": true, "last": 20, "name": "Ann"}""", """["N"] {"name": "n1"}""", """["N", "Seen"] {"name": "n2"}"""), nodes())
        assertEquals(listOf("""Ann-HAS {"x": 1}->n1""", """Ann-HAS {"x": 2}->n2"""), edges())
        // Collected nodes stay nodes, to set and to delete.
        run("MATCH (n:N) WITH collect(n) AS ns FOREACH (m IN ns | SET m.k = 1)")
        assertEquals("""["N", "Seen"] {"k": 1, "name": "n2"}""", nodes().last())
        // DETACH DELETE also takes the HAS relationships, leaving Ann alone.
        run("MATCH (n:N) WITH collect(n) AS ns FOREACH (m IN ns | DETACH DELETE m)")
        assertEquals(listOf("""["P", "Seen"] {"done": true, "last": 20, "name": "Ann"}"""), nodes())
    }

    @Test
    fun `call runs a subquery that writes for each row`() {
        // Each outer row runs the subquery once, making one N and handing it to the outer RETURN.
        assertEquals(
            listOf("""{"i":1,"ten":10}""", """{"i":2,"ten":20}"""),
            rows("UNWIND [1, 2] AS i CALL { WITH i CREATE (n:N {i: i}) RETURN n } RETURN i, n.i * 10 AS ten"),
        )
        // A subquery that returns nothing hands each row on once; what it imports by name stays past its WITH.
        assertEquals(listOf("""{"c":2}"""), rows("MATCH (n:N) CALL (n) { WITH n.i * 2 AS twice SET n.seen = twice CREATE (:M) } RETURN count(*) AS c"))
        // One M is made per outer row, and seen is i * 2.
        assertEquals(listOf("""["N"] {"i": 1, "seen": 2}""", """["N"] {"i": 2, "seen": 4}""", """["M"] {}""", """["M"] {}"""), nodes())
        // An optional subquery that returns nothing keeps the row's variables, its own columns null.
        assertEquals(
            listOf("""{"i":1,"x":null}""", """{"i":2,"x":4}"""),
            rows("MATCH (n:N) OPTIONAL CALL (n) { SET n.k = 1 WITH n WHERE n.i > 1 RETURN n.seen AS x } RETURN n.i AS i, x ORDER BY i"),
        )
    }

    @Test
    fun `return and with read what the clauses before wrote`() {
        // The MATCH sees all three nodes the CREATE made. The WHERE drops x = 1, so 2 has one node
        // below it and 3 has two.
        assertEquals(
            listOf("""{"x":2,"below":1}""", """{"x":3,"below":2}"""),
            rows("UNWIND [3, 1, 2] AS x CREATE (n:N {x: x}) WITH n WHERE n.x > 1 MATCH (m:N) WHERE m.x < n.x RETURN n.x AS x, count(m) AS below ORDER BY x"),
        )
        // A returned node is its property map, read after the SET.
        assertEquals(listOf("""{"n":{"v":2},"l":["X"]}"""), rows("CREATE (n:X {v: 1}) SET n.v = 2 RETURN n, labels(n) AS l"))
        // An optional match of bound nodes alone reads no table.
        assertEquals(listOf("""{"v":2}"""), rows("MATCH (n:X) SET n:Z WITH n OPTIONAL MATCH (n) WHERE n.v > 1 RETURN n.v AS v"))
        // A write with no RETURN yields no rows, which run relies on.
        assertEquals(emptyList<String>(), rows("CREATE (:Y)"))
    }

    private fun compiled(cypher: String, parameters: Map<String, Any>) = CypherCompiler.compile(store, GraphOptions(GRAPH), cypher, parameters)

    /**
     * Fails the test when cypher compiles instead of being refused.
     */
    protected fun refusal(cypher: String, parameters: Map<String, Any> = emptyMap()) = (compiled(cypher, parameters) as? Refusal ?: fail("$cypher compiled")).message

    /** The rows [cypher] returns, each its `result` as compact JSON, after its `setup` runs, each statement bound. */
    protected fun rows(cypher: String, parameters: Map<String, Any> = emptyMap()): List<String> {
        // On failure it compiles a second time only to print the refusal.
        val compiled = compiled(cypher, parameters) as? Compiled ?: fail(compiled(cypher, parameters).toString())
        // Setup statements run first, in order, on the same connection. Only the last statement's
        // rows are returned.
        return (compiled.setup + compiled.sql).map { statement ->
            val bound = mutableListOf<Any?>()
            // Each $_cy_ or $_cyn_ name held in the compiled parameters becomes a JDBC ?, with its
            // value bound in order of appearance. For example, "$_cy_a + $_cy_a" becomes "? + ?"
            // with the value bound twice. A name not among the parameters is left as it is.
            val sql = Regex("\\$(_cyn?_\\w+)").replace(statement) { found ->
                if (found.groupValues[1] !in compiled.parameters) found.value else "?".also { bound += compiled.parameters[found.groupValues[1]] }
            }
            connection.prepareStatement(sql).use { prepared ->
                bound.forEachIndexed { index, value -> prepared.setObject(index + 1, value) }
                // A statement that gives an update count yields no rows. Each row's result column
                // is written back as compact JSON.
                if (!prepared.execute()) emptyList() else prepared.resultSet.use { result ->
                    generateSequence { if (result.next()) CypherJson.writeValueAsString(CypherJson.readTree(result.getString("result"))) else null }.toList()
                }
            }
        }.last()
    }

    protected fun run(cypher: String, parameters: Map<String, Any> = emptyMap()) {
        assertEquals(emptyList<String>(), rows(cypher, parameters))
    }

    /** The graph's nodes, `labels props`, in the order they were made. */
    protected fun nodes(): List<String> = read("SELECT labels, props FROM ${GRAPH}_node ORDER BY nid") { "${jsonb(it[0])} ${jsonb(it[1])}" }

    /** The graph's relationships, `source-TYPE props->target` by their ends' names (null for one gone), in the order they were made. */
    private fun edges(): List<String> = read(
        "SELECT s.props ->> 'name', e.type, e.props, d.props ->> 'name' " +
            "FROM ${GRAPH}_edge e LEFT JOIN ${GRAPH}_node s ON s.nid = e.src LEFT JOIN ${GRAPH}_node d ON d.nid = e.dst ORDER BY e.eid",
    ) { (source, type, props, target) -> "$source-$type ${jsonb(props)}->$target" }

    /**
     * Every column is read as a string, or null where SQL gives null.
     */
    private fun read(sql: String, row: (List<String?>) -> String): List<String> = connection.createStatement().use { statement ->
        statement.executeQuery(sql).use { result ->
            generateSequence { if (result.next()) row((1..result.metaData.columnCount).map(result::getString)) else null }.toList()
        }
    }

    /** The JSON [text] as PostgreSQL writes a jsonb: a map's shorter keys first, items and entries after `, `. */
    private fun jsonb(text: String?): String {
        // Keys sort by length, then by text, so name, age, k becomes k, age, name. Keys go through
        // JsonPrimitive so they keep their quotes and escapes.
        fun written(json: JsonElement): String = when (json) {
            is JsonObject -> json.entries.sortedWith(compareBy({ it.key.length }, { it.key })).joinToString(", ", "{", "}") { (k, v) -> "${JsonPrimitive(k)}: ${written(v)}" }
            is JsonArray -> json.joinToString(", ", "[", "]", transform = ::written)
            else -> json.toString()
        }
        // A SQL null here throws, so only labels and props columns may be passed.
        return written(Json.parseToJsonElement(text!!))
    }

    companion object {
        /**
         * Prefix of the graph's tables, GRAPH_node and GRAPH_edge.
         */
        const val GRAPH = "cypher_writes_test"
    }
}
