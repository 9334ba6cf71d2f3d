/*
 * Checks without any server the statements each engine's DDL writes for a vector, range,
 * full-text, text or uniqueness spec. It also checks that StoreSchema reads listing rows in each
 * engine's format back into items matching those specs. reads pools the parsed index and
 * constraint rows and requires every spec to match some item by both identity and shape. Refusals
 * built as StoreError check which messages each engine's schema treats as a violation. FalkorDB's
 * and Oracle's rows also check the build states they report.
 */
package org.quarevio.cypher.store.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.quarevio.cypher.store.ddl.DdlStatement
import org.quarevio.cypher.store.ddl.FalkorDbDdl
import org.quarevio.cypher.store.ddl.MemgraphDdl
import org.quarevio.cypher.store.ddl.Neo4jDdl
import org.quarevio.cypher.store.ddl.OracleDdl
import org.quarevio.cypher.store.ddl.StoreDdl
import org.quarevio.schema.FalkorDbVectorOptions
import org.quarevio.schema.FullTextIndexSpec
import org.quarevio.schema.Neo4jVectorOptions
import org.quarevio.schema.RangeIndexSpec
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.SimilarityFunction
import org.quarevio.schema.TextIndexSpec
import org.quarevio.schema.UniquenessConstraintSpec
import org.quarevio.schema.VectorIndexSpec

/**
 * The engines no server of runs here: their DDL for each kind as text, and their listings, in
 * each engine's documented row format, read back as the items the specs declare.
 */
class EngineSchemaTextTest {

    /**
     * One spec carries options for two engines. Neo4j's expected text uses the quantization flag
     * and hnswM, FalkorDB's uses M and efRuntime, and Memgraph's text uses neither.
     */
    private val vector = VectorIndexSpec(
        "Doc", "embedding", 3, SimilarityFunction.EUCLIDEAN, hnswM = 16,
        engineOptions = listOf(Neo4jVectorOptions(quantizationEnabled = false), FalkorDbVectorOptions(efRuntime = 20)),
    )
    private val range = RangeIndexSpec("Person", listOf("name"))
    private val fullText = FullTextIndexSpec("Doc", listOf("title"), analyzer = "english")
    private val text = TextIndexSpec("Doc", "title")
    private val unique = UniquenessConstraintSpec("Person", "email")

    /**
     * Every statement is cast to Text, so this helper throws for a spec that the DDL writes as a
     * Native command, as FalkorDB does for uniqueness.
     */
    private fun texts(ddl: StoreDdl, spec: SchemaItemSpec) = ddl.create(spec).map { (it as DdlStatement.Text).statement }

    /** Each spec is found among the parsed rows, of its identity and shape. */
    private fun reads(schema: StoreSchema, indexes: List<Any?>, constraints: List<Any?>, specs: List<SchemaItemSpec>) {
        // Index and constraint rows are parsed into one list, so a spec can be found in either
        // listing.
        val items = schema.parseIndexRows(indexes) + schema.parseConstraintRows(constraints)
        for (spec in specs) {
            // A spec passes if any item matches it, so extra parsed items, such as Oracle's object
            // row, are not flagged.
            assertTrue(items.any { schema.matchesIdentity(it, spec) && schema.matchesShape(it, spec) }, "$spec in $items")
        }
    }

    /**
     * A refusal carrying only a message and, optionally, a vendor code, with no SQL state.
     */
    private fun refused(message: String, vendorCode: Int? = null) = StoreError(Cause(vendorCode = vendorCode, message = message))

    @Test
    fun `Neo4j writes each kind and reads SHOW INDEXES and SHOW CONSTRAINTS`() {
        assertEquals(
            listOf(
                "CREATE VECTOR INDEX `Doc_embedding_vector` IF NOT EXISTS\nFOR (n:`Doc`) ON (n.`embedding`)\n" +
                    "OPTIONS { indexConfig: { `vector.dimensions`: 3, `vector.similarity_function`: 'euclidean', " +
                    "`vector.quantization.enabled`: false, `vector.hnsw.m`: 16 }}",
                "CREATE INDEX `Person_name_range` IF NOT EXISTS FOR (n:`Person`) ON (n.`name`)",
                "CREATE FULLTEXT INDEX `Doc_title_fulltext` IF NOT EXISTS FOR (n:`Doc`) ON EACH [n.`title`] " +
                    "OPTIONS {indexConfig: {`fulltext.analyzer`: 'english'}}",
                "CREATE TEXT INDEX `Doc_title_text` IF NOT EXISTS FOR (n:`Doc`) ON (n.`title`)",
                "CREATE CONSTRAINT `Person_email_unique` IF NOT EXISTS FOR (n:`Person`) REQUIRE (n.`email`) IS UNIQUE",
            ),
            listOf(vector, range, fullText, text, unique).flatMap { texts(Neo4jDdl, it) },
        )
        // Builds a row in the shape of SHOW INDEXES: one label, one property, and the settings
        // under options.indexConfig.
        fun index(name: String, type: String, label: String, property: String, config: Map<String, Any> = emptyMap()) = mapOf(
            "name" to name, "type" to type, "entityType" to "NODE", "labelsOrTypes" to listOf(label),
            "properties" to listOf(property), "options" to mapOf("indexConfig" to config),
        )
        // The listing reports the similarity function in upper case, numbers as Long, and an
        // ef_construction the spec never set, yet the vector spec is still expected to match by
        // shape.
        val vectorConfig = mapOf(
            "vector.dimensions" to 3L, "vector.similarity_function" to "EUCLIDEAN",
            "vector.quantization.enabled" to false, "vector.hnsw.m" to 16L, "vector.hnsw.ef_construction" to 100L,
        )
        reads(
            StoreSchema.of(Neo4jDdl),
            listOf(
                index("Doc_embedding_vector", "VECTOR", "Doc", "embedding", vectorConfig),
                index("Person_name_range", "RANGE", "Person", "name"),
                index("Doc_title_fulltext", "FULLTEXT", "Doc", "title", mapOf("fulltext.analyzer" to "english")),
                index("Doc_title_text", "TEXT", "Doc", "title"),
            ),
            listOf(mapOf("name" to "Person_email_unique", "type" to "NODE_PROPERTY_UNIQUENESS", "entityType" to "NODE",
                "labelsOrTypes" to listOf("Person"), "properties" to listOf("email"))),
            listOf(vector, range, fullText, text, unique),
        )
    }

    @Test
    fun `Memgraph writes each kind and reads SHOW INDEX INFO, the vector index info and SHOW CONSTRAINT INFO`() {
        val ddl = MemgraphDdl()
        // Memgraph has no text spec here. Its full-text spec is written as a TEXT INDEX named
        // after the spec, euclidean becomes l2sq, and a capacity the spec does not set is added.
        assertEquals(
            listOf(
                "CREATE VECTOR INDEX Doc_embedding_vector ON :Doc(embedding)\n" +
                    "WITH CONFIG {\"dimension\": 3, \"metric\": \"l2sq\", \"capacity\": 10000}",
                "CREATE INDEX ON :Person(name)",
                "CREATE TEXT INDEX Doc_title_fulltext ON :Doc(title)",
                "CREATE CONSTRAINT ON (n:Person) ASSERT n.email IS UNIQUE",
            ),
            listOf(vector, range, fullText, unique).flatMap { texts(ddl, it) },
        )
        val schema = StoreSchema.of(ddl)
        // Index rows come in three forms: a keyed map for label+property, a positional list whose
        // name sits inside its type string, and the vector index info map.
        reads(
            schema,
            listOf(
                mapOf("index type" to "label+property", "label" to "Person", "property" to listOf("name"), "count" to 0L),
                listOf("label_text (name: Doc_title_fulltext)", "Doc", listOf("title"), 0L),
                mapOf("index_name" to "Doc_embedding_vector", "label" to "Doc", "property" to "embedding", "dimension" to 3L, "metric" to "l2sq"),
            ),
            listOf(mapOf("constraint type" to "unique", "label" to "Person", "properties" to listOf("email"), "data_type" to "")),
            listOf(vector, range, fullText, unique),
        )
        // The violation is recognised from the message alone, with no code given.
        assertTrue(schema.isViolation(refused("Unable to create unique constraint :Person(email), because an existing node violates it.")))
    }

    @Test
    fun `FalkorDB writes each kind and reads db indexes and db constraints with their build state`() {
        assertEquals(
            listOf(
                "CREATE VECTOR INDEX FOR (n:Doc) ON (n.embedding)\nOPTIONS {dimension: 3, similarityFunction: 'euclidean', M: 16, efRuntime: 20}",
                "CREATE INDEX FOR (n:Person) ON (n.name)",
                "CREATE FULLTEXT INDEX FOR (n:Doc) ON (n.title)",
            ),
            listOf(vector, range, fullText).flatMap { texts(FalkorDbDdl, it) },
        )
        // FalkorDB's uniqueness is a Native command, and the {graphName} placeholder stays in its
        // arguments for the caller to replace with the graph's name.
        assertEquals(
            listOf(DdlStatement.Native(listOf("GRAPH.CONSTRAINT", "CREATE", "{graphName}", "UNIQUE", "NODE", "Person", "PROPERTIES", "1", "email"))),
            FalkorDbDdl.create(unique),
        )
        val schema = StoreSchema.of(FalkorDbDdl)
        // One index per label holds every indexed property of it, each with its kinds.
        val indexes = listOf<Map<String, Any>>(
            mapOf("label" to "Person", "properties" to listOf("name", "age"), "types" to mapOf("name" to listOf("RANGE"), "age" to listOf("RANGE")),
                "options" to mapOf("name" to emptyMap<String, Any>(), "age" to emptyMap()), "entitytype" to "NODE", "status" to "OPERATIONAL"),
            mapOf("label" to "Doc", "properties" to listOf("embedding", "title"),
                "types" to mapOf("embedding" to listOf("VECTOR"), "title" to listOf("FULLTEXT")),
                "options" to mapOf("embedding" to mapOf("dimension" to 3L, "similarityFunction" to "euclidean", "M" to 16L, "efConstruction" to 200L, "efRuntime" to 20L), "title" to emptyMap()),
                "entitytype" to "NODE", "status" to "UNDER CONSTRUCTION"),
        )
        val constraints = listOf(mapOf("type" to "UNIQUE", "label" to "Person", "properties" to listOf("email"), "entitytype" to "NODE", "status" to "FAILED"))
        // Person's row also holds age, which no spec declares, and name is still found among its
        // items.
        reads(schema, indexes, constraints, listOf(vector, range, fullText, unique))
        // The UNDER CONSTRUCTION status marks every item parsed from the Doc row as still
        // building.
        assertTrue(schema.parseIndexRows(indexes).filter { it.label == "Doc" }.all { it.buildInProgress })
        // The FAILED status reads as a failed build, although the reads call above still found
        // that constraint by identity and shape.
        assertTrue(schema.parseConstraintRows(constraints).single().buildFailed)
        assertTrue(schema.isViolation(refused("unique constraint violation on node of type Person")))
    }

    @Test
    fun `Oracle writes each kind after the substrate and reads its catalog rows`() {
        val ddl = OracleDdl("g")
        // The expected texts take object names from the DDL's own naming helpers, so they follow
        // whatever names those helpers produce.
        val made = mapOf(
            vector to "CREATE VECTOR INDEX IF NOT EXISTS ${ddl.vectors("Doc", "embedding")}_i ON ${ddl.vectors("Doc", "embedding")} (embedding) " +
                "ORGANIZATION NEIGHBOR PARTITIONS DISTANCE EUCLIDEAN_SQUARED",
            range to "CREATE INDEX IF NOT EXISTS ${ddl.objectName(OracleDdl.LABELLED, listOf("Person", "name"))} ON g_node n",
            fullText to "CREATE SEARCH INDEX ${ddl.texts("Doc", listOf("title"))}_i ON ${ddl.texts("Doc", listOf("title"))} (doc)",
            unique to "CREATE UNIQUE INDEX IF NOT EXISTS ${ddl.objectName(OracleDdl.UNIQUE, listOf("Person", "email"))} ON g_node n",
        )
        for ((spec, statement) in made) {
            val statements = texts(ddl, spec)
            // Each spec's statement list opens with the substrate statement, and the kind's
            // expected text appears inside one of its statements.
            assertEquals(ddl.ensuring, statements.first())
            assertTrue(statements.any { statement in it }, "$statement in $statements")
        }
        val schema = StoreSchema.of(ddl)
        val row = mapOf("kind" to "RANGE_INDEX", "label" to "Person", "properties" to listOf("name"), "name" to "Person_name_range",
            "details" to mapOf("form" to 1L), "status" to OracleDdl.INCOMPLETE)
        // An object-and-type row is mixed into the index rows, and the range spec is still found
        // among the parsed items.
        reads(schema, listOf(row, mapOf("object" to "G_IX_NAME", "type" to "INDEX")), emptyList(), listOf(range))
        // The INCOMPLETE status carries through parsing, so isIncomplete holds for the parsed
        // item.
        assertTrue(schema.isIncomplete(schema.parseIndexRows(listOf(row)).single()))
        // Oracle's refusal is given both the message and vendor code 1.
        assertTrue(schema.isViolation(refused("ORA-00001: unique constraint violated", vendorCode = 1)))
    }
}
