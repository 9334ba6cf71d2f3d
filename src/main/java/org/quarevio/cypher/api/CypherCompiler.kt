package org.quarevio.cypher.api

import org.quarevio.cypher.ParserCaches
import org.quarevio.cypher.sql.OracleCypherCompiler
import org.quarevio.cypher.sql.PostgresCypherCompiler
import org.quarevio.cypher.sql.SqlCypherCompiler
import org.quarevio.cypher.sql.SqliteCypherCompiler

object CypherCompiler {

    private const val PG_FUNCTION = "CREATE OR REPLACE FUNCTION pg_temp."
    private const val PG_CALL = "\nSELECT cy.result FROM pg_temp."

    /**
     * Compile `cypher` for `store` over `graph`, untyped.
     */
    fun compile(
        store: Store,
        graph: GraphOptions,
        cypher: String,
        parameters: Map<String, Any> = emptyMap(),
    ): CompileResult = compile(store, graph, cypher, parameters, false)

    /**
     * Compile `cypher` for `store` over `graph`. Any exception the compiler throws comes back
     * as a [Refusal], with its message as the reason.
     */
    fun compile(
        store: Store,
        graph: GraphOptions,
        cypher: String,
        parameters: Map<String, Any>,
        typed: Boolean,
    ): CompileResult {
        // A fresh compiler per call. Its warnings and stored-function flags are read from it only
        // after compile below.
        val compiler: SqlCypherCompiler = when (store) {
            Store.POSTGRES -> PostgresCypherCompiler(graph.name)
            Store.ORACLE -> OracleCypherCompiler(
                graph.name,
                graph.nullsEqualStored,
                graph.eraStored,
                graph.indexedProperties,
                null,
                oracleRowsAsText = graph.oracleRowsAsText,
                oracleReencodeJson = graph.oracleReencodeJson,
                oracleReadsAsText = graph.oracleReadsAsText,
            )
            Store.SQLITE -> SqliteCypherCompiler(graph.name)
        }

        // Any Exception becomes a Refusal instead of propagating. A null message falls back to the
        // exception's toString.
        val compiled = try {
            compiler.compile(cypher, parameters, typed = typed)
        } catch (e: Exception) {
            return Refusal(e.message ?: e.toString())
        }

        // Postgres output leads with its inline function; split it off into the setup. Oracle's is finished off; SQLite's
        // program is set up apart.
        val (setup, sql) = if (store == Store.POSTGRES) postgresSetup(compiled.sql)
        else ((compiler as? SqliteCypherCompiler)?.setup ?: emptyList()) to ((compiler as? OracleCypherCompiler)?.finished(compiled.sql) ?: compiled.sql)

        return Compiled(
            sql = sql,
            parameters = compiled.parameters,
            setup = setup,
            warnings = compiler.warnings.toList(),
            nonFinite = compiled.nonFinite,
            storedFunctions = (compiler as? OracleCypherCompiler)?.let {
                StoredFunctions(it.callsStoredNullsEqual, it.callsStoredEra)
            },
            columns = compiled.columns,
        )
    }

    /**
     * Split the inline Postgres function off the call that uses it.
     */
    private fun postgresSetup(sql: String): Pair<List<String>, String> {
        // Output without the inline function passes through whole, with no setup.
        if (!sql.startsWith(PG_FUNCTION)) return emptyList<String>() to sql
        // lastIndexOf takes the final call, so the same text inside the function body cannot split
        // it early.
        val at = sql.lastIndexOf(PG_CALL)
        // The +1 drops the newline: "CREATE ...\nSELECT cy.result FROM pg_temp.f()" gives setup
        // "CREATE ..." and sql "SELECT cy.result ...".
        return listOf(sql.substring(0, at)) to sql.substring(at + 1)
    }

    /**
     * The parser's caches:
     *  - [parserCacheStates] — the ceiling on the DFA states the caches hold; at least one.
     *  - [parserCacheRenewals] — how many times a cache was rebuilt.
     *  - [parserCacheHeld] — the states the caches hold.
     */
    var parserCacheStates: Int
        get() = ParserCaches.cap
        set(value) {
            // Below one, this throws IllegalArgumentException and the cap stays unchanged.
            require(value >= 1) { "The parser's caches hold at least one DFA state: $value." }
            ParserCaches.cap = value
        }
    val parserCacheRenewals: Int get() = ParserCaches.renewals
    val parserCacheHeld: Int get() = ParserCaches.states()

}
