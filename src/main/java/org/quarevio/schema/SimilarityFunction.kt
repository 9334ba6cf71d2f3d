package org.quarevio.schema

/**
 * The similarity function for a vector index.
 */
enum class SimilarityFunction {
    COSINE,

    EUCLIDEAN,
}
