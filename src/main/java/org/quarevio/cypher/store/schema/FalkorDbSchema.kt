package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.ddl.FalkorDbDdl
import org.quarevio.cypher.store.ddl.StoreDdl
import org.quarevio.schema.IndexSpec
import org.quarevio.schema.SchemaItemInfo
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.SimilarityFunction
import org.quarevio.schema.VectorIndexSpec

/**
 * FalkorDB flavor of [StoreSchema].
 *
 * `db.indexes()` lists one index per label, its `types` naming each property's kinds (`RANGE`,
 * `FULLTEXT`, `VECTOR`) and its `options` each vector property's settings; a row is read as one
 * item per kind. `db.constraints()` lists `UNIQUE` constraints with their `status`. A constraint
 * needs a range index behind it, and indexes and constraints are built after their statements
 * return (`UNDER CONSTRUCTION`), a constraint over repeated keys ending `FAILED`.
 */
@QuarevioInternalApi
object FalkorDbSchema : StoreSchema {

    override val ddl: StoreDdl = FalkorDbDdl

    override val supportsIfNotExists = false
    override val supportsNamedItems = false
    override val constraintsRequireBackingIndex = true
    override val constraintCreationIsAsync = true
    override val indexOperationsAreAsync = true

    /** `M`, `efConstruction` and `efRuntime` are all written to the index's options. */
    override fun unsupportedVectorTuning(spec: VectorIndexSpec): List<String> = emptyList()

    /** An index is one of a label's indexed properties: the label's listed index holds [spec]'s properties. */
    override fun matchesIdentity(existing: SchemaItemInfo, spec: SchemaItemSpec): Boolean =
        if (spec !is IndexSpec) super.matchesIdentity(existing, spec)
        else existing.kind == spec.kind && existing.label == spec.label && existing.properties.containsAll(spec.properties)

    override fun parseIndexRows(rows: List<Any?>): List<SchemaItemInfo> = rows.flatMap { row ->
        val map = row as? Map<*, *> ?: return@flatMap emptyList()
        if (map["entitytype"] == "RELATIONSHIP") return@flatMap emptyList()
        val label = map["label"] as? String ?: return@flatMap emptyList()
        val types = map["types"] as? Map<*, *> ?: emptyMap<Any, Any>()
        val options = map["options"] as? Map<*, *> ?: emptyMap<Any, Any>()
        val status = map["status"] as? String
        val properties = (map["properties"] as? List<*>)?.map { it.toString() } ?: emptyList()
        fun typed(type: String) = properties.filter { (types[it] as? List<*>)?.contains(type) == true }
        buildList {
            typed("RANGE").takeIf { it.isNotEmpty() }
                ?.let { add(SchemaItemInfo(SchemaItemKind.RANGE_INDEX, label, it, status = status)) }
            typed("FULLTEXT").takeIf { it.isNotEmpty() }
                ?.let { add(SchemaItemInfo(SchemaItemKind.FULLTEXT_INDEX, label, it, status = status)) }
            for (property in typed("VECTOR")) {
                val vector = options[property] as? Map<*, *>
                add(
                    SchemaItemInfo(
                        kind = SchemaItemKind.VECTOR_INDEX,
                        label = label,
                        properties = listOf(property),
                        dimensions = (vector?.get("dimension") as? Number)?.toInt(),
                        similarity = when (vector?.get("similarityFunction")) {
                            "cosine" -> SimilarityFunction.COSINE
                            "euclidean" -> SimilarityFunction.EUCLIDEAN
                            else -> null
                        },
                        hnswM = (vector?.get("M") as? Number)?.toInt(),
                        hnswEfConstruction = (vector?.get("efConstruction") as? Number)?.toInt(),
                        status = status,
                    ),
                )
            }
        }
    }

    override fun parseConstraintRows(rows: List<Any?>): List<SchemaItemInfo> = rows.mapNotNull { row ->
        val map = row as? Map<*, *> ?: return@mapNotNull null
        if (map["type"] != "UNIQUE" || map["entitytype"] == "RELATIONSHIP") return@mapNotNull null
        SchemaItemInfo(
            kind = SchemaItemKind.UNIQUENESS_CONSTRAINT,
            label = map["label"] as? String ?: return@mapNotNull null,
            properties = (map["properties"] as? List<*>)?.map { it.toString() } ?: emptyList(),
            status = map["status"] as? String,
        )
    }

    /** A write that repeats a constrained key: `unique constraint violation`. */
    override fun isViolation(error: StoreError): Boolean =
        error.causes.any { it.message.orEmpty().contains("unique constraint violation", ignoreCase = true) }
}
