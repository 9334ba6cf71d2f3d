/*
 * Adapts a Neo4j store to the StoreSchema contract by supplying fixed DDL and Cypher strings,
 * turning raw `SHOW INDEXES` and `SHOW CONSTRAINTS` rows into SchemaItemInfo values, and
 * classifying StoreError causes. Row parsing is lenient: each row is read as an untyped map. A row
 * is dropped rather than failing the whole listing if it is not a map, targets relationships, has
 * an unhandled type, or lacks a label or a property list. The error checks look only at causes
 * flagged isNeo4jError and compare their codes and GQL statuses against the companion constants.
 * The class holds no mutable state, and only the element-id function name varies per instance.
 */
package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.ddl.Neo4jDdl
import org.quarevio.cypher.store.ddl.StoreDdl
import org.quarevio.schema.Neo4jVectorOptions
import org.quarevio.schema.SchemaItemInfo
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SimilarityFunction
import org.quarevio.schema.VectorIndexSpec

/**
 * Neo4j flavor of [StoreSchema].
 *
 * Keeps the engine-specific constants and the `SHOW INDEXES` / `SHOW CONSTRAINTS` row parsing
 * in one place.
 */
@QuarevioInternalApi
class Neo4jSchema(
    private val elementIdFunction: String = "elementId",
) : StoreSchema {

    override val ddl: StoreDdl = Neo4jDdl

    override val supportsIfNotExists = true
    override val supportsNamedItems = true
    override val supportsTextIndex = true

    override val awaitIndexStatement = "CALL db.awaitIndex(\$name, \$timeout)"

    override val indexStateStatement = "SHOW INDEXES YIELD name, state WHERE name = \$name RETURN {state: state}"

    /**
     * Wraps the variable in the configured function, so with the default the variable n yields
     * elementId(n).
     */
    override fun elementId(variable: String) = "$elementIdFunction($variable)"

    /**
     * An empty list means no vector tuning option is reported as unsupported on this engine.
     */
    override fun unsupportedVectorTuning(spec: VectorIndexSpec): List<String> = emptyList()

    /**
     * Only the quantization flag is compared; when the spec has no options for "Neo4j" or they are
     * another type, the safe cast passes null as the pinned value.
     */
    override fun matchesEngineVectorOptions(existing: SchemaItemInfo, spec: VectorIndexSpec): Boolean =
        pinnedMatches((spec.optionsFor("Neo4j") as? Neo4jVectorOptions)?.quantizationEnabled, existing.quantizationEnabled)

    // ── SHOW INDEXES ──

    override fun parseIndexRows(rows: List<Any?>): List<SchemaItemInfo> =
        rows.mapNotNull { parseIndexRow(it) }

    private fun parseIndexRow(row: Any?): SchemaItemInfo? {
        // A non-map row yields null, which mapNotNull in parseIndexRows then drops.
        val map = row as? Map<*, *> ?: return null
        val entityType = (map["entityType"] as? String)?.uppercase()
        // A row with no entityType is kept; only rows explicitly marked RELATIONSHIP, in any case,
        // are skipped.
        if (entityType == "RELATIONSHIP") return null

        val type = (map["type"] as? String)?.uppercase() ?: return null
        // The type is uppercased first, so "range" and "RANGE" both match; BTREE and RANGE share
        // one kind, and any other type drops the row.
        val kind = when (type) {
            // Vector and fulltext indexes carry their structural config in `options.indexConfig`,
            // keyed by family prefix — `vector.dimensions`, `fulltext.analyzer`, etc.
            "VECTOR" -> SchemaItemKind.VECTOR_INDEX
            "TEXT" -> SchemaItemKind.TEXT_INDEX
            "BTREE", "RANGE" -> SchemaItemKind.RANGE_INDEX
            "FULLTEXT" -> SchemaItemKind.FULLTEXT_INDEX
            else -> return null
        }
        // Only the first label is kept; an empty list or a non-string first entry drops the row.
        val label = (map["labelsOrTypes"] as? List<*>)?.firstOrNull() as? String ?: return null
        // Non-string entries are silently removed, so a list holding one string and one number
        // yields a single property.
        val properties = (map["properties"] as? List<*>)?.filterIsInstance<String>() ?: return null
        val name = map["name"] as? String

        val options = map["options"] as? Map<*, *>
        val indexConfig = options?.get("indexConfig") as? Map<*, *>

        return when (kind) {
            SchemaItemKind.VECTOR_INDEX -> {
                // Numbers may arrive as any width, so toInt normalizes them, for example a Long
                // 1536 becomes 1536; missing keys leave the field null.
                val dimensions = (indexConfig?.get("vector.dimensions") as? Number)?.toInt()
                val similarity = (indexConfig?.get("vector.similarity_function") as? String)
                    ?.let { similarityFromName(it) }
                val quantizationEnabled = quantizationEnabled(indexConfig)
                val hnswM = (indexConfig?.get("vector.hnsw.m") as? Number)?.toInt()
                val hnswEfConstruction = (indexConfig?.get("vector.hnsw.ef_construction") as? Number)?.toInt()
                SchemaItemInfo(
                    kind = kind, label = label, properties = properties, name = name,
                    dimensions = dimensions, similarity = similarity,
                    quantizationEnabled = quantizationEnabled,
                    hnswM = hnswM, hnswEfConstruction = hnswEfConstruction,
                )
            }
            SchemaItemKind.FULLTEXT_INDEX -> {
                val analyzer = indexConfig?.get("fulltext.analyzer") as? String
                SchemaItemInfo(
                    kind = kind, label = label, properties = properties, name = name,
                    analyzer = analyzer,
                )
            }
            else -> SchemaItemInfo(
                kind = kind, label = label, properties = properties, name = name,
            )
        }
    }

    // Reads the `vector.quantization.type` enum first (anything but NONE counts as enabled) and
    // falls back to the `vector.quantization.enabled` boolean.
    private fun quantizationEnabled(indexConfig: Map<*, *>?): Boolean? {
        val type = indexConfig?.get("vector.quantization.type") as? String
        // A type of "none" gives false and any other string gives true; without a type, the
        // boolean key is used, and if it too is absent or not a Boolean the result is null.
        if (type != null) return !type.equals("NONE", ignoreCase = true)
        return indexConfig?.get("vector.quantization.enabled") as? Boolean
    }

    // ── SHOW CONSTRAINTS ──

    override fun parseConstraintRows(rows: List<Any?>): List<SchemaItemInfo> =
        rows.mapNotNull { parseConstraintRow(it) }

    private fun parseConstraintRow(row: Any?): SchemaItemInfo? {
        val map = row as? Map<*, *> ?: return null
        val entityType = (map["entityType"] as? String)?.uppercase()
        if (entityType == "RELATIONSHIP") return null

        val type = (map["type"] as? String)?.uppercase() ?: return null
        // A substring test, so any constraint type whose name contains UNIQUENESS counts and every
        // other type is skipped.
        if (!type.contains("UNIQUENESS")) return null

        val label = (map["labelsOrTypes"] as? List<*>)?.firstOrNull() as? String ?: return null
        val properties = (map["properties"] as? List<*>)?.filterIsInstance<String>() ?: return null
        val name = map["name"] as? String

        return SchemaItemInfo(
            kind = SchemaItemKind.UNIQUENESS_CONSTRAINT,
            label = label,
            properties = properties,
            name = name,
        )
    }

    // ── violation / build-failure ──

    override fun isViolation(error: StoreError): Boolean {
        // Non-Neo4j causes are ignored; if none remain, the all check is vacuously true but no
        // cause matches CREATION_FAILED, so the result is false.
        val neo = error.causes.filter { it.isNeo4jError }
        // Direct signals: the validation-failed code or a violation status.
        if (neo.any { it.code == VALIDATION_FAILED || it.gqlStatus in VIOLATED }) return true
        // Under only generic statuses (a missing status counts as generic), a constraint-creation
        // failure is also taken as a violation.
        val onlyGeneric = neo.all { (it.gqlStatus ?: UNEXPECTED) in GENERAL_STATUSES }
        // For example, causes with statuses null and "50N11", one of them coded CREATION_FAILED,
        // count as a violation; a cause with any other status makes onlyGeneric false.
        if (onlyGeneric && neo.any { it.code == CREATION_FAILED }) return true
        return false
    }

    /**
     * True as soon as any Neo4j cause carries the index-already-exists code.
     */
    override fun isBlockedByIndex(error: StoreError): Boolean =
        error.causes.any {
            it.isNeo4jError && it.code == INDEX_ALREADY_EXISTS
        }

    /**
     * Only the procedure-timeout code counts, matching the timeout argument passed through
     * awaitIndexStatement.
     */
    override fun isBuildTimeout(error: StoreError): Boolean =
        error.causes.any {
            it.isNeo4jError && it.code == PROCEDURE_TIMED_OUT
        }

    private fun similarityFromName(name: String): SimilarityFunction? = when (name.lowercase()) {
        "cosine" -> SimilarityFunction.COSINE
        "euclidean" -> SimilarityFunction.EUCLIDEAN
        else -> null
    }

    private companion object {
        // Neo4j error codes for schema failures.
        const val VALIDATION_FAILED = "Neo.ClientError.Schema.ConstraintValidationFailed"
        const val CREATION_FAILED = "Neo.DatabaseError.Schema.ConstraintCreationFailed"
        const val INDEX_ALREADY_EXISTS = "Neo.ClientError.Schema.IndexAlreadyExists"

        // `db.awaitIndex` timed out before the index finished building.
        const val PROCEDURE_TIMED_OUT = "Neo.ClientError.Procedure.ProcedureTimedOut"

        // Generic GQL statuses that don't by themselves say what went wrong.
        const val UNEXPECTED = "50N42"
        val GENERAL_STATUSES = setOf("50N11", UNEXPECTED)

        // Statuses that mean existing data violates a uniqueness constraint.
        val VIOLATED = setOf("22N79", "22N80")
    }
}
