package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.ddl.MemgraphDdl
import org.quarevio.schema.SchemaItemInfo
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SimilarityFunction

/**
 * Memgraph flavor of [StoreSchema].
 *
 * Reads `SHOW INDEX INFO` rows (`index type`, `label`, `property`, `count`), the
 * `vector_search.show_index_info()` maps of [MemgraphDdl.listIndexesQuery] and `SHOW CONSTRAINT
 * INFO` rows (`constraint type`, `label`, `properties`). A row of several columns comes as a map
 * of them by name, or as a list of them in that order.
 */
@QuarevioInternalApi
class MemgraphSchema(override val ddl: MemgraphDdl) : StoreSchema {

    override val supportsIfNotExists = false
    override val supportsNamedItems = true

    override fun parseIndexRows(rows: List<Any?>): List<SchemaItemInfo> = rows.mapNotNull { row ->
        if (row is Map<*, *> && "index_name" in row) return@mapNotNull vectorIndex(row)
        val type = cell(row, 0, "index type") as? String ?: return@mapNotNull null
        val label = cell(row, 1, "label") as? String ?: return@mapNotNull null
        val properties = names(cell(row, 2, "property"))
        when {
            type == "label+property" -> SchemaItemInfo(SchemaItemKind.RANGE_INDEX, label, properties)
            // A text index is listed as `label_text (name: <name>)`.
            type.startsWith("label_text") ->
                SchemaItemInfo(SchemaItemKind.FULLTEXT_INDEX, label, properties, TEXT_NAME.find(type)?.groupValues?.get(1))
            else -> null
        }
    }

    private fun vectorIndex(row: Map<*, *>): SchemaItemInfo? {
        val label = row["label"] as? String ?: return null
        val similarity = when (row["metric"]) {
            "cos" -> SimilarityFunction.COSINE
            "l2sq" -> SimilarityFunction.EUCLIDEAN
            else -> null
        }
        return SchemaItemInfo(
            SchemaItemKind.VECTOR_INDEX, label, names(row["property"]), row["index_name"] as? String,
            dimensions = (row["dimension"] as? Number)?.toInt(), similarity = similarity,
        )
    }

    override fun parseConstraintRows(rows: List<Any?>): List<SchemaItemInfo> = rows.mapNotNull { row ->
        if (cell(row, 0, "constraint type") != "unique") return@mapNotNull null
        val label = cell(row, 1, "label") as? String ?: return@mapNotNull null
        SchemaItemInfo(SchemaItemKind.UNIQUENESS_CONSTRAINT, label, names(cell(row, 2, "properties")))
    }

    /** Memgraph's unique-constraint errors, on creation over duplicates and on a duplicate write. */
    override fun isViolation(error: StoreError): Boolean = error.causes.any {
        val message = it.message.orEmpty()
        message.contains("unique constraint", ignoreCase = true) && message.contains("violat", ignoreCase = true)
    }

    private companion object {
        val TEXT_NAME = Regex("""\(name: ([^)]*)\)""")

        /** The column [name] of a row given as a map, or the [index]th of one given as a list. */
        fun cell(row: Any?, index: Int, name: String): Any? = when (row) {
            is Map<*, *> -> row[name]
            is List<*> -> row.getOrNull(index)
            else -> null
        }

        /** A property column: one name, or a list of them. */
        fun names(value: Any?): List<String> = when (value) {
            is List<*> -> value.map { it.toString() }
            null -> emptyList()
            else -> listOf(value.toString())
        }
    }
}
