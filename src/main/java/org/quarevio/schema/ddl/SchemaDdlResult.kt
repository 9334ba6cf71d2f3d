/*
 * Models the possible outcomes of reading a statement as schema DDL as a sealed set, so a `when`
 * over them can be exhaustive.
 */
package org.quarevio.schema.ddl

import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.UniquenessConstraintSpec

sealed interface SchemaDdlResult {
    data object NotDdl : SchemaDdlResult
    data class Create(
        val spec: SchemaItemSpec,
        val alias: String?,
        val ifNotExists: Boolean,
    ) : SchemaDdlResult
    /**
     * A drop names only its kind and name, with no spec.
     */
    data class Drop(
        val kind: Kind,
        val name: String,
        val ifExists: Boolean,
    ) : SchemaDdlResult {
        enum class Kind { INDEX, CONSTRAINT }
    }
    data object AwaitIndexes : SchemaDdlResult
    data class Reserved(val spec: UniquenessConstraintSpec) : SchemaDdlResult
    data class Refused(val message: String) : SchemaDdlResult
}
