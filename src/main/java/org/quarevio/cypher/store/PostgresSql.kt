package org.quarevio.cypher.store

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.json.CypherEncoder
import org.quarevio.cypher.json.CypherJson
import org.quarevio.schema.SimilarityFunction

/**
 * Renders the PostgreSQL the renderer speaks: a store reading the dialect's graph tables builds
 * its join conditions, predicates and projections from these pieces, so every list projection
 * and predicate a node is typed against reaches Postgres through one definition.
 */
@QuarevioInternalApi
object PostgresSql {

    /**
     * [text] rendered as a single-quoted `TEXT` literal, writing a quote inside it as two.
     */
    fun literal(text: String): String = "'" + text.replace("'", "''") + "'"

    /**
     * [column] of [alias], qualified when an alias is named — how a store projects an element's
     * labels and props.
     */
    fun column(alias: String, column: String): String =
        if (alias.isEmpty()) column else "$alias.$column"

    /** [key] as the `TEXT` literal Postgres reads props with.  An empty key is refused. */
    private fun keyOf(key: String): String {
        // Refused before rendering, so no statement is ever built around an empty key.
        require(key.isNotEmpty()) {
            "A property name is empty: an empty name is no property a statement can read."
        }
        // For example, "name" gives 'name' and "it's" gives 'it''s'.
        return literal(key)
    }

    /** True when [alias]'s node carries [label] — jsonb containment on its labels column. */
    fun hasLabel(alias: String, label: String): String =
        holdsLabel(column(alias, "labels"), label)

    /**
     * Whether the label set [labels] holds [label], read by jsonb containment against a labels
     * value serialized under [encoder].
     */
    fun holdsLabel(labels: String, label: String, encoder: CypherEncoder? = null): String =
        "$labels @> ${labelArray(label, encoder)}"

    /**
     * [label] as a one-entry JSON array literal, serialized under [encoder] — the shape a row's
     * labels column holds, so a containment test compares like with like.
     */
    fun labelArray(label: String, encoder: CypherEncoder? = null): String =
        literal(CypherJson.writeValueAsString(listOf(label), encoder = encoder))

    /** [key]'s value of [alias] as JSONB — the raw column. */
    fun value(alias: String, key: String): String =
        "(${column(alias, "props")} -> ${keyOf(key)})"

    /**
     * The value under the already rendered key expression [key] of the JSONB [props]
     * expression, read as text — `props ->> key`.
     */
    fun propertyText(props: String, key: String): String =
        "($props ->> $key)"

    /**
     * [key] of [alias] as TEXT — the value the record mapper reads for a string property.  The
     * stamp key reads the row's stamp column instead.
     */
    fun property(alias: String, key: String): String =
        if (key == "__quarevio.stamp") column(alias, "stamp") else propertyText(column(alias, "props"), keyOf(key))

    /**
     * [key] of [alias] as a NUMERIC — a comparison or an index read there is true for a number
     * and for no other type, so a string is never reinterpreted as one by a cast.
     */
    fun number(alias: String, key: String): String =
        "CASE WHEN jsonb_typeof(${value(alias, key)}) = 'number' " +
            "THEN (${column(alias, "props")} ->> ${keyOf(key)})::numeric END"

    /**
     * [key] of [alias] as a `vector` — the cast a similarity predicate and its index apply to
     * the property.  When [dimensions] is given it is written into the cast.
     */
    fun embedding(alias: String, key: String, dimensions: Int? = null): String {
        // For example, 3 gives "(3)" and the cast becomes vector(3). Without dimensions, the cast
        // is to plain vector.
        val width = dimensions?.let { "($it)" } ?: ""
        // The jsonb value goes through text because the vector cast reads the array's text form,
        // such as [1, 2, 3]. A value that is not such an array fails the cast, which is why
        // holdsEmbedding guards it.
        return "CAST(CAST(${value(alias, key)} AS text) AS vector$width)"
    }

    /**
     * Whether [key] of [alias] is a JSON array of exactly [dimensions] elements — the guard for
     * [embedding]'s cast.
     */
    fun holdsEmbedding(alias: String, key: String, dimensions: Int): String =
        "jsonb_typeof(${value(alias, key)}) = 'array' AND " +
            "jsonb_array_length(${value(alias, key)}) = $dimensions"

    /**
     * The `vector_cosine_ops` / `vector_l2_ops` operator class the similarity index is built
     * with for [similarity].
     */
    fun operators(similarity: SimilarityFunction): String = when (similarity) {
        // The operator class has to match the distance operator a query orders by, or the index is
        // not used for that query.
        SimilarityFunction.COSINE -> "vector_cosine_ops"
        // L2 serves Euclidean similarity.
        SimilarityFunction.EUCLIDEAN -> "vector_l2_ops"
    }

    /** The lower-cased text a full-text search for [keys] of [alias] reads. */
    fun searchedText(alias: String, keys: List<String>): String =
        "lower(${joinedText(alias, keys)})"

    /**
     * [keys]'s values of [alias] joined by spaces, each its text [property] coalesced to empty
     * text when missing.
     */
    fun joinedText(alias: String, keys: List<String>): String =
        keys.joinToString(" || ' ' || ") { "COALESCE(${property(alias, it)}, '')" }
}
