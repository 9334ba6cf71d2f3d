/*
 * Generates the Postgres SQL for the graph store: the table and index DDL, one idempotent DO block
 * that applies it, and per-spec statements that create, drop, list and rebuild declared indexes
 * and constraints. Each successful create goes through statements, which puts the ensuring block
 * first, and ends with an insert into the catalog table that records the spec with its object
 * name. Drops go through forgotten, which removes a Postgres index only when no other catalog
 * record names it. Listing queries read the catalog, kept to records whose object still exists,
 * and for kinds with object prefixes add matching rows from pg_catalog.
 */
package org.quarevio.cypher.store.ddl

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.PostgresSql
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.FullTextIndexSpec
import org.quarevio.schema.IndexSpec
import org.quarevio.schema.RangeIndexSpec
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.TextIndexSpec
import org.quarevio.schema.UniquenessConstraintSpec
import org.quarevio.schema.VectorIndexSpec

/**
 * The Postgres shape of the store DDL: node rows with identity ids, edge rows cascading off their nodes, labels
 * written as JSONB under a `jsonb_path_ops` GIN index, and the catalog of declared indexes and constraints.
 * The read side lives in [PostgresSql].
 */
@QuarevioInternalApi
class PostgresDdl(name: String) : SqlStoreDdl(name, ENGINE, MAX_OBJECT_NAME) {

    /**
     * Declared before ddl on purpose: Kotlin runs property initializers in order, and ddl reads
     * writes.ddl, which would still be null if this came later.
     */
    val writes = PostgresWriteFunctions(this)

    // GIN, not btree: the predicate tests membership ("does this node carry the label"), which a GIN answers well.
    //
    // The tables and their indexes, then the row-writing functions after the tables they write, and last the
    // version mark that ensuring checks for.
    val ddl: List<String> =
        listOf(
            """
        CREATE TABLE IF NOT EXISTS $nodes (
            nid    bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
            labels jsonb NOT NULL,
            props  jsonb NOT NULL,
            stamp  varchar(33)
        )
        """,
            """
        CREATE TABLE IF NOT EXISTS $edges (
            eid   bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
            src   bigint NOT NULL REFERENCES $nodes (nid) ON DELETE CASCADE,
            dst   bigint NOT NULL REFERENCES $nodes (nid) ON DELETE CASCADE,
            type  varchar(128) NOT NULL,
            props jsonb NOT NULL DEFAULT '{}'
        )
        """,
            // This store's own record of the declared indexes and constraints, and of the objects they became.
            """
        CREATE TABLE IF NOT EXISTS $catalog (
            kind        varchar(40) NOT NULL,
            label       varchar(400) NOT NULL,
            properties  varchar(2000) NOT NULL,
            name        varchar(400),
            object_name varchar($MAX_OBJECT_NAME),
            details     jsonb NOT NULL,
            PRIMARY KEY (kind, label, properties)
        )
        """,
            "CREATE INDEX IF NOT EXISTS ${name}_edge_src ON $edges (src, type)",
            "CREATE INDEX IF NOT EXISTS ${name}_edge_dst ON $edges (dst, type)",
            "CREATE INDEX IF NOT EXISTS ${name}_node_labels ON $nodes USING GIN (labels jsonb_path_ops)",
        ).map { it.trimIndent() } +
            writes.ddl +
            "COMMENT ON TABLE $nodes IS '$VERSION'"

    // Makes everything once: the version mark is checked before taking the lock, so the common case is a read.
    val ensuring =
        """
        DO ${'$'}ensure${'$'}
        BEGIN
            IF obj_description(to_regclass('$nodes'), 'pg_class') IS DISTINCT FROM '$VERSION' THEN
                PERFORM pg_advisory_xact_lock(hashtext('quarevio:$name'));
                -- Looked for again under the lock: another session may have made it while this one waited.
                IF obj_description(to_regclass('$nodes'), 'pg_class') IS DISTINCT FROM '$VERSION' THEN
                    -- pgvector, for vector search, where the server has it and the user may make it: without it,
                    -- everything but a vector search works.
                    BEGIN
                        CREATE EXTENSION IF NOT EXISTS vector;
                    EXCEPTION WHEN OTHERS THEN
                        NULL;
                    END;
        ${ddl.joinToString("\n") { "            ${it.replace("\n", "\n            ")};" }}
                END IF;
            END IF;
        END
        ${'$'}ensure${'$'}
    """.trimIndent()

    /**
     * Strips the common leading margin of a raw string. Text that is already trimmed, such as
     * ensuring, comes back unchanged.
     */
    private fun statement(text: String): String = text.trimIndent()

    /**
     * Every batch starts with ensuring, so the tables, the catalog and the version mark exist
     * before an index is built on them. For example, statements(a, b) yields three statements:
     * ensuring, a, b.
     */
    private fun statements(vararg text: String): List<DdlStatement> =
        (listOf(ensuring) + text).map { DdlStatement.Text(statement(it)) }

    /**
     * Properties are stored as JSON text, so the key (kind, label, properties) names one spec. ON
     * CONFLICT DO NOTHING means a repeated create keeps the first record with its object name and
     * details. A null objectName is written as SQL NULL, which listed always counts as standing.
     */
    private fun recorded(spec: SchemaItemSpec, objectName: String?, details: String = "{}"): String =
        """
        INSERT INTO $catalog (kind, label, properties, name, object_name, details)
        VALUES (${literal(spec.kind.name)}, ${literal(spec.label)}, ${literal(json(spec.properties))}, ${literal(spec.effectiveName)}, ${objectName?.let { literal(it) } ?: "NULL"}, ${literal(formed(details))})
        ON CONFLICT (kind, label, properties) DO NOTHING
    """

    // Drops the object only when no other record still names it, then the record itself.
    private fun forgotten(item: CatalogItem): List<DdlStatement> {
        // A predicate selecting this item's catalog row, used in both the lookups and the delete
        // below.
        val record = recordOf(item)
        // max(object_name) collapses the matched rows to one value. If the record has none,
        // v_object is NULL and no drop is tried, but the row is still deleted. For example, if two
        // records name the same index, v_others is 1 for either of them and the index stays.
        return listOf(
            DdlStatement.Text(
                statement(
                    """
                    DO ${'$'}forget${'$'}
                    DECLARE
                        v_object text;
                        v_others int;
                    BEGIN
                        SELECT max(object_name) INTO v_object FROM $catalog WHERE $record;
                        SELECT count(*) INTO v_others FROM $catalog WHERE object_name = v_object AND NOT ($record);
                        IF v_object IS NOT NULL AND v_others = 0 THEN
                            -- Written bare, as it was made: Postgres folds the name to lower case either way.
                            EXECUTE 'DROP INDEX IF EXISTS ' || v_object;
                        END IF;
                        DELETE FROM $catalog WHERE $record;
                    END
                    ${"$"}forget${"$"}
                    """,
                ),
            ),
        )
    }

    /**
     * With no aliases the key is removed from details rather than kept as an empty array.
     * Otherwise only the aliases key is set, and the other keys are left as they are.
     */
    override fun aliased(item: CatalogItem, aliases: List<String>): String =
        statement(
            "UPDATE $catalog SET details = ${
                if (aliases.isEmpty()) {
                    "details - 'aliases'"
                } else {
                    "jsonb_set(details, '{aliases}', ${literal(aliasesJson(aliases))}::jsonb)"
                }
            } WHERE ${recordOf(item)}",
        )

    // jsonb_set, not a replaced details: the rest of the details, the aliases among them, stay intact.
    override fun formRecorded(item: CatalogItem): String =
        statement(
            "UPDATE $catalog SET details = jsonb_set(details, '{form}', '1') WHERE ${recordOf(item)}",
        )

    /** The node columns for the given properties, limited to the nodes carrying the label. */
    private fun over(
        label: String,
        properties: List<String>,
    ): String = "$nodes (${properties.joinToString(", ") { "(${PostgresSql.property("", it)})" }}) WHERE ${PostgresSql.hasLabel("", label)}"

    /**
     * Every created index is partial, limited to the nodes with the label, and made with IF NOT
     * EXISTS so a rerun is harmless. TextIndexSpec has no Postgres form and throws.
     */
    override fun createIndex(
        spec: IndexSpec,
        existing: CatalogItem?,
    ): List<DdlStatement> =
        when (spec) {
            is RangeIndexSpec -> {
                val name = objectName(RANGE, listOf(spec.label) + spec.properties)
                // One index column per property, each the expression PostgresSql.property gives
                // for it.
                statements("CREATE INDEX IF NOT EXISTS $name ON ${over(spec.label, spec.properties)}", recorded(spec, name))
            }
            is VectorIndexSpec -> {
                // single() throws unless the spec has exactly one property.
                val property = spec.properties.single()
                val name = objectName(VECTOR, listOf(spec.label, property))
                // The extension is created here too because ensuring swallows a failure to create
                // it. Here a failure surfaces instead of leaving an index that cannot be built.
                // The WHERE clause keeps only labelled rows that pass holdsEmbedding for the
                // property and the dimension count.
                statements(
                    "CREATE EXTENSION IF NOT EXISTS vector",
                    "CREATE INDEX IF NOT EXISTS $name ON $nodes USING hnsw " +
                        "((${PostgresSql.embedding("", property, spec.dimensions)}) ${PostgresSql.operators(spec.similarity)}) " +
                        "WHERE ${PostgresSql.hasLabel("", spec.label)} AND ${PostgresSql.holdsEmbedding("", property, spec.dimensions)}",
                    recorded(spec, name, vectorDetails(spec)),
                )
            }
            is FullTextIndexSpec -> {
                val name = objectName(FULLTEXT, listOf(spec.label) + spec.properties)
                // The pg_trgm extension supplies gin_trgm_ops. A single GIN index covers the
                // searchedText expression over all the properties, and the analyzer goes into the
                // record's details.
                statements(
                    "CREATE EXTENSION IF NOT EXISTS pg_trgm",
                    "CREATE INDEX IF NOT EXISTS $name ON $nodes USING gin (" +
                        "(${PostgresSql.searchedText("", spec.properties)}) gin_trgm_ops) WHERE ${PostgresSql.hasLabel("", spec.label)}",
                    recorded(spec, name, analyzerDetails(spec.analyzer)),
                )
            }
            is TextIndexSpec -> throw unsupportedTextIndex(spec, engine)
        }

    /**
     * Shares forgotten with dropConstraint, because both kinds are backed by a plain index.
     */
    override fun dropIndex(item: CatalogItem): List<DdlStatement> = forgotten(item)

    /**
     * Uniqueness is enforced by a unique partial index, so values need to be distinct only among
     * nodes with the label.
     */
    override fun createConstraint(spec: ConstraintSpec): List<DdlStatement> =
        when (spec) {
            is UniquenessConstraintSpec -> {
                val name = objectName(UNIQUE, listOf(spec.label) + spec.properties)
                statements("CREATE UNIQUE INDEX IF NOT EXISTS $name ON ${over(spec.label, spec.properties)}", recorded(spec, name))
            }
        }

    /**
     * The unique index behind the constraint is dropped by the same shared-object check as any
     * index.
     */
    override fun dropConstraint(item: CatalogItem): List<DdlStatement> = forgotten(item)

    /**
     * Builds the pieces for replacing a unique index without a gap: clear a leftover temporary
     * index, build the successor under the temporary name, then swap it in.
     */
    override fun recreation(spec: ConstraintSpec): UniqueRecreation =
        when (spec) {
            is UniquenessConstraintSpec -> {
                // Derived the same way as in createConstraint, so the swap replaces the index that
                // createConstraint made.
                val name = objectName(UNIQUE, listOf(spec.label) + spec.properties)
                // One name cannot hold two indexes, so the successor waits under another and takes the old name once it is gone.
                val temporary = temporaryName(name)
                // The build has no IF NOT EXISTS, so a clash with an existing temporary index
                // fails instead of being skipped. Inside one DO block, the drop and the rename run
                // together, so the old index is never gone without its successor taking the name.
                UniqueRecreation(
                    name,
                    temporary,
                    // A run that died between the build and the rename may have left this one behind.
                    listOf(DdlStatement.Text(droppedIndex(temporary))),
                    listOf(
                        DdlStatement.Text(
                            statement("CREATE UNIQUE INDEX $temporary ON ${over(spec.label, spec.properties)}"),
                        ),
                    ),
                    listOf(
                        DdlStatement.Text(
                            statement(
                                """
                                DO ${'$'}swap${'$'}
                                BEGIN
                                    DROP INDEX IF EXISTS $name;
                                    ALTER INDEX $temporary RENAME TO $name;
                                END
                                ${"$"}swap${"$"}
                                """,
                            ),
                        ),
                    ),
                    // The rename alone, without dropping the old index first.
                    listOf(DdlStatement.Text("ALTER INDEX $temporary RENAME TO $name")),
                    CatalogItem(spec.kind, spec.label, spec.properties, spec.effectiveName)
                        .let { remade(it, name) },
                )
            }
        }

    /**
     * A null item.name writes name = name, which keeps the stored name. The object name is
     * replaced, and the form marker is set to 1 while the other details stay.
     */
    override fun remade(
        item: CatalogItem,
        objectName: String,
    ): String =
        statement(
            "UPDATE $catalog SET name = ${item.name?.let { literal(it) } ?: "name"}, object_name = ${literal(objectName)}, " +
                "details = jsonb_set(details, '{form}', '1') WHERE ${recordOf(item)}",
        )

    /**
     * The catalog records whose object still stands and, where there are object prefixes to look for, the objects
     * matching them read off pg_catalog, both in one query.
     */
    private fun listed(
        kinds: String,
        objects: List<String>,
    ): String =
        if (objects.isEmpty()) {
            """
        SELECT jsonb_build_object('kind', kind, 'label', label, 'properties', properties::jsonb, 'name', name, 'details', details)
        FROM $catalog c
        WHERE kind IN ($kinds)
          AND (object_name IS NULL OR to_regclass(object_name) IS NOT NULL)
        ORDER BY label, properties
        """.trimIndent()
        } else {
            """
        SELECT listed FROM (
            SELECT 0 AS part, label, properties, jsonb_build_object('kind', kind, 'label', label, 'properties', properties::jsonb, 'name', name, 'details', details) AS listed
            FROM $catalog c
            WHERE kind IN ($kinds)
              AND (object_name IS NULL OR to_regclass(object_name) IS NOT NULL)
            UNION ALL
            SELECT 1, o.relname::varchar, NULL,
                   jsonb_build_object('object', o.relname, 'type', o.relkind, 'table', t.relname, 'unique', i.indisunique, 'method', a.amname,
                                      'columns', (SELECT jsonb_agg(pg_get_indexdef(i.indexrelid, k, true) ORDER BY k) FROM generate_series(1, i.indnatts) k),
                                      'where', pg_get_expr(i.indpred, i.indrelid, true),
                                      'opclasses', (SELECT jsonb_agg(oc.opcname ORDER BY k.n) FROM unnest(i.indclass::oid[]) WITH ORDINALITY AS k(oid, n) JOIN pg_opclass oc ON oc.oid = k.oid))
            FROM pg_class o
            LEFT JOIN pg_index i ON i.indexrelid = o.oid
            LEFT JOIN pg_class t ON t.oid = i.indrelid
            LEFT JOIN pg_am a ON a.oid = o.relam
            WHERE (${namedAs("o.relname", objects, false)}) AND pg_table_is_visible(o.oid)
        ) l
        ORDER BY part, label, properties
        """.trimIndent()
        }

    /**
     * Kinds with no object prefix, such as uniqueness and text, get the catalog-only query.
     * Otherwise catalog rows (part 0) come before the pg_class objects matching the prefixes (part
     * 1).
     */
    override fun listIndexesQuery(kind: SchemaItemKind): String = listed(literal(kind.name), objectKinds(kind))

    /**
     * Constraints are listed under their own kind name and found in pg_catalog by the unique
     * prefix.
     */
    override fun listConstraintsQuery(): String = listed(literal("UNIQUENESS_CONSTRAINT"), listOf(UNIQUE))

    /**
     * Uniqueness maps to no prefix here because constraints are listed through
     * listConstraintsQuery instead.
     */
    private fun objectKinds(kind: SchemaItemKind): List<String> =
        when (kind) {
            SchemaItemKind.RANGE_INDEX -> listOf(RANGE)
            SchemaItemKind.VECTOR_INDEX -> listOf(VECTOR)
            SchemaItemKind.FULLTEXT_INDEX -> listOf(FULLTEXT)
            SchemaItemKind.UNIQUENESS_CONSTRAINT, SchemaItemKind.TEXT_INDEX -> emptyList()
        }

    companion object {
        const val ENGINE = "Postgres"

        // A Postgres identifier is held to 63 bytes and silently cut to them.
        const val MAX_OBJECT_NAME = 63
        /**
         * Name prefixes for the created objects, which listed also uses to find them in pg_class.
         */
        const val RANGE = "ix"
        const val UNIQUE = "uq"
        const val VECTOR = "v"
        const val FULLTEXT = "t" // a trigram index
        /**
         * Stored as the nodes table comment. Any other value differs from the mark on an existing
         * store, so ensuring reruns the whole ddl list there.
         */
        const val VERSION = "quarevio:7"

        /**
         * Passes this engine's name and identifier limit to the shared check.
         */
        fun refusal(name: String): String? = SqlStoreDdl.refusal(name, ENGINE, MAX_OBJECT_NAME)
    }
}
