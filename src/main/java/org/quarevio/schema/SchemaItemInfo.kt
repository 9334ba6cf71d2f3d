package org.quarevio.schema

/**
 * A schema item as a store lists it: its identity and whatever of its shape the store reports.
 * A value the store does not report is `null`.
 */
data class SchemaItemInfo @JvmOverloads constructor(
    val kind: SchemaItemKind,
    val label: String,
    val properties: List<String>,
    val name: String? = null,
    val dimensions: Int? = null,
    val similarity: SimilarityFunction? = null,
    val analyzer: String? = null,
    val quantizationEnabled: Boolean? = null,
    val hnswM: Int? = null,
    val hnswEfConstruction: Int? = null,
    /** The build state the store reports, such as `ONLINE`, `POPULATING` or `FAILED`. */
    val status: String? = null,
) {
    /** Whether the store is still building the item (`POPULATING`, `UNDER CONSTRUCTION`). */
    val buildInProgress: Boolean
        get() = status?.uppercase() in BUILDING

    /** Whether the store failed to build the item. */
    val buildFailed: Boolean
        get() = status.equals("FAILED", ignoreCase = true)

    /** The vector settings the store reports, as `name=value` pairs; empty when it reports none. */
    fun vectorConfigDescription(): String = listOfNotNull(
        dimensions?.let { "dimensions=$it" },
        similarity?.let { "similarity=$it" },
        quantizationEnabled?.let { "quantizationEnabled=$it" },
        hnswM?.let { "hnswM=$it" },
        hnswEfConstruction?.let { "hnswEfConstruction=$it" },
    ).joinToString(", ")

    companion object {
        private val BUILDING = setOf("POPULATING", "UNDER CONSTRUCTION")

        /** The item [spec] declares, as it is taken to stand where the store lists nothing of it. */
        fun fromSpec(spec: SchemaItemSpec): SchemaItemInfo {
            val info = SchemaItemInfo(spec.kind, spec.label, spec.properties, spec.effectiveName)
            return when (spec) {
                is VectorIndexSpec -> info.copy(
                    dimensions = spec.dimensions,
                    similarity = spec.similarity,
                    hnswM = spec.hnswM,
                    hnswEfConstruction = spec.hnswEfConstruction,
                )
                is FullTextIndexSpec -> info.copy(analyzer = spec.analyzer)
                else -> info
            }
        }
    }
}
