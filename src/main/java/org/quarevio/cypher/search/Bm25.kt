package org.quarevio.cypher.search

import org.quarevio.cypher.json.jvmDoubleText

/**
 * The engine-agnostic shape of relevance ranking: term frequencies gathered in one statement, document
 * frequencies in a second, a real score in the third, normalised in the last. What varies per engine —
 * term statistics, logarithms — arrives as [Dialect], so each backend supplies only its own inputs.
 */
internal object Bm25 {

    /**
     * The flat weight a matched prefix term adds, and the factor each scored term's frequency is
     * multiplied by.
     */
    const val PREFIX = 2.2

    // The saturation and length-normalisation constants of BM25. The length term is written as
    // (1 - B) + B * len / avg, so the document length sits over the average as a division.
    const val K1 = 1.2
    /**
     * With B at 0.75 the length factor is 0.25 + 0.75 * len / avg, which is 1 at average length.
     * So tf 1 gives 1 * 2.2 / (1 + 1.2) = 1 times the idf.
     */
    const val B = 0.75

    /**
     * The calls a dialect must make to score a candidate set. [count] gives how often a term occurs in a
     * text, [holds] a condition that the text holds the term, [ln] a logarithm, and [real] casts an
     * expression to floating point.
     */
    class Dialect(
        val count: (value: String, query: String) -> String,
        val holds: (value: String, query: String) -> String,
        val ln: (value: String) -> String,
        val real: (value: String) -> String,
    )

    /**
     * The candidates re-ranked by BM25 over the query's scored terms, dropping rows that lack a required
     * term or hold an excluded one, with scores scaled to (0, 1] — 1 for the best row.
     */
    fun ranked(candidates: String, label: String, query: TextQuery, sql: Dialect): String {
        /**
         * Aliases are numbered from 1 in list order, so tf[i] and df[i] both belong to
         * query.scored[i].
         */
        val tf = query.scored.mapIndexed { i, _ -> "tf${i + 1}" }
        val df = query.scored.mapIndexed { i, _ -> "df${i + 1}" }
        val required = query.required.mapIndexed { i, _ -> "r${i + 1}" }
        val excluded = query.excluded.mapIndexed { i, _ -> "x${i + 1}" }

        /**
         * Scored counts come first, then required, then excluded. A term in two lists gets one
         * column under each name.
         */
        val counts = query.scored.zip(tf) + query.required.zip(required) + query.excluded.zip(excluded)
        /**
         * Only candidates holding at least one scored term go on to be counted and ranked.
         */
        val counted = Query(
            (listOf("s.nid", "s.len") + counts.map { (term, name) -> "${sql.count("s.text", term)} AS $name" })
                .joinToString(", "),
            Derived(candidates, "s"),
            listOf(query.scored.joinToString(" OR ", "(", ")") { sql.holds("s.text", it) }),
        )

        // Node count and average length come from the whole label; each document frequency counts the
        // candidate rows holding its term.
        val columns = (listOf("h.*", "${figure(sql, label, "COUNT(*)")} AS n", "${figure(sql, label, "AVG(l.len)")} AS avglen") +
            tf.zip(df).map { (t, d) -> "SUM(CASE WHEN h.$t > 0 THEN 1 ELSE 0 END) OVER () AS $d" }).joinToString(", ")
        /**
         * The OVER () window sums over every row that passed the filter above. So each document
         * frequency includes rows that the required and excluded checks drop later.
         */
        val weighed = Query(columns, Derived(counted.text(), "h"))

        /**
         * A prefix term adds a flat PREFIX when matched, with no idf or length factor.
         */
        val score = query.scored.indices.joinToString("\n    + ") { i ->
            if (TextQuery.isPrefix(query.scored[i])) {
                "CASE WHEN w.${tf[i]} > 0 THEN ${jvmDoubleText(PREFIX)} ELSE 0 END"
            } else {
                // NULLIF turns a zero average into NULL rather than a division by zero. The score
                // is then NULL, and NULL > 0 drops the row at the end.
                score(listOf("w.${tf[i]}" to "w.${df[i]}"), "w.n", "w.len", "NULLIF(w.avglen, 0)", sql.ln)
            }
        }
        /**
         * Required and excluded terms filter rows here, after the document frequencies are fixed.
         */
        val scored = Query(
            "w.nid, ${sql.real(score)} AS score",
            Derived(weighed.text(), "w"),
            required.map { "w.$it > 0" } + excluded.map { "w.$it = 0" },
        )

        /**
         * The window MAX runs after WHERE, so it sees only positive scores. For example, scores
         * 3.0 and 1.5 become 1.0 and 0.5.
         */
        return Query(
            "b.nid, b.score / MAX(b.score) OVER () AS score",
            Derived(scored.text(), "b"),
            listOf("b.score > 0"),
        ).text()
    }

    /**
     * This is a scalar subquery over the whole label, cast to real, and it is independent of the
     * candidates.
     */
    private fun figure(sql: Dialect, label: String, of: String): String =
        Query(sql.real(of), Derived(label, "l")).nested()

    /**
     * The BM25 sum over [terms], each a pair of a term-frequency and a document-frequency expression;
     * [nodes] is the node count, [length] the row's length and [average] the average length.
     */
    fun score(
        terms: List<Pair<String, String>>,
        nodes: String,
        length: String,
        average: String,
        ln: (String) -> String,
    ): String = terms.joinToString("\n    + ") { (tf, df) ->
        val idf = ln("1 + ($nodes - $df + 0.5) / ($df + 0.5)")
        "$idf * $tf * ${jvmDoubleText(PREFIX)} / ($tf + ${jvmDoubleText(K1)} * (${jvmDoubleText(1 - B)} + ${jvmDoubleText(B)} * $length / $average))"
    }
}
