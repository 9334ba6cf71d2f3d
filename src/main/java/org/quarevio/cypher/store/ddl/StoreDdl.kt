package org.quarevio.cypher.store.ddl

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.IndexSpec
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SchemaItemSpec

/**
 * Per-backend DDL generator: renders the statements that create and drop indexes and constraints,
 * and the queries that list what is installed.
 */
@QuarevioInternalApi
interface StoreDdl {

    /** Name of the backend engine this DDL targets. */
    val engine: String

    /** Emit the DDL to create [spec], taking the installed [existing] item into account when given. */
    fun createIndex(spec: IndexSpec, existing: CatalogItem? = null): List<DdlStatement>

    /** Emit the DDL to create the constraint [spec]. */
    fun createConstraint(spec: ConstraintSpec): List<DdlStatement>

    /** Emit the DDL to drop the index recorded as [item]. */
    fun dropIndex(item: CatalogItem): List<DdlStatement>

    /** Emit the DDL to drop the constraint recorded as [item]. */
    fun dropConstraint(item: CatalogItem): List<DdlStatement>

    /** The query that returns the installed indexes of [kind]. */
    fun listIndexesQuery(kind: SchemaItemKind): String

    /** The query that returns the installed constraints. */
    fun listConstraintsQuery(): String

    /** Dispatches [spec] to [createIndex] or [createConstraint]. */
    fun create(spec: SchemaItemSpec, existing: CatalogItem? = null): List<DdlStatement> = when (spec) {
        is IndexSpec -> createIndex(spec, existing)
        is ConstraintSpec -> createConstraint(spec)
    }

    /** Dispatches an index or constraint [item] to the matching drop method. */
    fun drop(item: CatalogItem): List<DdlStatement> =
        if (item.kind == SchemaItemKind.UNIQUENESS_CONSTRAINT) dropConstraint(item) else dropIndex(item)
}
