/*
 * Gives a similarity function's enum name in lowercase, as FalkorDbDdl writes it into vector index
 * OPTIONS.
 */
package org.quarevio.cypher.store.ddl

import org.quarevio.schema.SimilarityFunction

/**
 * For example, COSINE yields "cosine" and EUCLIDEAN yields "euclidean".
 */
internal fun similarityName(similarity: SimilarityFunction): String =
    similarity.name.lowercase()
