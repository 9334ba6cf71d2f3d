package org.quarevio.cypher.store.ddl

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.FullTextIndexSpec
import org.quarevio.schema.IndexSpec
import org.quarevio.schema.RangeIndexSpec
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SimilarityFunction
import org.quarevio.schema.TextIndexSpec
import org.quarevio.schema.UniquenessConstraintSpec
import org.quarevio.schema.VectorIndexSpec

/**
 * Memgraph.
 *
 * **Vector indexes.** Created with the spec's dimension and metric and the capacity given
 * to the constructor ([DEFAULT_VECTOR_CAPACITY] when none is given).
 *
 * **Fulltext.** A [FullTextIndexSpec] becomes a Memgraph TEXT index; a [TextIndexSpec]
 * is not supported.
 *
 * **Constraints.** A uniqueness constraint is created and dropped by its label and
 * properties.
 */
@QuarevioInternalApi
class MemgraphDdl(private val vectorIndexCapacity: Int = DEFAULT_VECTOR_CAPACITY) : StoreDdl {

    /**
     * Named in the error for unsupported TEXT indexes.
     */
    override val engine = "Memgraph"

    private fun id(name: String) = CypherNames.identifier(name)

    /**
     * The names as identifiers, comma-separated.
     */
    private fun ids(names: List<String>) = names.joinToString(", ") { id(it) }

    /**
     * Vector and text indexes are created under effectiveName, while dropIndex uses the catalog's
     * name when it has one.
     */
    override fun createIndex(spec: IndexSpec, existing: CatalogItem?): List<DdlStatement> = when (spec) {
        is VectorIndexSpec -> listOf(
            DdlStatement.Text(
                """
                CREATE VECTOR INDEX ${id(spec.effectiveName)} ON :${id(spec.label)}(${id(spec.property)})
                WITH CONFIG {"dimension": ${spec.dimensions}, "metric": "${spec.similarity.memgraphMetric()}", "capacity": $vectorIndexCapacity}
                """.trimIndent()
            )
        )

        is RangeIndexSpec ->
            listOf(DdlStatement.Text("CREATE INDEX ON :${id(spec.label)}(${ids(spec.properties)})"))

        is FullTextIndexSpec ->
            listOf(DdlStatement.Text("CREATE TEXT INDEX ${id(spec.effectiveName)} ON :${id(spec.label)}(${ids(spec.properties)})"))

        is TextIndexSpec -> throw unsupportedTextIndex(spec, engine)
    }

    /**
     * Range and other kinds are dropped by label and property list, in the same shape create used.
     */
    override fun dropIndex(item: CatalogItem): List<DdlStatement> = when (item.kind) {
        // With no name, label Doc and property embedding give Doc_embedding_vector; an empty
        // property list then throws NoSuchElementException.
        SchemaItemKind.VECTOR_INDEX -> {
            // Vector and text indexes are dropped by name; without one in the catalog,
            // the name is derived from the label and properties.
            val name = item.name ?: "${item.label}_${item.properties.first()}_vector"
            listOf(DdlStatement.Text("DROP VECTOR INDEX ${id(name)}"))
        }

        SchemaItemKind.FULLTEXT_INDEX -> {
            // Label Doc with [title, body] gives Doc_title_body_fulltext, and no properties give
            // Doc__fulltext.
            val name = item.name ?: "${item.label}_${item.properties.joinToString("_")}_fulltext"
            listOf(DdlStatement.Text("DROP TEXT INDEX ${id(name)}"))
        }
        else -> listOf(DdlStatement.Text("DROP INDEX ON :${id(item.label)}(${ids(item.properties)})"))
    }

    override fun createConstraint(spec: ConstraintSpec): List<DdlStatement> = when (spec) {
        is UniquenessConstraintSpec ->
            listOf(
                DdlStatement.Text(
                    "CREATE CONSTRAINT ON (n:${id(spec.label)}) " +
                            "ASSERT ${spec.properties.joinToString(", ") { property -> "n.${id(property)}" }} IS UNIQUE"
                )
            )
    }

    /**
     * Repeats the create statement with DROP in place of CREATE.
     */
    override fun dropConstraint(item: CatalogItem): List<DdlStatement> {
        return listOf(
            DdlStatement.Text(
                "DROP CONSTRAINT ON (n:${id(item.label)}) " +
                        "ASSERT ${item.properties.joinToString(", ") { property -> "n.${id(property)}" }} IS UNIQUE"
            )
        )
    }

    /**
     * Vector indexes are listed through `vector_search.show_index_info()`, every other
     * kind through `SHOW INDEX INFO`.
     */
    override fun listIndexesQuery(kind: SchemaItemKind): String =
        if (kind == SchemaItemKind.VECTOR_INDEX) """
            CALL vector_search.show_index_info()
            YIELD index_name, label, property, dimension, metric
            RETURN {index_name: index_name, label: label, property: property, dimension: dimension, metric: metric}
        """.trimIndent()
        else
            "SHOW INDEX INFO"

    /**
     * One query lists constraints of every kind.
     */
    override fun listConstraintsQuery(): String =
        "SHOW CONSTRAINT INFO"

    /**
     * The when has no else branch, so a new SimilarityFunction fails to compile here until it is
     * mapped.
     */
    private fun SimilarityFunction.memgraphMetric(): String = when (this) {
        SimilarityFunction.COSINE -> "cos"
        SimilarityFunction.EUCLIDEAN -> "l2sq"
    }

    companion object {

        /** Vector index capacity used when none is given. */
        const val DEFAULT_VECTOR_CAPACITY = 10_000
    }
}
