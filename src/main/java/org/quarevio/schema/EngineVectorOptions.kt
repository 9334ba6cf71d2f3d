package org.quarevio.schema

/**
 * Vector index settings pinned for one engine: a [Neo4jVectorOptions] or a
 * [FalkorDbVectorOptions]. Their HNSW values win over the spec's portable ones there.
 */
sealed interface EngineVectorOptions {

    /** The engine they apply to, spelled as its `StoreDdl.engine`. */
    val engine: String

    /** HNSW `M`, or `null` to keep the portable value. */
    val hnswM: Int?

    /** HNSW `efConstruction`, or `null` to keep the portable value. */
    val hnswEfConstruction: Int?
}
