package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.ddl.CatalogItem
import org.quarevio.cypher.store.ddl.CypherNames
import org.quarevio.cypher.store.ddl.DdlStatement
import org.quarevio.cypher.store.ddl.FalkorDbDdl
import org.quarevio.cypher.store.ddl.MemgraphDdl
import org.quarevio.cypher.store.ddl.Neo4jDdl
import org.quarevio.cypher.store.ddl.OracleDdl
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.cypher.store.ddl.SqliteDdl
import org.quarevio.cypher.store.ddl.StoreDdl
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.EngineVectorOptions
import org.quarevio.schema.FalkorDbVectorOptions
import org.quarevio.schema.FullTextIndexSpec
import org.quarevio.schema.Neo4jVectorOptions
import org.quarevio.schema.SchemaItemInfo
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.VectorIndexSpec
import org.quarevio.schema.made

/**
 * Everything about the schema that differs between engines: how catalog rows
 * parse, how existing items compare with specs, and which failures statements
 * produce.
 */
@QuarevioInternalApi
interface StoreSchema {

    val ddl: StoreDdl

    val engine: String get() = ddl.engine

    /** Whether `IF NOT EXISTS` exists as a creation clause. */
    val supportsIfNotExists: Boolean

    /** Whether this engine takes an explicit item name at all. */
    val supportsNamedItems: Boolean

    // ─── Capabilities ───────────────────────────────────────────────────────
    //
    // Each defaults to false.

    /** Whether the engine creates full-text indexes. */
    val supportsTextIndex: Boolean get() = false

    /** Whether a constraint requires a backing index. */
    val constraintsRequireBackingIndex: Boolean get() = false

    /**
     * Whether creating a constraint returns while the constraint is still being
     * validated.
     */
    val constraintCreationIsAsync: Boolean get() = false

    /** Whether index operations may still be running when their statement returns. */
    val indexOperationsAreAsync: Boolean get() = false

    /** A statement that blocks until index operations have finished, or `null` where there is none. */
    val awaitIndexStatement: String? get() = null

    /** A statement that reports each index's state, or `null` where there is none. */
    val indexStateStatement: String? get() = null

    /** Parses index catalog rows into index inventory. */
    fun parseIndexRows(rows: List<Any?>): List<SchemaItemInfo>

    /** Parses constraint catalog rows into constraint inventory. */
    fun parseConstraintRows(rows: List<Any?>): List<SchemaItemInfo>

    /** The names listed under `details.aliases` of a catalog row; empty when absent. */
    fun aliasesOf(row: Any?): List<String> {
        // Safe casts turn a non-map row, a missing `details`, or a non-list `aliases` into an
        // empty list rather than an error.
        val aliases = ((row as? Map<*, *>)?.get("details") as? Map<*, *>)?.get(ALIASES) as? List<*>
            ?: emptyList<Any?>()
        // Each element is converted with `toString`, so a null entry becomes the text "null".
        return aliases.map { it.toString() }
    }

    /** Whether [existing] is the item [spec] describes: same kind, label and set of properties. */
    fun matchesIdentity(existing: SchemaItemInfo, spec: SchemaItemSpec): Boolean =
        existing.kind == spec.kind &&
            existing.label == spec.label &&
            existing.properties.toSet() == spec.properties.toSet()

    /** Whether [existing] has the shape [spec] asks for; values the store does not report are not held against it. */
    fun matchesShape(existing: SchemaItemInfo, spec: SchemaItemSpec): Boolean = when (spec) {
        is VectorIndexSpec -> {
            val tuning = spec.tuningFor(engine)
            // Dimensions must match exactly. A similarity the store leaves unreported (null) is
            // not held against the item.
            existing.dimensions == spec.dimensions &&
                (existing.similarity == null || existing.similarity == spec.similarity) &&
                pinnedMatches(tuning.hnswM, existing.hnswM) &&
                pinnedMatches(tuning.hnswEfConstruction, existing.hnswEfConstruction) &&
                matchesEngineVectorOptions(existing, spec)
        }
        is FullTextIndexSpec ->
            spec.analyzer == null || existing.analyzer == null || existing.analyzer == spec.analyzer
        else -> true
    }

    /**
     * By default, engine-specific vector options never cause a mismatch.
     */
    fun matchesEngineVectorOptions(existing: SchemaItemInfo, spec: VectorIndexSpec): Boolean = true

    /** The names of the vector tuning settings in [spec] that this engine does not apply. */
    fun unsupportedVectorTuning(spec: VectorIndexSpec): List<String> {
        val tuning = spec.tuningFor(engine)
        // Only tuning values the spec sets are listed, so a spec with no tuning and no engine
        // options yields an empty list.
        return listOfNotNull(
            tuning.hnswM?.let { "hnswM" },
            tuning.hnswEfConstruction?.let { "hnswEfConstruction" },
            spec.optionsFor(engine)?.let { optionsName(it) },
        )
    }

    /**
     * By default, no existing item counts as incomplete.
     */
    fun isIncomplete(existing: SchemaItemInfo): Boolean = false

    /**
     * By default, every spec is treated as being in its current form.
     */
    fun formOf(spec: SchemaItemSpec, rows: List<Any?>): ItemForm = ItemForm.Current

    fun dropMismatched(name: String): List<DdlStatement> = emptyList()

    fun unrecordedDrops(spec: SchemaItemSpec, rows: List<Any?>): List<ObjectDrop> = emptyList()

    /**
     * A query returning up to [limit] groups of nodes that share the values of
     * [spec]'s properties, with a sample of the nodes in each group.
     */
    fun sampleConflictsQuery(spec: ConstraintSpec, limit: Int): String {
        // Nodes missing any constrained property are left out, so a null value never counts as a
        // conflict.
        val notNull = spec.properties.joinToString(" AND ") { "n.${CypherNames.identifier(it)} IS NOT NULL" }
        // Grouping keys get positional aliases. For properties [email, tenant] this gives `n.email
        // AS _k0, n.tenant AS _k1`, and keyMap turns them back into `{email: _k0, tenant: _k1}`.
        val keyAliases = spec.properties
            .mapIndexed { i, p -> "n.${CypherNames.identifier(p)} AS _k$i" }
            .joinToString(", ")
        val keyMap = spec.properties
            .mapIndexed { i, p -> "${CypherNames.identifier(p)}: _k$i" }
            .joinToString(", ")
        // Each sampled node carries its id, plus the node id property when that property is not
        // already a grouping key.
        val node = listOfNotNull(
            "elementId: ${elementId("n")}",
            sampledNodeId(spec)?.let { "${CypherNames.identifier(it)}: n.${CypherNames.identifier(it)}" },
        ).joinToString(", ")
        // The query groups nodes by the constrained values, keeps only groups with more than one
        // node, and caps both the groups (`LIMIT`) and the nodes sampled per group
        // (`_nodes[0..limit]`). The slice end is exclusive, so with limit 3 you get at most 3
        // groups of up to 3 nodes each.
        return """
            MATCH (n:${CypherNames.identifier(spec.label)})
            WHERE $notNull
            WITH $keyAliases, count(*) AS _count, collect({$node}) AS _nodes
            WHERE _count > 1
            RETURN {properties: {$keyMap}, count: _count, nodes: _nodes[0..$limit]}
            LIMIT $limit
        """.trimIndent()
    }

    fun sampleRefilledConflictsQuery(spec: ConstraintSpec, limit: Int): String =
        sampleConflictsQuery(spec.made(), limit)

    // ─── Rendering ──────────────────────────────────────────────────────────

    /** The id expression a projection returns for [variable]. */
    fun elementId(variable: String): String = "id($variable)"

    /**
     * Whether [error] is the input failing a constraint the item enforces
     * at write time.
     */
    fun isViolation(error: StoreError): Boolean

    /** Whether [error] is a write rejected because the data is already indexed. */
    fun isBlockedByIndex(error: StoreError): Boolean = false

    /** Whether [error] is the server giving up while building an index. */
    fun isBuildTimeout(error: StoreError): Boolean = false

    /** Whether [error] is the engine declining to create an index that already exists. */
    fun isAlreadyIndexed(error: StoreError): Boolean = false

    companion object {
        /** The key under a catalog row's `details` that lists its aliases. */
        const val ALIASES = "aliases"

        /**
         * Neo4jDdl and FalkorDbDdl are matched by equality, the others by type. Any other StoreDdl
         * throws IllegalArgumentException.
         */
        fun of(ddl: StoreDdl): StoreSchema = when (ddl) {
            Neo4jDdl -> Neo4jSchema()
            is MemgraphDdl -> MemgraphSchema(ddl)
            FalkorDbDdl -> FalkorDbSchema
            is PostgresDdl -> PostgresSchema(ddl)
            is OracleDdl -> OracleSchema(ddl)
            is SqliteDdl -> SqliteSchema(ddl)
            else -> throw IllegalArgumentException("No schema is known for ${ddl.engine}")
        }

        /** The node id property to include in a conflict sample, unless it is one of the constrained properties. */
        fun sampledNodeId(spec: ConstraintSpec): String? =
            spec.nodeIdProperty?.takeIf { it !in spec.properties }
    }
}

/**
 * Only identity fields are copied, so shape details such as dimensions are not carried over.
 */
@QuarevioInternalApi
val SchemaItemInfo.catalogItem: CatalogItem
    get() = CatalogItem(
        kind = kind,
        label = label,
        properties = properties,
        name = name,
    )

/**
 * True when a server-reported value matches the pin, or when either side is
 * unobserved.
 */
internal fun <T> pinnedMatches(pinned: T?, observed: T?): Boolean =
    pinned == null || observed == null || pinned == observed

/**
 * The `when` has no `else`, so it compiles only while every EngineVectorOptions subtype is named
 * here. A new subtype must be added to this list.
 */
private fun optionsName(options: EngineVectorOptions): String = when (options) {
    is Neo4jVectorOptions -> "Neo4jVectorOptions"
    is FalkorDbVectorOptions -> "FalkorDbVectorOptions"
}
