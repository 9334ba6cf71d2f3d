/*
 * Translates schema item specs to and from Postgres objects. madeAs predicts the named objects a
 * spec should produce. shapeOf reads an existing object's printed column expressions and index
 * predicate back into a Shape, using the regexes in the companion object and the SqlText helpers.
 * The two conflict-sample methods share one builder that emits a grouped SQL query over the nodes
 * table. The only state is the injected ddl, which supplies object names and the nodes table.
 */
package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.PostgresSql
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.VectorIndexSpec
import org.quarevio.schema.made

/** Postgres's answer to [SqlStoreSchema]. */
@QuarevioInternalApi
class PostgresSchema(override val ddl: PostgresDdl) : SqlStoreSchema() {

    /**
     * True when any cause of the error is a SQL error carrying this exact SQLSTATE.
     */
    override fun isViolation(error: StoreError) =
        error.causes.any { it.isSqlError && it.sqlState == "23505" }

    override fun madeAs(spec: SchemaItemSpec): List<MadeObject> {
        // The label comes first, then the properties, so label Person with property email gives
        // parts [Person, email] for the name.
        val parts = listOf(spec.label) + spec.properties
        return when (spec.kind) {
            SchemaItemKind.RANGE_INDEX -> listOf(
                MadeObject(ddl.objectName("ix", parts), false, spec.properties, spec.label)
            )
            SchemaItemKind.UNIQUENESS_CONSTRAINT -> listOf(
                MadeObject(ddl.objectName("uq", parts), true, spec.properties, spec.label)
            )
            SchemaItemKind.VECTOR_INDEX -> {
                // Only the first property is used. single() throws unless the spec has exactly one
                // property.
                val vector = spec as VectorIndexSpec
                listOf(
                    MadeObject(
                        ddl.objectName("v", listOf(vector.label, vector.properties.single())),
                        false,
                        null,
                        vector.label,
                        vector.properties,
                        "hnsw",
                        listOf(PostgresSql.operators(vector.similarity)),
                        vector.dimensions,
                    )
                )
            }
            SchemaItemKind.FULLTEXT_INDEX -> listOf(
                MadeObject(ddl.objectName("t", parts), false, null, spec.label, spec.properties,
                    "gin", listOf(TRIGRAMS))
            )
            // Text indexes yield no Postgres object.
            SchemaItemKind.TEXT_INDEX -> emptyList()
        }
    }
    private companion object {
        /** A single property read: `props ->> 'name'::text`. */
        val PROPERTY = Regex("props ->> '((?:[^']|'')*)'::text")
        /**
         * Keys as Postgres prints them: `props ->> 'name'::text` or `props -> 'name'::text`,
         * and the bare `stamp` column.
         */
        val KEY = Regex("props ->>? '((?:[^']|'')*)'::text|(?<![\\w'\".])stamp(?![\\w'\"])")
        /** The dimension count of a `vector(n)` column. */
        val DIMENSIONS = Regex("vector\\((\\d+)\\)")
        /** `labels @> 'X'::jsonb` in an index predicate. */
        val LABEL = Regex("labels @> '((?:[^']|'')*)'::jsonb")

        const val TRIGRAMS = "gin_trgm_ops"
    }

    override fun shapeOf(there: StoreObject): Shape {
        // Each column keeps its position. A null column stays null, and the bare stamp column maps
        // to the internal stamp key. For example, (props ->> 'it''s'::text) unwraps and matches as
        // Property("it's"). Anything else becomes Other.
        val columns = there.columns.map { column ->
            val text = column?.let(SqlText::unwrapped)
            when {
                text == null -> null
                text == "stamp" -> Read.Property("__quarevio.stamp")
                else -> PROPERTY.matchEntire(text)?.let { Read.Property(SqlText.unquoted(it.groupValues[1])) }
                    ?: Read.Other(text)
            }
        }
        // The label is read from the predicate only. It is null when there is no predicate, no
        // labels match, or the JSON is not a one-string array.
        val label = there.predicate?.let {
            LABEL.find(it)?.let { match -> SqlText.jsonLabel(SqlText.unquoted(match.groupValues[1])) }
        }
        // Unlike columns, these keys come from every property reference inside each expression,
        // including the -> form. distinct() keeps first-seen order.
        val keys = there.columns.filterNotNull().flatMap { column ->
            KEY.findAll(column).map {
                // A match of bare stamp leaves group 1 empty, so it must be special-cased.
                if (it.value == "stamp") "__quarevio.stamp" else SqlText.unquoted(it.groupValues[1])
            }
        }.distinct()
        return Shape(
            columns = columns,
            labels = listOf(label),
            keys = keys,
            dimensions = there.columns.filterNotNull().firstNotNullOfOrNull {
                DIMENSIONS.find(it)?.let { m -> m.groupValues[1].toInt() }
            },
        )
    }

    override fun sampleConflictsQuery(spec: ConstraintSpec, limit: Int): String {
        val keys = spec.properties.map { PostgresSql.property("n", it) }
        return sample(spec, keys, limit)
    }

    override fun sampleRefilledConflictsQuery(spec: ConstraintSpec, limit: Int): String {
        // Keys compared case-insensitively.
        val refilled = spec.made()
        val keys = spec.properties.map { "lower(${PostgresSql.property("n", it)})" }
        return sample(refilled, keys, limit)
    }

    /**
     * Groups the labelled nodes whose keys are all non-null and keeps groups with more than one
     * node. Each result row is a JSON object with the property values, the count, and at most
     * limit node entries ordered by nid. LIMIT also caps the number of groups.
     */
    private fun sample(spec: ConstraintSpec, keys: List<String>, limit: Int): String {
        // Pairs each name literal with its key expression, so jsonb_build_object maps the name to
        // the grouped value.
        val properties = spec.properties.zip(keys).joinToString(", ") { (property, key) ->
            "${PostgresSql.literal(property)}, $key"
        }
        val sampled = StoreSchema.sampledNodeId(spec)
        // When no sampled property exists, the node entries hold only elementId.
        val sampledPart = sampled?.let { "${PostgresSql.literal(it)}, ${PostgresSql.property("n", it)}" }
        val node = listOfNotNull("'elementId', n.nid", sampledPart).joinToString(", ")
        return """
            SELECT jsonb_build_object('properties', jsonb_build_object($properties), 'count', COUNT(*),
                                      'nodes', to_jsonb((array_agg(jsonb_build_object($node) ORDER BY n.nid))[1:$limit]))
            FROM ${ddl.nodes} n
            WHERE ${PostgresSql.hasLabel("n", spec.label)} AND ${keys.joinToString(" AND ") { "$it IS NOT NULL" }}
            GROUP BY ${keys.joinToString(", ")}
            HAVING COUNT(*) > 1
            LIMIT $limit
        """.trimIndent()
    }
}
