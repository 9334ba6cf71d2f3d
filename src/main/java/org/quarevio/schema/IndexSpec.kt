package org.quarevio.schema

/**
 * A declared index: a [VectorIndexSpec], [RangeIndexSpec], [FullTextIndexSpec] or [TextIndexSpec].
 */
sealed interface IndexSpec : SchemaItemSpec
