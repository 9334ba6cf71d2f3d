package org.quarevio.cypher.api

import org.quarevio.cypher.sql.ResultColumn

/**
 * A successful compile. storedFunctions is null except when the store is Oracle.
 */
data class Compiled(
    val sql: String,
    val parameters: Map<String, Any?>,
    val setup: List<String>,
    val warnings: List<String>,
    val nonFinite: Boolean,
    val storedFunctions: StoredFunctions?,
    /**
     * The RETURN columns, in order, as [ResultColumn]s. Empty unless the compiler reports them.
     */
    val columns: List<ResultColumn> = emptyList(),
) : CompileResult
