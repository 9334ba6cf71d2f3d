package org.quarevio.cypher.api

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.search.Bm25
import org.quarevio.cypher.search.GraphTable
import org.quarevio.cypher.search.Query
import org.quarevio.cypher.search.SearchParameters
import org.quarevio.cypher.search.Table
import org.quarevio.cypher.search.TextQuery
import org.quarevio.cypher.store.OracleSql
import org.quarevio.cypher.store.PostgresSql
import org.quarevio.cypher.store.SqliteSql
import org.quarevio.cypher.store.ddl.CypherNames
import org.quarevio.cypher.store.ddl.OracleDdl
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.cypher.store.ddl.SqliteDdl

/**
 * The per-store plan for a [SearchRequest] - the keyword arm of a hybrid search.
 *
 * The relational stores rank with BM25 ([Bm25]) computed in SQL; Oracle uses
 * Oracle Text's scores instead where the request names its index
 * ([SearchIndex.oracleText]). Graph engines call their own full-text
 * procedure. A query that [TextQuery] refuses becomes a [Refusal].
 */
@QuarevioInternalApi
object FullTextSearch {

    /** How many times `topK` a filtered search fetches from its index. */
    const val FILTERED_OVER_FETCH = 10

    /** The columns of the Oracle nodes graph table. */
    private val ORACLE_NODE_COLUMNS = listOf("nid", "labels", "props", "stamp", "doc")

    /** The highest limit passed to Memgraph's text search. */
    private const val TEXT_SEARCH_LIMIT_CAP = 1000000

    /** Plans the search for a store; graph engines get a procedure call, the others SQL. */
    fun plan(store: SearchStore, graph: GraphOptions, request: SearchRequest): SearchResult {
        require(request.labels.isNotEmpty()) { "A full-text search names the root's labels." }
        require(request.properties.isNotEmpty()) { "A full-text search names the properties its index covers." }
        // Graph engines get the raw query text; TextQuery.parse never runs for them, so they are
        // never refused here.
        if (store.graphEngine) return head(store, request)
        return try {
            val query = TextQuery.parse(request.query)
            // A single scope collects every bound value. The bindings stay in the order the
            // placeholders were issued while the SQL was built.
            val scope = SearchParameters()
            SearchPlan(
                when (store) {
                    SearchStore.POSTGRES -> postgres(PostgresDdl(graph.name), request, query, scope)
                    SearchStore.ORACLE -> {
                        val ddl = OracleDdl(graph.name)
                        // The Oracle Text plan is used only when the request names a text index;
                        // otherwise Oracle falls back to BM25 in SQL.
                        request.index.oracleText?.let { oracleText(ddl, it, request, query, scope) }
                            ?: oracle(ddl, request, query, scope)
                    }
                    else -> sqlite(SqliteDdl(graph.name), request, query, scope)
                },
                null,
                scope.bindings(),
            )
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException from parsing or planning becomes a Refusal. The checks
            // above run outside the try and still throw. A null message falls back to the
            // exception's string form.
            Refusal(e.message ?: e.toString())
        }
    }

    /**
     * The catalog read for a label's full-text index over the given properties, or
     * `null` on stores without such a catalog.
     */
    fun lookup(store: SearchStore, graph: GraphOptions, label: String, properties: List<String>): CatalogLookup? {
        // Stores other than PostgreSQL and Oracle have no full-text catalog to read.
        if (store != SearchStore.POSTGRES && store != SearchStore.ORACLE) return null
        val scope = SearchParameters()
        // Properties are matched as the exact JSON array text, so the same properties in a
        // different order do not match.
        val key = "kind = ${scope.bound("FULLTEXT_INDEX")} AND label = ${scope.bound(label)} " +
            "AND properties = ${scope.bound(json(properties))}"
        // On PostgreSQL a catalog row counts only while its object still resolves through
        // to_regclass.
        val sql = if (store == SearchStore.POSTGRES)
            "SELECT details FROM ${PostgresDdl(graph.name).catalog} WHERE $key " +
                "AND object_name IS NOT NULL AND to_regclass(object_name) IS NOT NULL"
        else "SELECT object_name FROM ${OracleDdl(graph.name).catalog} WHERE $key AND object_name IS NOT NULL"
        return CatalogLookup(sql, scope.bindings())
    }

    /** The limit asked of the index: `topK` over-fetched (capped at `Int.MAX_VALUE`) when filtered, else `topK` itself. */
    fun indexLimit(topK: Int, filtered: Boolean): Int =
        if (filtered) (topK.toLong() * FILTERED_OVER_FETCH).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() else topK

    /** A JSON array of the values as JSON strings. */
    private fun json(values: List<String>): String =
        values.joinToString(",", "[", "]") { "\"${it.replace("\\", "\\\\").replace("\"", "\\\"")}\"" }

    /**
     * PostgreSQL: BM25 over the searched properties, term frequency counted with
     * `regexp_matches` over [TextQuery.lookingAhead]'s pattern.
     */
    private fun postgres(ddl: PostgresDdl, request: SearchRequest, query: TextQuery, scope: SearchParameters): String {
        val properties = request.properties
        val text = PostgresSql.searchedText("c", properties)
        val len = "length(${PostgresSql.joinedText("c", properties)})"
        // All labels join into one AND predicate, kept as a one-element list so it can seed both
        // queries.
        val labels = listOf(request.labels.joinToString(" AND ") { PostgresSql.hasLabel("c", it) })
        val scoped = buildList {
            add(labels.single())
            if (request.index.trigram) {
                // With a trigram index, keep only rows containing every word of some scored clause.
                add(query.scoredWords.joinToString(" OR ", "(", ")") { words ->
                    words.joinToString(" AND ", "(", ")") { word ->
                        "$text LIKE ${postgresText(scope.bound("%${likeText(word)}%"))}"
                    }
                })
            }
        }
        // The trigram filter narrows only the scored rows. The statistics query keeps just the
        // label predicate, so document count and average length still cover every labelled node.
        return Bm25.ranked(
            Query("c.nid, $text AS text, $len AS len", Table(ddl.nodes, "c"), scoped).text(),
            Query("$len AS len", Table(ddl.nodes, "c"), labels).text(),
            query,
            Bm25.Dialect(
                count = { text, term ->
                    "(SELECT count(*) FROM regexp_matches($text, ${postgresText(scope.bound(TextQuery.lookingAhead(term)))}, 'g'))"
                },
                holds = { text, term -> "$text ~ ${postgresText(scope.bound(term))}" },
                ln = { "ln($it)" },
                real = { "CAST($it AS double precision)" },
            ),
        )
    }

    /** Casts a bound parameter to PostgreSQL text. */
    private fun postgresText(parameter: String): String = "CAST($parameter AS text)"

    /** A word as a literal LIKE pattern: escapes the escape character and both wildcards. */
    private fun likeText(word: String): String = word.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    /**
     * Oracle: BM25 over the searched properties, read as CLOBs from the nodes graph
     * table, with the label predicate inside the graph table.
     */
    private fun oracle(ddl: OracleDdl, request: SearchRequest, query: TextQuery, scope: SearchParameters): String {
        val properties = request.properties
        val values = properties.map { "JSON_VALUE(c.props, ${OracleSql.path(it)} RETURNING CLOB)" }
        val text = values.joinToString(" || ' ' || ") { "LOWER($it)" }
        // NVL turns a null length into 0. The length is taken over the values before LOWER.
        val len = "NVL(LENGTH(${values.joinToString(" || ' ' || ")}), 0)"
        return Bm25.ranked(
            Query("c.nid, $text AS text, $len AS len", oracleScanned(ddl, request)).text(),
            Query("$len AS len", oracleScanned(ddl, request)).text(),
            query,
            Bm25.Dialect(
                // Where the term has a counted form, count its matches and subtract those of the continued pattern.
                count = { text, term ->
                    TextQuery.counted(term)?.let { (head, interior) ->
                        "REGEXP_COUNT($text, ${scope.bound(head)})" +
                            (interior?.let { " - REGEXP_COUNT($text, ${scope.bound(it)})" } ?: "")
                    } ?: run {
                        // Otherwise every non-word character is doubled before counting.
                        val padded = "REGEXP_REPLACE($text, '([^[:alnum:]_])', '\\1\\1')"
                        "REGEXP_COUNT($padded, ${scope.bound(term)})"
                    }
                },
                holds = { text, term -> "REGEXP_LIKE($text, ${scope.bound(term)})" },
                ln = { "LN($it)" },
                real = { it },
            ),
        )
    }

    /**
     * Oracle Text: each property is searched with `JSON_TEXTCONTAINS` over the
     * text index `texts`, the scores are summed, and the result is scaled by the
     * best score; rows scoring zero are dropped.
     */
    private fun oracleText(
        ddl: OracleDdl,
        texts: String,
        request: SearchRequest,
        query: TextQuery,
        scope: SearchParameters,
    ): String {
        val properties = request.properties
        // One bound query text serves every property. The label i + 1 given to JSON_TEXTCONTAINS
        // must match SCORE(i + 1) in the select, so the two index sequences move together.
        val text = scope.bound(query.oracleText)
        val contains = properties.mapIndexed { i, property ->
            "JSON_TEXTCONTAINS(s.doc, ${OracleSql.path(property)}, $text, ${i + 1})"
        }
        // Zero-score rows are dropped before the window runs, so MAX never sees only zeros and
        // never divides by zero. Scores 40 and 20 become 1.0 and 0.5.
        return """
            SELECT h.nid, h.score / MAX(h.score) OVER () AS score
            FROM (
                SELECT c.nid, k.score
                FROM (SELECT s.nid, ${properties.indices.joinToString(" + ") { "SCORE(${it + 1})" }} AS score FROM $texts s WHERE ${contains.joinToString(" OR ")}) k
                JOIN ${ddl.nodes} c ON c.nid = k.nid
                WHERE ${oracleLabels("c", request.labels)}
            ) h
            WHERE h.score > 0
        """.trimIndent()
    }

    /** The label predicate; in a scanned graph table the first label uses `hasLabel`, every other `carriesLabel`. */
    private fun oracleLabels(alias: String, labels: List<String>, scanned: Boolean = false): String =
        labels.withIndex().joinToString(" AND ") { (i, l) ->
            if (scanned && i == 0) OracleSql.hasLabel(alias, l) else OracleSql.carriesLabel(alias, l)
        }

    /** The nodes graph table restricted to the request's labels. */
    private fun oracleScanned(ddl: OracleDdl, request: SearchRequest): GraphTable =
        GraphTable(ddl.name, "(c IS node WHERE ${oracleLabels("c", request.labels, scanned = true)})",
            ORACLE_NODE_COLUMNS, "c")

    /**
     * SQLite: BM25 over the searched properties, terms counted with the
     * `quarevio_regexp_count` function.
     */
    private fun sqlite(ddl: SqliteDdl, request: SearchRequest, query: TextQuery, scope: SearchParameters): String {
        val properties = request.properties
        val text = SqliteSql.searchedText("c", properties)
        val len = "length(${SqliteSql.joinedText("c", properties)})"
        val labels = listOf(request.labels.joinToString(" AND ") { SqliteSql.hasLabel("c", it) })
        return Bm25.ranked(
            Query("c.nid, $text AS text, $len AS len", Table(ddl.nodes, "c"), labels).text(),
            Query("$len AS len", Table(ddl.nodes, "c"), labels).text(),
            query,
            Bm25.Dialect(
                count = { text, term -> "quarevio_regexp_count($text, ${sqliteText(scope.bound(TextQuery.lookingAhead(term)))})" },
                holds = { text, term -> "quarevio_regexp_count($text, ${sqliteText(scope.bound(term))}) > 0" },
                ln = { "quarevio_math('log', $it)" },
                real = { "CAST($it AS REAL)" },
            ),
        )
    }

    /** Casts a bound parameter to SQLite text. */
    private fun sqliteText(parameter: String): String = "CAST($parameter AS TEXT)"

    /**
     * Graph engines: the store's full-text procedure, over-fetched when the search is
     * filtered or names more than one label, with its scores normalised by
     * [normalizedHead].
     */
    private fun head(store: SearchStore, request: SearchRequest): SearchResult {
        // Only graph engines need topK here; the SQL plans return every ranked row.
        val topK = requireNotNull(request.topK) { "A full-text search on ${store.id} gives its topK." }
        val label = request.labels.first()
        // Without a usable name, the index is named after the first label and the properties.
        val indexName = request.index.name?.takeIf(String::isNotBlank) ?: "${label}_${request.properties.joinToString("_")}_fulltext"
        val scope = SearchParameters()
        val query = scope.bound(request.query)
        // Extra labels are filtered after the call, so the engine over-fetches. topK 5 asks for
        // 50; a topK above Int.MAX_VALUE / 10 is capped at Int.MAX_VALUE.
        val limit = scope.bound(indexLimit(topK, request.filtered || request.labels.size > 1))
        val call = when (store) {
            // Neo4j takes the over-fetched limit unchanged; the other engines' calls carry no
            // limit and rely on the LIMIT that follows.
            SearchStore.NEO4J -> "CALL db.index.fulltext.queryNodes(${CypherNames.string(indexName)}, $query, {limit: $limit})"
            // Memgraph's limit is capped.
            SearchStore.MEMGRAPH -> "CALL text_search.search_all(${CypherNames.string(indexName)}, $query, {limit: CASE WHEN $limit < $TEXT_SEARCH_LIMIT_CAP THEN $limit ELSE $TEXT_SEARCH_LIMIT_CAP END})"
            // Other engines query the index by label.
            else -> "CALL db.idx.fulltext.queryNodes(${CypherNames.string(label)}, $query)"
        }
        // The LIMIT in the normalised head reuses the over-fetched limit, not topK, so up to that
        // many rows come back.
        return SearchPlan(null, normalizedHead(call, request.alias, request.scoreAlias, limit, request.labels, label), scope.bindings())
    }

    /**
     * Takes the call's yielded node and score, keeps nodes carrying every label when
     * more than the indexed one is named, limits to the best rows and scales each
     * score by the highest.
     */
    private fun normalizedHead(
        call: String,
        alias: String,
        scoreAlias: String,
        limit: String,
        labels: List<String>,
        indexedLabel: String,
    ): String {
        // The filter is skipped only when the labels are exactly the indexed one. Any other list,
        // duplicates included, becomes one pattern such as node:`A`:`B`.
        val labelFilter = labels.takeIf { it.isNotEmpty() && it != listOf(indexedLabel) }
            ?.joinToString("") { ":${CypherNames.quoted(it)}" }
            ?.let { "node$it" }
        // Scores are scaled after LIMIT, so the maximum is taken over the kept rows only. Scores
        // 4.0 and 2.0 give 1.0 and 0.5; a non-positive best score gives every row 1.0.
        return """
            |$call
            |YIELD node, score
            |${labelFilter?.let { "WITH node, score WHERE $it\n|" } ?: ""}WITH node, score
            |ORDER BY score DESC
            |LIMIT $limit
            |WITH collect({node: node, score: score}) AS _ftResults, max(score) AS _ftMax
            |UNWIND _ftResults AS _ftRow
            |WITH _ftRow.node AS $alias, (CASE WHEN _ftMax > 0 THEN _ftRow.score / _ftMax ELSE 1.0 END) AS $scoreAlias
        """.trimMargin()
    }
}
