package org.quarevio.cypher.store.ddl

import org.quarevio.QuarevioInternalApi

/**
 * The ordered statement groups that recreate a unique index under its declared name, grouped by
 * phase so each group runs before the next.
 */
@QuarevioInternalApi
data class UniqueRecreation(
    /** The declared name the unique index must hold at the end. */
    val name: String,
    /** The interim name used while the replacement is built. */
    val temporary: String,
    /** Statements that clean up a leftover entry. */
    val leftover: List<DdlStatement>,
    /** Statements that build the replacement. */
    val build: List<DdlStatement>,
    /** Statements that switch the serving entry to the replacement. */
    val swap: List<DdlStatement>,
    /** Statements that complete the recreation. */
    val finish: List<DdlStatement>,
    /** Catalog signature of the recreated state. */
    val remade: String,
)
