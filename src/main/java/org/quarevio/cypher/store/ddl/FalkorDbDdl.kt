package org.quarevio.cypher.store.ddl

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.CompilerException
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.FalkorDbVectorOptions
import org.quarevio.schema.FullTextIndexSpec
import org.quarevio.schema.IndexSpec
import org.quarevio.schema.RangeIndexSpec
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.TextIndexSpec
import org.quarevio.schema.UniquenessConstraintSpec
import org.quarevio.schema.VectorIndexSpec

/**
 * FalkorDB.
 *
 * **Vector indexes.** HNSW `M` and `efConstruction` come from the spec's tuning, and
 * `efRuntime` from its [FalkorDbVectorOptions]; all are written to `OPTIONS`.
 *
 * **TEXT indexes.** Not supported.
 *
 * **Fulltext indexes.** One index per property not yet indexed.
 *
 * **Constraints.** Uniqueness constraints go through the native
 * `GRAPH.CONSTRAINT CREATE/DROP` command, which takes only plain property names
 * ([requireConstrainable]).
 */
@QuarevioInternalApi
object FalkorDbDdl : StoreDdl {

    /**
     * Selects the spec's tuning and vector options and names the engine in errors.
     */
    override val engine = "FalkorDB"

    /** The plain name a constraint property can be, and no other shape. */
    val CONSTRAINABLE = Regex("[A-Za-z_][A-Za-z0-9_]*")

    private fun id(name: String) = CypherNames.identifier(name)

    override fun createIndex(spec: IndexSpec, existing: CatalogItem?): List<DdlStatement> = when (spec) {
        is VectorIndexSpec -> listOf(
            DdlStatement.Text(
                """
                CREATE VECTOR INDEX FOR (n:${id(spec.label)}) ON (n.${id(spec.property)})
                OPTIONS {${vectorIndexOptions(spec)}}
                """.trimIndent()
            )
        )

        is RangeIndexSpec -> {
            val indexed = existing?.properties?.toSet() ?: emptySet()
            // Only properties missing from the existing index are added: a spec of [a, b] with [a]
            // already indexed gives CREATE INDEX ... ON (n.b).
            val props = spec.properties.filterNot { it in indexed }
            // With nothing left to add, no statement is made, so applying the same spec again does
            // nothing.
            if (props.isEmpty()) emptyList()
            else listOf(
                DdlStatement.Text(
                    "CREATE INDEX FOR (n:${id(spec.label)}) ON " +
                        props.joinToString(separator = ", ", prefix = "(", postfix = ")") { "n.${id(it)}" }
                )
            )
        }

        is FullTextIndexSpec -> {
            val indexed = existing?.properties?.toSet() ?: emptySet()
            // One statement per missing property, and an empty list when every property is already
            // indexed.
            spec.properties.filterNot { it in indexed }.map { prop ->
                DdlStatement.Text("CREATE FULLTEXT INDEX FOR (n:${id(spec.label)}) ON (n.${id(prop)})")
            }
        }

        is TextIndexSpec -> throw unsupportedTextIndex(spec, engine)
    }

    override fun dropIndex(item: CatalogItem): List<DdlStatement> {
        // Range and any other kind fall back to a plain DROP INDEX.
        val kind = when (item.kind) {
            SchemaItemKind.VECTOR_INDEX -> "VECTOR INDEX"
            SchemaItemKind.FULLTEXT_INDEX -> "FULLTEXT INDEX"
            else -> "INDEX"
        }
        // One DROP statement per indexed property.
        return item.properties.map { prop ->
            DdlStatement.Text("DROP $kind FOR (n:${id(item.label)}) ON (n.${id(prop)})")
        }
    }

    /**
     * Refuse a constraint on a property that is not a plain name: `GRAPH.CONSTRAINT`
     * takes only those.
     */
    fun requireConstrainable(spec: ConstraintSpec) {
        // matches() needs the whole string to fit, so names like "a.b" or "1st" are refused.
        val refused = spec.properties.filterNot { CONSTRAINABLE.matches(it) }
        if (refused.isEmpty()) return

        // The message names every refused property, each in quotes.
        throw CompilerException(
            "FalkorDB cannot make the ${spec.kind} ${spec.effectiveName} " +
                "on ${spec.label}${spec.properties}: GRAPH.CONSTRAINT takes only a " +
                "plain name for a property, and ${refused.joinToString { "'$it'" }} is not one. " +
                "A uniqueness constraint that ignores case is over the lowercased copy, named so. " +
                "See https://github.com/FalkorDB/FalkorDB/issues/551"
        )
    }

    override fun createConstraint(spec: ConstraintSpec): List<DdlStatement> = when (spec) {
        is UniquenessConstraintSpec -> {
            // The plain-name check is not run here; it is done by requireConstrainable.
            listOf(constraint("CREATE", spec.label, spec.properties))
        }
    }

    /**
     * Drop uses the same UNIQUE NODE form as create, so it only ever targets node uniqueness
     * constraints.
     */
    override fun dropConstraint(item: CatalogItem): List<DdlStatement> {
        return listOf(constraint("DROP", item.label, item.properties))
    }

    /**
     * The count must equal the number of names after it: [email, tenant] gives "PROPERTIES", "2",
     * "email", "tenant".
     */
    private fun constraint(command: String, label: String, properties: List<String>): DdlStatement.Native {
        // Graph name placeholder, constraint and entity type, label, then the property count and names
        return DdlStatement.Native(
            listOf("GRAPH.CONSTRAINT", command, "{graphName}", "UNIQUE", "NODE", label, "PROPERTIES", properties.size.toString()) +
                    properties
        )
    }

    /**
     * Every index, whatever the kind, one map of all its columns per row.
     */
    override fun listIndexesQuery(kind: SchemaItemKind): String = """
        CALL db.indexes()
        YIELD label, properties, types, options, entitytype, status
        RETURN {label: label, properties: properties, types: types, options: options, entitytype: entitytype, status: status}
    """.trimIndent()

    override fun listConstraintsQuery(): String = """
        CALL db.constraints()
        YIELD type, label, properties, entitytype, status
        RETURN {type: type, label: label, properties: properties, entitytype: entitytype, status: status}
    """.trimIndent()

    /**
     * The vector options this spec writes to OPTIONS
     */
    private fun vectorIndexOptions(spec: VectorIndexSpec): String {
        val tuning = spec.tuningFor(engine)
        // Options of another type, or no options at all, leave efRuntime out instead of failing.
        val options = spec.optionsFor(engine) as? FalkorDbVectorOptions
        // Unset tuning values are left out, giving for example "dimension: 384,
        // similarityFunction: 'cosine', M: 16".
        return listOf(
            "dimension: ${spec.dimensions}",
            "similarityFunction: '${similarityName(spec.similarity)}'",
            tuning.hnswM?.let { "M: $it" },
            tuning.hnswEfConstruction?.let { "efConstruction: $it" },
            options?.efRuntime?.let { "efRuntime: $it" },
        ).filterNotNull().joinToString(", ")
    }
}
