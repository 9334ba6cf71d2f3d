package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi

/**
 * One cause of a store failure, as the caller's driver reported it: a JDBC error's [sqlState] and
 * [vendorCode], a Bolt driver's status [code] and [gqlStatus], and the [message].
 */
@QuarevioInternalApi
data class Cause @JvmOverloads constructor(
    val sqlState: String? = null,
    val vendorCode: Int? = null,
    val code: String? = null,
    val gqlStatus: String? = null,
    val message: String? = null,
) {
    /** Whether a SQL store reported it: it carries a SQL state or a vendor code. */
    val isSqlError: Boolean get() = sqlState != null || vendorCode != null

    /** Whether a Neo4j driver reported it: it carries a status code. */
    val isNeo4jError: Boolean get() = code != null
}
