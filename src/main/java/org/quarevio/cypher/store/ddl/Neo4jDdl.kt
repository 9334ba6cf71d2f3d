/*
 * Turns the library's schema specs into Neo4j Cypher DDL, and supplies the SHOW queries that read
 * the live index and constraint catalog back. Each create method branches on the spec's subtype
 * and builds one text statement, passing every label, property and item name through id. Creates
 * use IF NOT EXISTS and drops use IF EXISTS, so repeating a statement does not fail on an item
 * already present or already gone. Drops take a CatalogItem and need its name, because Neo4j drops
 * by name; an item without one raises CompilerException instead.
 */
package org.quarevio.cypher.store.ddl

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.CompilerException
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.FullTextIndexSpec
import org.quarevio.schema.IndexSpec
import org.quarevio.schema.Neo4jVectorOptions
import org.quarevio.schema.RangeIndexSpec
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.TextIndexSpec
import org.quarevio.schema.UniquenessConstraintSpec
import org.quarevio.schema.VectorIndexSpec

/**
 * Cypher DDL for **Neo4j**.
 */
@QuarevioInternalApi
object Neo4jDdl : StoreDdl {

    /**
     * Also the key vectorIndexConfig passes to tuningFor to pick this engine's vector tuning.
     */
    override val engine: String = "Neo4j"

    /**
     * Every identifier in the generated Cypher goes through here, so the quoting rule lives in one
     * place.
     */
    private fun id(name: String) = CypherNames.quoted(name)

    /**
     * Each method here returns exactly one statement, wrapped by this helper.
     */
    private fun text(statement: String): List<DdlStatement> = listOf(DdlStatement.Text(statement))

    /**
     * existing is not consulted, so the statement depends only on spec. For example, a range index
     * on properties a and b becomes ON (n.a, n.b), with each name quoted. In the vector branch the
     * closing braces end indexConfig and then OPTIONS.
     */
    override fun createIndex(spec: IndexSpec, existing: CatalogItem?): List<DdlStatement> = when (spec) {
        is VectorIndexSpec -> text(
            """
            CREATE VECTOR INDEX ${id(spec.effectiveName)} IF NOT EXISTS
            FOR (n:${id(spec.label)}) ON (n.${id(spec.property)})
            OPTIONS { indexConfig: { ${vectorIndexConfig(spec)} }}
            """.trimIndent()
        )
        is RangeIndexSpec -> text(
            "CREATE INDEX ${id(spec.effectiveName)} IF NOT EXISTS FOR (n:${id(spec.label)}) ON " +
                propertyList(spec.properties)
        )
        is FullTextIndexSpec -> text(
            "CREATE FULLTEXT INDEX ${id(spec.effectiveName)} IF NOT EXISTS FOR (n:${id(spec.label)}) ON EACH " +
                eachPropertyList(spec.properties) +
                " OPTIONS {indexConfig: {" + analyzerConfig(spec.analyzer) + "}}"
        )
        is TextIndexSpec -> text(
            "CREATE TEXT INDEX ${id(spec.effectiveName)} IF NOT EXISTS FOR (n:${id(spec.label)}) ON " +
                "(n.${id(spec.property)})"
        )
    }

    override fun dropIndex(item: CatalogItem): List<DdlStatement> {
        // The message names the label and properties, because there is no index name to report.
        val indexName = item.name ?: throw CompilerException(
            "Cannot drop index on ${item.label}${item.properties}: Neo4j drops indexes by name, " +
                "but no name is known for this index"
        )
        // IF EXISTS makes dropping an index that is already gone a no-op rather than an error.
        return text("DROP INDEX ${id(indexName)} IF EXISTS")
    }

    /**
     * A uniqueness spec over several properties yields one composite REQUIRE (n.a, n.b) IS UNIQUE,
     * not one constraint per property.
     */
    override fun createConstraint(spec: ConstraintSpec): List<DdlStatement> = when (spec) {
        // `when (spec)` without else is exhaustive over the sealed family — adding a constraint
        // kind to the library's model fails this compile until someone writes its Cypher here.
        is UniquenessConstraintSpec -> text(
            "CREATE CONSTRAINT ${id(spec.effectiveName)} IF NOT EXISTS FOR (n:${id(spec.label)}) " +
                "REQUIRE ${propertyList(spec.properties)} IS UNIQUE"
        )
    }

    override fun dropConstraint(item: CatalogItem): List<DdlStatement> {
        // Same rule as dropIndex: a CatalogItem without a name cannot be dropped here.
        val constraintName = item.name ?: throw CompilerException(
            "Cannot drop constraint on ${item.label}${item.properties}: Neo4j drops constraints by " +
                "name, but no name is known for this constraint"
        )
        return text("DROP CONSTRAINT ${id(constraintName)} IF EXISTS")
    }

    /** `SHOW INDEXES` projected to a single `{name, type, entityType, labelsOrTypes, properties, options}` map. */
    override fun listIndexesQuery(kind: SchemaItemKind): String = """
        SHOW INDEXES
        YIELD name, type, entityType, labelsOrTypes, properties, options
        RETURN {name: name, type: type, entityType: entityType, labelsOrTypes: labelsOrTypes, properties: properties, options: options}
        """.trimIndent()

    /**
     * Unlike the index query, no options column is read, because the constraint statements built
     * here set none.
     */
    override fun listConstraintsQuery(): String = """
        SHOW CONSTRAINTS
        YIELD name, type, entityType, labelsOrTypes, properties
        RETURN {name: name, type: type, entityType: entityType, labelsOrTypes: labelsOrTypes, properties: properties}
        """.trimIndent()

    // --- Cypher fragment helpers ---------------------------------------------------------------

    private fun propertyList(properties: List<String>) =
        properties.joinToString(", ", "(", ")") { "n.${id(it)}" }

    /**
     * FULLTEXT indexes take a bracketed list after ON EACH, e.g. [n.title, n.body], where range
     * indexes take parentheses.
     */
    private fun eachPropertyList(properties: List<String>) =
        properties.joinToString(", ", "[", "]") { "n.${id(it)}" }

    /**
     * A null analyzer yields an empty string, leaving the statement with an empty indexConfig map.
     */
    private fun analyzerConfig(analyzer: String?) =
        analyzer?.let { "`fulltext.analyzer`: ${CypherNames.string(it)}" } ?: ""

    /**
     * Joins the config entries with commas, dropping every optional one that resolves to null.
     * With no quantization or HNSW settings, only the dimensions and similarity entries remain.
     */
    private fun vectorIndexConfig(spec: VectorIndexSpec): String {
        // Tuning is looked up per engine, so HNSW settings given for other engines do not leak
        // into Neo4j's config.
        val tuning = spec.tuningFor(engine)
        return listOf(
            "`vector.dimensions`: ${spec.dimensions}",
            "`vector.similarity_function`: '${similarityName(spec.similarity)}'",
            // Optional settings are left out of the config when not given.
            (spec.optionsFor("Neo4j") as? Neo4jVectorOptions)?.quantizationEnabled
                ?.let { "`vector.quantization.enabled`: $it" },
            tuning.hnswM?.let { "`vector.hnsw.m`: $it" },
            tuning.hnswEfConstruction?.let { "`vector.hnsw.ef_construction`: $it" },
        ).filterNotNull().joinToString(", ")
    }
}
