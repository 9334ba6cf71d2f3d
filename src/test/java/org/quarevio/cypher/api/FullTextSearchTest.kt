/*
 * Plans full-text searches for each store and checks them in two ways: the SQLite and PostgreSQL
 * plans are run on real graphs and must return the expected `Doc` titles in rank order. The
 * Oracle, Neo4j, Memgraph and FalkorDB plans are checked as text. The PostgreSQL test also builds
 * the English full-text index mid-test and expects both the catalog lookup and the searches to
 * reflect it. A query with no searchable word must be refused identically by the SQL stores.
 */
package org.quarevio.cypher.api

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.quarevio.cypher.api.SearchStores.column
import org.quarevio.cypher.api.SearchStores.found
import org.quarevio.cypher.api.SearchStores.run
import org.quarevio.cypher.store.ddl.DdlStatement
import org.quarevio.cypher.store.ddl.OracleDdl
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.schema.FullTextIndexSpec

/**
 * Plans searches as a caller does and runs them on real SQLite and PostgreSQL graphs of a few labelled
 * nodes ([SearchStores.nodes]); the other stores' plans are read as text.
 */
class FullTextSearchTest {

    /**
     * Every plan names this graph, so the Oracle SQL below reads from `GRAPH_TABLE (g`.
     */
    private val graph = GraphOptions("g")
    private val properties = listOf("title", "body")

    /** Each query and the titles of the `Doc` nodes it finds, best first; both stores must agree. */
    private val cases = listOf(
        // "xgraph" is no word "graph"; "graph:" is, and its short text ranks first.
        "graph" to listOf("graph: a thing", "Graph databases", "Graph theory"),
        "\"graph databases\"" to listOf("Graph databases"),
        "datab*" to listOf("Graph databases"),
        "gra*" to listOf("Graph databases", "Graph theory", "graph: a thing"),
        "+graph -theory" to listOf("graph: a thing", "Graph databases"),
        "graph AND theory" to listOf("Graph theory"),
        "theory AND graph" to listOf("Graph theory"),
        "tables OR theory" to listOf("Graph theory", "Relational tables"),
    )

    /**
     * Every request asks for the top 5 hits over both properties, and the labels default to `Doc`
     * alone.
     */
    private fun request(query: String, index: SearchIndex = SearchIndex(), labels: List<String> = listOf("Doc")) =
        SearchRequest(labels, properties, query, index, topK = 5)

    /**
     * A plan may also come back as a `Refusal`, as the last test shows; the cast turns such an
     * unexpected refusal into a test failure.
     */
    private fun plan(store: SearchStore, query: String, index: SearchIndex = SearchIndex()) =
        FullTextSearch.plan(store, graph, request(query, index)) as SearchPlan

    @Test
    fun `SQLite plans find the right nodes, best first`() = SearchStores.sqlite("g") { connection ->
        for ((query, titles) in cases) assertEquals(titles, found(connection, plan(SearchStore.SQLITE, query)), query)
    }

    /**
     * The same expected titles must come back before and after the index exists, so creating it
     * changes no result.
     */
    @Test
    fun `PostgreSQL plans find the same nodes with and without the trigram index, whose catalog row the lookup finds`() =
        SearchStores.postgres("g") { connection ->
            val lookup = FullTextSearch.lookup(SearchStore.POSTGRES, graph, "Doc", properties)!!
            // Before any index is created, the lookup finds no catalog row.
            assertEquals(emptyList<Any?>(), column(connection, lookup.sql, lookup.parameters))
            for ((query, titles) in cases) assertEquals(titles, found(connection, plan(SearchStore.POSTGRES, query)), query)

            // Each DDL statement here is a `DdlStatement.Text` and is run one by one on the same
            // connection.
            PostgresDdl("g").createIndex(FullTextIndexSpec("Doc", properties, analyzer = "english"))
                .forEach { run(connection, (it as DdlStatement.Text).statement) }
            // After creation, the lookup returns one row recording the index's form and its
            // analyzer.
            assertEquals(listOf("""{"form": 1, "analyzer": "english"}"""),
                column(connection, lookup.sql, lookup.parameters).map { it.toString() })
            for ((query, titles) in cases) {
                // Setting `trigram = true` plans against the trigram index, and the ranked titles
                // must still match the cases.
                assertEquals(titles, found(connection, plan(SearchStore.POSTGRES, query, SearchIndex(trigram = true))), query)
            }
        }

    @Test
    fun `Oracle and the graph engines plan as text, and a query with no word is refused`() {
        // One query mixes a quoted phrase, a required prefix term and an excluded word, so every
        // translation rule is exercised at once.
        val query = "\"graph db\" +datab* -x"
        val oracle = plan(SearchStore.ORACLE, query)
        assertTrue("FROM GRAPH_TABLE (g\n" in oracle.sql!!, oracle.sql)
        // Term frequency for the phrase is a difference of two regex counts; `_cy_ft2`, checked
        // below, matches "graph db" only where "db" runs on into a word character, so those hits
        // are taken off the `_cy_ft1` count.
        assertTrue("REGEXP_COUNT(s.text, \$_cy_ft1) - REGEXP_COUNT(s.text, \$_cy_ft2) AS tf1" in oracle.sql!!, oracle.sql)
        assertEquals("(^|[^[:alnum:]_])graph[^[:alnum:]_]+db[[:alnum:]_]", oracle.parameters["_cy_ft2"])

        // `texts` is the name OracleDdl gives the text table for `Doc` over title and body;
        // handing it to `SearchIndex` switches the plan to that table.
        val texts = OracleDdl("g").texts("Doc", properties)
        val oracleText = plan(SearchStore.ORACLE, query, SearchIndex(oracleText = texts))
        // Each searched property gets its own `JSON_TEXTCONTAINS` on its JSON path, joined with
        // OR, and the two calls carry the numbers 1 and 2.
        assertTrue("FROM $texts s WHERE JSON_TEXTCONTAINS(s.doc, '\$.title', \$_cy_ft1, 1) OR " +
            "JSON_TEXTCONTAINS(s.doc, '\$.body', \$_cy_ft1, 2)) k" in oracleText.sql!!, oracleText.sql)
        // The query becomes Oracle Text syntax: the phrase goes in braces, `*` becomes `%`, the
        // `+` term is also ANDed in, and `-x` becomes `NOT {x}`.
        assertEquals(mapOf("_cy_ft1" to "({graph db} ACCUM datab%) AND datab% NOT {x}"), oracleText.parameters)

        // Two labels are given here: the index name is built from the first label and the
        // properties, and both labels are then filtered on each returned node.
        val neo4j = FullTextSearch.plan(SearchStore.NEO4J, graph, request(query, labels = listOf("Doc", "Note"))) as SearchPlan
        // Scores are divided by the best one, so raw scores 4 and 2 become 1.0 and 0.5; when the
        // best is 0, every row gets 1.0.
        assertEquals(
            """
            CALL db.index.fulltext.queryNodes('Doc_title_body_fulltext', ${'$'}_cy_ft1, {limit: ${'$'}_cy_ft2})
            YIELD node, score
            WITH node, score WHERE node:`Doc`:`Note`
            WITH node, score
            ORDER BY score DESC
            LIMIT ${'$'}_cy_ft2
            WITH collect({node: node, score: score}) AS _ftResults, max(score) AS _ftMax
            UNWIND _ftResults AS _ftRow
            WITH _ftRow.node AS n, (CASE WHEN _ftMax > 0 THEN _ftRow.score / _ftMax ELSE 1.0 END) AS _score
            """.trimIndent(),
            neo4j.cypher,
        )
        // Neo4j receives the query text unchanged, and the limit parameter is 50 for a topK of 5.
        assertEquals(mapOf("_cy_ft1" to query, "_cy_ft2" to 50), neo4j.parameters)
        // Memgraph's plan clamps the limit at 1000000 inside the call itself.
        assertEquals(
            "CALL text_search.search_all('Doc_title_body_fulltext', \$_cy_ft1, " +
                "{limit: CASE WHEN \$_cy_ft2 < 1000000 THEN \$_cy_ft2 ELSE 1000000 END})",
            plan(SearchStore.MEMGRAPH, query).cypher!!.lines().first(),
        )
        // FalkorDB's index is named by the label alone, and its call takes no limit.
        assertEquals("CALL db.idx.fulltext.queryNodes('Doc', \$_cy_ft1)", plan(SearchStore.FALKORDB, query).cypher!!.lines().first())

        for (store in listOf(SearchStore.POSTGRES, SearchStore.SQLITE, SearchStore.ORACLE)) {
            // "?! -- *" holds only punctuation, operators and a bare wildcard, so each SQL store
            // refuses it with the same message.
            assertEquals(Refusal("A full-text query needs a word to look for: '?! -- *' has none."),
                FullTextSearch.plan(store, graph, request("?! -- *")))
        }
    }
}
