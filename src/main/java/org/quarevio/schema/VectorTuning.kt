package org.quarevio.schema

/** The HNSW settings a vector index is built with on one engine; `null` leaves one to the engine. */
data class VectorTuning(
    val hnswM: Int?,
    val hnswEfConstruction: Int?,
)
