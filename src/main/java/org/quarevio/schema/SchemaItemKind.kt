package org.quarevio.schema

/**
 * The kinds of schema item Quarevio declares: indexes (vector, range, full-text,
 * text) and uniqueness constraints.
 */
enum class SchemaItemKind {
    /**
     * Each value's name starts SchemaItemSpec.inventoryKey, so renaming one changes every stored
     * key.
     */
    VECTOR_INDEX,
    RANGE_INDEX,
    FULLTEXT_INDEX,
    UNIQUENESS_CONSTRAINT,

    /**
     * An index using Neo4j's `TEXT` provider — see [TextIndexSpec].
     */
    TEXT_INDEX,
}
