package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.SqliteSql
import org.quarevio.cypher.store.ddl.SqliteDdl
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.made

/**
 * The sqlite-flavoured schema engine. It reads index shapes back from their
 * `CREATE` statements (the `json_type(props, '$.<path>')` columns, the stamp
 * column and the `instr(labels, ...)` label predicate), recognises sqlite's
 * uniqueness violations, and samples conflicting nodes with a single
 * window-function query.
 */
@QuarevioInternalApi
class SqliteSchema(override val ddl: SqliteDdl) : SqlStoreSchema() {

    /**
     * The label comes first in the name tokens, and the boolean is true only for uniqueness; other
     * kinds produce no objects.
     */
    override fun madeAs(spec: SchemaItemSpec): List<SqlStoreSchema.MadeObject> {
        val tokens = listOf(spec.label) + spec.properties
        return when (spec.kind) {
            SchemaItemKind.RANGE_INDEX -> listOf(
                SqlStoreSchema.MadeObject(ddl.objectName("ix", tokens), false, spec.properties, spec.label)
            )
            SchemaItemKind.UNIQUENESS_CONSTRAINT -> listOf(
                SqlStoreSchema.MadeObject(ddl.objectName("uq", tokens), true, spec.properties, spec.label)
            )
            else -> emptyList()
        }
    }

    override fun shapeOf(there: StoreObject): SqlStoreSchema.Shape? {
        val sql = there.statement ?: return null
        val onMatch = ON.find(sql) ?: return null
        // range.last is the index of the opening parenthesis, so the column list runs from open +
        // 1 up to its matching closing parenthesis.
        val open = onMatch.range.last
        val close = SqlText.closing(sql, open) ?: return null
        val columns = SqlText.split(sql.substring(open + 1, close)).map { column ->
            val value = SqlText.unwrapped(column)
            when {
                // The bare stamp column reads back as the reserved property name, not as a
                // json_type path.
                value == "stamp" -> SqlStoreSchema.Read.Property("__quarevio.stamp")
                else -> PATH.find(value)
                    ?.let { p -> SqlText.jsonString(SqlText.unquoted(p.groupValues[1]).removePrefix("${'$'}.")) }
                    ?.let { SqlStoreSchema.Read.Property(it) }
                    ?: SqlStoreSchema.Read.Other(column.trim())
            }
        }
        // Only text after the column list is searched, so a label can come only from the
        // partial-index predicate; the label is null when that predicate is absent.
        val label = LABEL.find(sql.substring(close + 1))?.let { SqlText.jsonString(SqlText.unquoted(it.groupValues[1])) }
        return SqlStoreSchema.Shape(columns, listOf(label))
    }

    /**
     * Any SQL-level cause carrying sqlite's "UNIQUE constraint failed" text counts as a violation.
     */
    override fun isViolation(error: StoreError): Boolean =
        error.causes.any { it.isSqlError && (it.message ?: "").contains("UNIQUE constraint failed") }

    override fun sampleConflictsQuery(spec: ConstraintSpec, limit: Int): String =
        sample(
            spec,
            spec.properties.map { SqliteSql.property("n", it) },
            limit,
        )

    // Keys are compared lower-cased through quarevio_lower.
    override fun sampleRefilledConflictsQuery(spec: ConstraintSpec, limit: Int): String {
        val made = spec.made()
        return sample(
            made,
            spec.properties.map { "quarevio_lower(${SqliteSql.property("n", it)})" },
            limit,
        )
    }

    // One builder both sampling forms draw on: only the key expressions differ.
    // Rows sharing all keys are counted and numbered per key group; groups with
    // more than one node are reported, each with at most `limit` sample nodes.
    private fun sample(
        spec: ConstraintSpec,
        keys: List<String>,
        limit: Int,
    ): String {
        // Keys are aliased by position (two keys give "k0, k1") so the outer query can group and
        // read them back without repeating the expressions.
        val keyedKeys = keys.mapIndexed { i, key -> "$key AS k$i" }.joinToString(", ")
        val keyOf = keys.indices.joinToString(", ") { "k$it" }
        val propertyMap = spec.properties.mapIndexed { i, property ->
            "${SqliteSql.literal(property)}, k.k$i"
        }.joinToString(", ")
        // When no sampled id applies, nodes carry only elementId and no sampled column is
        // projected.
        val sampled = StoreSchema.sampledNodeId(spec)
        val fields = listOfNotNull(
            "'elementId', k.nid",
            sampled?.let { "${SqliteSql.literal(it)}, k.sampled" },
        ).joinToString(", ")
        // The leading comma lets this append directly after the key list.
        val sampledProjection = sampled?.let { ", ${SqliteSql.property("n", it)} AS sampled" } ?: ""
        // Each conflict group comes back as one JSON value.
        return """
            /* quarevio:json */
            SELECT json_object('properties', json_object($propertyMap), 'count', MAX(k.total),
                               'nodes', json_group_array(json_object($fields) ORDER BY k.nid) FILTER (WHERE k.position <= $limit))
            FROM (
                SELECT n.nid, $keyedKeys$sampledProjection,
                       row_number() OVER (PARTITION BY ${keys.joinToString(", ")} ORDER BY n.nid) AS position,
                       COUNT(*) OVER (PARTITION BY ${keys.joinToString(", ")}) AS total
                FROM ${ddl.nodes} n
                WHERE ${SqliteSql.hasLabel("n", spec.label)} AND ${keys.joinToString(" AND ") { "$it IS NOT NULL" }}
            ) k
            WHERE k.total > 1
            GROUP BY $keyOf
            LIMIT $limit
        """.trimIndent()
    }

    private companion object {
        // The " ON <table> (" part of a CREATE INDEX statement.
        val ON = Regex("""\sON\s+\S+\s*\(""", RegexOption.IGNORE_CASE)

        // A property path inside an indexed column expression.
        val PATH = Regex("""json_type\(props, '((?:[^']|'')*)'\)""")

        // The label predicate of a partial index.
        val LABEL = Regex("""instr\(labels, '((?:[^']|'')*)'\) > 0""")
    }
}
