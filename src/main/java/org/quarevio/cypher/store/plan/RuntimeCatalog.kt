package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.SchemaItemSpec

/**
 * A catalog of schema items declared at runtime, with its owner and the databases it runs on.
 */
@QuarevioInternalApi
data class RuntimeCatalog(
    /**
     * The owner the items belong to, or null.
     */
    val owner: String?,

    /**
     * The databases the catalog runs on, or null for all of them.
     */
    val databases: Set<String>? = null,

    /**
     * The schema items of the catalog.
     */
    val items: List<SchemaItemSpec>,
) {
    init {
        // An empty set is rejected because includes would then be false for every database; null
        // is the only way to mean all.
        require(databases == null || databases.isNotEmpty()) {
            "A runtime catalog's databases are null, for all, or at least one"
        }
    }

    /**
     * Whether the catalog runs against [database].
     */
    fun includes(database: String): Boolean = databases == null || database in databases
}
