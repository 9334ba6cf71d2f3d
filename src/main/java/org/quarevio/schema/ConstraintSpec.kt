package org.quarevio.schema

/**
 * A declared constraint: a [UniquenessConstraintSpec].
 */
sealed interface ConstraintSpec : SchemaItemSpec {

    /** The property that identifies a node in a conflict sample, or `null` for none. */
    val nodeIdProperty: String?
}
