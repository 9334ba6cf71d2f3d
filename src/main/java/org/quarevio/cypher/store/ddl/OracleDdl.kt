package org.quarevio.cypher.store.ddl

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.sql.OracleCypherCompiler
import org.quarevio.cypher.store.OracleSql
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
 * The Oracle DDL for quarevio's substrate (the node and edge tables, the catalogue, the edge and label
 * indexes and the `SQL/PGQ` property graph over them) and for the indexes and constraints of a schema
 * spec, composed from the same [OracleSql] generators the compiler reads the substrate through.
 */
@QuarevioInternalApi
class OracleDdl(name: String) : SqlStoreDdl(name, ENGINE, MAX_OBJECT_NAME) {

    /** The substrate's statements, each trimmed of its source indentation. */
    val ddl: List<String> = listOf(
        """
        CREATE TABLE IF NOT EXISTS $nodes (
            nid    NUMBER GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
            labels JSON NOT NULL,
            props  JSON NOT NULL,
            stamp  VARCHAR2(33)
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS $edges (
            eid   NUMBER GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
            src   NUMBER NOT NULL REFERENCES $nodes (nid) ON DELETE CASCADE,
            dst   NUMBER NOT NULL REFERENCES $nodes (nid) ON DELETE CASCADE,
            type  VARCHAR2(128) NOT NULL,
            props JSON DEFAULT '{}' NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS $catalog (
            kind        VARCHAR2(40) NOT NULL,
            label       VARCHAR2(400) NOT NULL,
            properties  VARCHAR2(2000) NOT NULL,
            name        VARCHAR2(400),
            object_name VARCHAR2(128),
            details     JSON NOT NULL,
            PRIMARY KEY (kind, label, properties)
        )
        """,
        "CREATE INDEX IF NOT EXISTS ${name}_edge_src ON $edges (src, type)",
        "CREATE INDEX IF NOT EXISTS ${name}_edge_dst ON $edges (dst, type)",
        "CREATE MULTIVALUE INDEX IF NOT EXISTS ${name}_node_labels ON $nodes n (n.labels.string())",
        """
        CREATE OR REPLACE PROPERTY GRAPH $name
            VERTEX TABLES ($nodes KEY (nid) LABEL node PROPERTIES (nid, labels, props, stamp, ${OracleSql.transform("")} AS doc))
            EDGE TABLES ($edges KEY (eid)
                SOURCE KEY (src) REFERENCES $nodes (nid)
                DESTINATION KEY (dst) REFERENCES $nodes (nid)
                LABEL edge PROPERTIES (eid, src, dst, type, props))
        """,
    ).map { it.trimIndent() }

    // The compiler's read-shape functions, named once in the compiler, placed once here - so the
    // definitions and every call that ships to the engine are the same strings by construction.
    val nullsEqual: String = OracleCypherCompiler.nullsEqualName(name)
    /**
     * These names come from the store name, so each store gets its own functions.
     */
    val era: String = OracleCypherCompiler.eraName(name)
    val eraDate: String = OracleCypherCompiler.eraDateName(name)

    /** Function name to the `CREATE OR REPLACE` statement that makes it. */
    private val made: Map<String, String> = linkedMapOf(
        nullsEqual to OracleCypherCompiler.nullsEqualFunction(nullsEqual),
        era to OracleCypherCompiler.eraFunction(era),
        eraDate to OracleCypherCompiler.eraDateFunction(eraDate),
    ).mapValues { "CREATE OR REPLACE ${it.value}" }

    /** The statements [ensuring] makes the functions with. */
    val functions: List<String> = made.values.toList()

    /**
     * One PL/SQL block that makes the substrate unless the property graph already exposes `DOC`, then
     * each function not yet valid. Existing objects are skipped, objects busy in another session are
     * waited out, and a function creation refused for lack of privilege is ignored.
     */
    val ensuring: String = """
        DECLARE
            v_made NUMBER;
            e_exists EXCEPTION;
            PRAGMA EXCEPTION_INIT(e_exists, -955);
            e_denied EXCEPTION;
            PRAGMA EXCEPTION_INIT(e_denied, -1031);
            e_busy EXCEPTION;
            PRAGMA EXCEPTION_INIT(e_busy, -54);
            PROCEDURE make(p_ddl VARCHAR2) IS
            BEGIN
                FOR attempt IN 1 .. $BUSY_ATTEMPTS LOOP
                    BEGIN
                        EXECUTE IMMEDIATE p_ddl;
                        RETURN;
                    EXCEPTION
                        WHEN e_exists THEN RETURN;
                        WHEN e_busy THEN
                            IF attempt = $BUSY_ATTEMPTS THEN RAISE; END IF;
                            DBMS_SESSION.SLEEP(0.1);
                    END;
                END LOOP;
            END;
        BEGIN
            SELECT COUNT(*) INTO v_made FROM user_pg_prop_definitions WHERE graph_name = '${name.uppercase()}' AND property_name = 'DOC';
            IF v_made = 0 THEN
        ${ddl.joinToString("\n") { "        make(${OracleSql.literal(it)});" }}
            END IF;
${made.entries.joinToString("\n") { (function, making) ->
            listOf(
                "SELECT COUNT(*) INTO v_made FROM user_objects WHERE object_type = 'FUNCTION' AND object_name = '${function.uppercase()}' AND status = 'VALID';",
                "IF v_made = 0 THEN",
                "    BEGIN EXECUTE IMMEDIATE ${OracleSql.literal(making)}; EXCEPTION WHEN e_denied THEN NULL; END;",
                "END IF;",
            ).joinToString("\n") { "            $it" }
        }}
        END;
    """.trimIndent()

    /** The predicate that the labelled index a recorded `RANGE_INDEX` carries is made. */
    private val labelledThere =
        "EXISTS (SELECT 1 FROM user_indexes l WHERE l.index_name = UPPER(JSON_VALUE(c.details, '\$.labelled')))"

    /** The predicate that the single-property unique index a recorded `UNIQUENESS_CONSTRAINT` backs is made. */
    private val uniqueThere =
        "u.kind = ${literal("UNIQUENESS_CONSTRAINT")} AND " +
            "JSON_VALUE(u.properties, '\$.size()' RETURNING NUMBER) = 1 AND " +
            "EXISTS (SELECT 1 FROM user_indexes q WHERE q.index_name = UPPER(u.object_name))"

    /** One statement as run: the surrounding layout of a heredoc is not part of Oracle's syntax. */
    private fun statement(text: String) = text.trimIndent()

    /**
     * A PL/SQL loop running [ddl], treating an existing object as done and retrying while another
     * session holds the object busy (`ORA-00054`); lines after the first are indented by [indent].
     */
    private fun waitingOutBusy(ddl: String, indent: Int): String = listOf(
        "FOR attempt IN 1 .. $BUSY_ATTEMPTS LOOP",
        "    BEGIN",
        "        EXECUTE IMMEDIATE ${literal(ddl)};",
        "        EXIT;",
        "    EXCEPTION",
        "        WHEN e_exists THEN EXIT;",
        "        WHEN e_busy THEN",
        "            IF attempt = $BUSY_ATTEMPTS THEN RAISE; END IF;",
        "            DBMS_SESSION.SLEEP(0.1);",
        "    END;",
        "END LOOP;",
    ).joinToString("\n" + " ".repeat(indent))

    /**
     * The result is not trimmed; callers pass it through statement(). The indent of 12 matches the
     * column of the interpolation, so every line of the loop shares the heredoc's margin and
     * trimIndent removes it evenly. The block declares exactly the two exceptions the loop
     * handles.
     */
    private fun busyWaiting(ddl: String) = """
        DECLARE
            $EXISTS
            $BUSY
        BEGIN
            ${waitingOutBusy(ddl, 12)}
        END;
    """

    /** The given statements, each preceded by [ensuring]. */
    private fun statements(vararg text: String): List<DdlStatement> =
        (listOf(ensuring) + text).map { DdlStatement.Text(statement(it)) }

    /**
     * Records [spec] in the catalogue unless a row stands for it; with [updated], a standing row has
     * the range details merged into its details instead.
     */
    private fun recorded(
        spec: SchemaItemSpec,
        objectName: String?,
        details: String = "{}",
        updated: Boolean = false,
    ): String {
        // Only with updated does a standing row change. Otherwise the MERGE leaves it as found,
        // details included.
        val matched = if (updated) {
            "\n            WHEN MATCHED THEN UPDATE SET c.details = JSON_MERGEPATCH(c.details, ${literal(rangeDetails(formed(details)))})"
        } else {
            ""
        }
        // The block is returned untrimmed; statement(), through statements(), strips the heredoc
        // indentation. A DUP_VAL_ON_INDEX from a concurrent insert of the same key is treated as
        // success.
        return """
        BEGIN
            MERGE INTO $catalog c
            USING (SELECT ${literal(spec.kind.name)} AS kind, ${literal(spec.label)} AS label, ${literal(json(spec.properties))} AS properties FROM dual) k
            ON (c.kind = k.kind AND c.label = k.label AND c.properties = k.properties)$matched
            WHEN NOT MATCHED THEN INSERT (kind, label, properties, name, object_name, details)
                VALUES (k.kind, k.label, k.properties, ${literal(spec.effectiveName)}, ${objectName?.let(::literal) ?: "NULL"}, ${literal(formed(details))});
        EXCEPTION WHEN DUP_VAL_ON_INDEX THEN
            -- Another process recorded it between the MERGE's read and its insert: it is recorded.
            NULL;
        END;
    """
    }

    /** [details] with each of [RANGE_DETAILS] it lacks added as `null`, so a merge clears it. */
    private fun rangeDetails(details: String): String {
        // A key counts as present when its quoted name appears anywhere in the text. For example,
        // `{"labelled": "x"}` becomes `{"labelled": "x", "unique": null}`. JSON_MERGEPATCH deletes
        // keys whose patch value is null, so merging the result clears a stale key instead of
        // leaving it.
        val absent = RANGE_DETAILS.filter { !details.contains("\"$it\"") }.joinToString(", ") { "\"$it\": null" }
        if (absent.isEmpty()) return details
        // The text is taken to be a single JSON object: its outer braces are stripped so the null
        // keys can be appended inside. `{}` therefore yields `{"labelled": null, "unique": null}`.
        val body = details.trim().removePrefix("{").removeSuffix("}").trim()
        return if (body.isEmpty()) "{$absent}" else "{$body, $absent}"
    }

    override fun aliased(item: CatalogItem, aliases: List<String>): String {
        // An empty alias list patches aliases to null, which JSON_MERGEPATCH removes from details
        // rather than storing an empty array.
        val patch = "{\"aliases\": ${if (aliases.isEmpty()) "null" else aliasesJson(aliases)}}"
        return statement("UPDATE $catalog SET details = JSON_MERGEPATCH(details, ${literal(patch)}) WHERE ${recordOf(item)}")
    }

    /**
     * IF EXISTS makes a repeated drop a no-op.
     */
    fun droppedTrigger(name: String): String = "DROP TRIGGER IF EXISTS $name"

    /**
     * IF EXISTS makes a repeated drop a no-op. PURGE removes the table without keeping it in the
     * recycle bin.
     */
    fun droppedTable(name: String): String = "DROP TABLE IF EXISTS $name PURGE"

    /**
     * Marks the row as of form 1 without touching its other details.
     */
    override fun formRecorded(item: CatalogItem): String =
        statement("UPDATE $catalog SET details = JSON_MERGEPATCH(details, '{\"form\": 1}') WHERE ${recordOf(item)}")

    /** Points a catalogue row at a remade object and marks it as of the current form. */
    override fun remade(item: CatalogItem, objectName: String): String {
        // With no name on the item, the column is set to itself and the recorded name is kept.
        val set = "name = ${item.name?.let(::literal) ?: "name"}, object_name = ${literal(objectName)}"
        return statement("UPDATE $catalog SET $set, details = JSON_MERGEPATCH(details, '{\"form\": 1}') WHERE ${recordOf(item)}")
    }

    /**
     * Drops the object a catalogue row records, unless another row records it too, then deletes the row.
     */
    private fun forgotten(item: CatalogItem): List<DdlStatement> {
        val drop = when (item.kind) {
            // Vector and full-text rows record a side table, whose dropping statements come from
            // OracleSideTable; any other kind records an index.
            SchemaItemKind.VECTOR_INDEX, SchemaItemKind.FULLTEXT_INDEX -> OracleSideTable.dropping("v_object")
            else -> listOf("'DROP INDEX IF EXISTS ' || v_object")
        }
        // A range index row also records its labelled index, which is dropped with the row.
        val labelled = if (item.kind != SchemaItemKind.RANGE_INDEX) "" else """
                IF v_labelled IS NOT NULL THEN
                    EXECUTE IMMEDIATE 'DROP INDEX IF EXISTS ' || v_labelled;
                END IF;"""
        val record = recordOf(item)
        // MAX makes each SELECT INTO return exactly one row even when nothing matches, giving
        // NULLs rather than raising NO_DATA_FOUND. Several rows can record one object, since a
        // shared index may be recorded by many range rows. The object is kept while v_others is
        // nonzero. The labelled index is dropped regardless.
        return listOf(DdlStatement.Text(statement("""
            DECLARE
                v_object VARCHAR2(128);
                v_labelled VARCHAR2(128);
                v_others NUMBER;
            BEGIN
                SELECT MAX(object_name), MAX(JSON_VALUE(details, '${'$'}.labelled')) INTO v_object, v_labelled
                FROM $catalog WHERE $record;
                SELECT COUNT(*) INTO v_others FROM $catalog WHERE object_name = v_object AND NOT ($record);$labelled
                IF v_object IS NOT NULL AND v_others = 0 THEN
                    ${drop.joinToString("\n                    ") { "EXECUTE IMMEDIATE $it;" }}
                END IF;
                DELETE FROM $catalog WHERE $record;
                COMMIT;
            END;
            """)))
    }

    /**
     * Text indexes other than full-text are refused on this engine.
     */
    override fun createIndex(spec: IndexSpec, existing: CatalogItem?): List<DdlStatement> = when (spec) {
        is RangeIndexSpec -> statements(*rangeIndex(spec).toTypedArray())
        is VectorIndexSpec -> vectorIndex(spec)
        is FullTextIndexSpec -> statements(textIndex(spec))
        is TextIndexSpec -> throw unsupportedTextIndex(spec, engine)
    }

    override fun createConstraint(spec: ConstraintSpec): List<DdlStatement> = when (spec) {
        is UniquenessConstraintSpec -> {
            val index = objectName(UNIQUE, listOf(spec.label) + spec.properties)
            val columns = spec.properties.joinToString(", ") { OracleSql.unique("n", spec.label, spec.properties, it) }
            val unique = busyWaiting("CREATE UNIQUE INDEX IF NOT EXISTS $index ON $nodes n ($columns)")
            val range = RangeIndexSpec(spec.label, spec.properties)
            // Several properties get the labelled range index beside the unique one; a single property
            // shares the expression index, whose row is recorded as served by the unique index.
            if (spec.properties.size > 1) {
                // Several properties keep their own labelled range index. The unique index is
                // built before the constraint is recorded, so a failed build leaves no constraint
                // row.
                statements(*rangeIndex(range).toTypedArray(), unique, recorded(spec, index))
            } else {
                // The order here matters. The shared index is made first. The range row records it
                // along with the unique index name, and a standing range row is left as it is.
                // Then the unique index is built and servedBy drops any labelled index. The
                // constraint row comes last, and from then on rangeIndex's uniqueness check finds
                // it and skips the labelled index.
                val (shared, sharing) = sharedIndex(range)
                // Passed through rangeDetails, this becomes `{"unique": "<index>", "labelled":
                // null}`, so the merge removes the labelled key from a standing range row.
                val uniquely = "{\"unique\": \"$index\"}"
                statements(
                    sharing,
                    recorded(range, shared, details = uniquely),
                    unique,
                    servedBy(range, uniquely),
                    recorded(spec, index),
                )
            }
        }
    }

    /** The name of the shared expression index over the properties, and the statement that makes it. */
    private fun sharedIndex(spec: RangeIndexSpec): Pair<String, String> {
        // The name comes from the properties alone, without the label, so every range index over
        // the same properties names the same expression index.
        val shared = objectName(SHARED, spec.properties)
        val columns = spec.properties.joinToString(", ") { "JSON_VALUE(props, ${OracleSql.path(it)})" }
        return shared to busyWaiting("CREATE INDEX IF NOT EXISTS $shared ON $nodes ($columns)")
    }

    private fun rangeIndex(spec: RangeIndexSpec): List<String> {
        val (shared, index) = sharedIndex(spec)
        // Unlike the shared index, this name includes the label, so the index is specific to one
        // label.
        val labelled = objectName(LABELLED, listOf(spec.label) + spec.properties)
        val columns = spec.properties.joinToString(", ") { OracleSql.labelled("n", spec.label, it) }
        // The labelled index is made only while no single-property uniqueness constraint over the same
        // label and properties stands.
        val standing = "SELECT COUNT(*) INTO v_unique FROM $catalog u WHERE u.label = ${literal(spec.label)} " +
            "AND u.properties = ${literal(json(spec.properties))} AND $uniqueThere"
        // Each element runs as its own statement after `ensuring`. The shared index goes first,
        // then the labelled index inside a block that reads the catalogue at run time. The record
        // comes last, with updated set, so a standing row has labelled replaced and unique
        // cleared.
        return listOf(
            index,
            """
            DECLARE
                v_unique NUMBER;
                $EXISTS
                $BUSY
            BEGIN
                $standing;
                IF v_unique = 0 THEN
                    ${waitingOutBusy("CREATE INDEX IF NOT EXISTS $labelled ON $nodes n ($columns)", 20)}
                END IF;
            END;
            """,
            // The details name the labelled index, so dropping the row drops it too.
            recorded(spec, shared, details = "{\"labelled\": \"$labelled\"}", updated = true),
        )
    }

    /**
     * Drops the labelled index a range index row records and merges [details] into that row.
     */
    private fun servedBy(spec: RangeIndexSpec, details: String): String {
        // The match is on kind, label and properties only.
        val record = recordOf(CatalogItem(spec.kind, spec.label, spec.properties))
        // The labelled index is dropped before the row's details lose its name, so a failed drop
        // leaves the name recorded.
        return """
            DECLARE
                v_labelled VARCHAR2(128);
            BEGIN
                SELECT MAX(JSON_VALUE(details, '${'$'}.labelled')) INTO v_labelled FROM $catalog WHERE $record;
                IF v_labelled IS NOT NULL THEN
                    EXECUTE IMMEDIATE 'DROP INDEX IF EXISTS ' || v_labelled;
                END IF;
                UPDATE $catalog SET details = JSON_MERGEPATCH(details, ${literal(rangeDetails(formed(details)))}) WHERE $record;
                COMMIT;
            END;
        """
    }

    override fun dropConstraint(item: CatalogItem): List<DdlStatement> = forgotten(item)

    override fun dropIndex(item: CatalogItem): List<DdlStatement> = forgotten(item)

    override fun recreation(spec: ConstraintSpec): UniqueRecreation = when (spec) {
        is UniquenessConstraintSpec -> {
            val index = objectName(UNIQUE, listOf(spec.label) + spec.properties)
            // The new unique index is built under this name and renamed over the old one, so the
            // old index serves until the swap.
            val scratch = temporaryName(index)
            val columns = spec.properties.joinToString(", ") { OracleSql.unique("n", spec.label, spec.properties, it) }
            // The scratch build has no IF NOT EXISTS, so a leftover scratch index is dropped
            // first. The lists, in order, drop that leftover, build the scratch index while
            // waiting out busy, drop the old index then rename, and rename alone. The last
            // argument repoints the catalogue row and marks it as of form 1.
            UniqueRecreation(
                index,
                scratch,
                listOf(DdlStatement.Text(droppedIndex(scratch))),
                listOf(DdlStatement.Text(statement(busyWaiting("CREATE UNIQUE INDEX $scratch ON $nodes n ($columns)")))),
                // The old index is dropped before the built one takes its name.
                listOf(droppedIndex(index), "ALTER INDEX $scratch RENAME TO $index").map { DdlStatement.Text(it) },
                listOf(DdlStatement.Text("ALTER INDEX $scratch RENAME TO $index")),
                remade(CatalogItem(spec.kind, spec.label, spec.properties, spec.effectiveName), index),
            )
        }
    }

    private fun vectorIndex(spec: VectorIndexSpec): List<DdlStatement> {
        // single() throws unless the spec has exactly one property.
        val indexed = spec.properties.single()
        val table = vectors(spec.label, indexed)
        // For example, 768 dimensions gives `VECTOR(768, FLOAT32)`.
        val vectorType = "VECTOR(${spec.dimensions}, FLOAT32)"
        // Only rows holding an embedding of the declared dimensions are carried into the side table.
        val side = OracleSideTable(
            name = table,
            nodes = nodes,
            column = "embedding",
            columnType = vectorType,
            payload = { row -> OracleSql.embedding(row, indexed) },
            indexed = { row -> "${OracleSql.carriesLabel(row, spec.label)} AND JSON_EXISTS($row.props, ${OracleSql.path(indexed)})" },
            backfillFilter = { row -> OracleSql.holdsEmbedding(row, indexed, spec.dimensions) },
            tolerant = true,
        )
        // The backfill fills the side table before the vector index is built over it. The
        // catalogue row is written only once every earlier statement has succeeded.
        return statements(
            side.create, side.triggerStatement, side.backfill,
            "CREATE VECTOR INDEX IF NOT EXISTS ${side.index} ON ${side.name} (embedding)" +
                " ORGANIZATION NEIGHBOR PARTITIONS DISTANCE ${OracleSql.metric(spec.similarity)}",
            recorded(spec, side.name, vectorDetails(spec)),
        )
    }

    /**
     * The side table, then its search index unless one stands. Where Oracle Text refuses the index
     * (`ORA-29833`), the side table is dropped and the spec is recorded without an object.
     */
    private fun textIndex(spec: FullTextIndexSpec): String {
        val indexed = spec.properties
        // The trigger keeps the side table in step with rows carrying the label.
        val side = OracleSideTable(
            name = texts(spec.label, indexed),
            nodes = nodes,
            column = "doc",
            columnType = "JSON",
            // Each indexed property under its own key of the indexed document.
            payload = { row ->
                indexed.joinToString(", ", "JSON_OBJECT(", " ABSENT ON NULL RETURNING JSON)") {
                    "${literal(it)} VALUE JSON_VALUE($row.props, ${OracleSql.path(it)} RETURNING CLOB)"
                }
            },
            indexed = { row -> OracleSql.carriesLabel(row, spec.label) },
        )
        val details = analyzerDetails(spec.analyzer)
        val tableCreation = literal(side.create)
        // The dictionary view stores unquoted identifiers in uppercase.
        val indexName = side.index.uppercase()
        val tableName = side.name
        // The side table is created before the index check. The dictionary holds unquoted names in
        // uppercase, hence the uppercased name. If Oracle Text refuses the index, RETURN skips the
        // trigger and backfill, and the spec is still recorded with no object. The trigger and
        // backfill run only after the index stands.
        return """
            DECLARE
                v_indexed NUMBER;
                e_no_text EXCEPTION;
                e_exists EXCEPTION;
                PRAGMA EXCEPTION_INIT(e_no_text, -29833);
                PRAGMA EXCEPTION_INIT(e_exists, -955);
            BEGIN
                EXECUTE IMMEDIATE $tableCreation;
                SELECT COUNT(*) INTO v_indexed FROM user_indexes WHERE index_name = '$indexName';
                IF v_indexed = 0 THEN
                    BEGIN
                        EXECUTE IMMEDIATE ${literal("CREATE SEARCH INDEX ${side.index} ON ${side.name} (doc)" +
                            " FOR JSON PARAMETERS ('SYNC (ON COMMIT)')")};
                    EXCEPTION
                        WHEN e_exists THEN
                            NULL; -- made by another process at this moment
                        WHEN e_no_text THEN
                            EXECUTE IMMEDIATE 'DROP TABLE $tableName PURGE';
                            ${recorded(spec, null, details).trimIndent().replace("\n", "\n                            ")}
                            RETURN;
                    END;
                END IF;
                EXECUTE IMMEDIATE ${literal(side.triggerDdl)};
                EXECUTE IMMEDIATE ${literal(side.backfill)};
                ${recorded(spec, side.name, details).trimIndent().replace("\n", "\n                ")}
            END;
        """
    }

    override fun listIndexesQuery(kind: SchemaItemKind): String {
        val kinds = literal(kind.name)
        // The suffixes of the generated objects each kind may leave behind.
        val generated = when (kind) {
            SchemaItemKind.VECTOR_INDEX -> listOf(VECTORS)
            SchemaItemKind.FULLTEXT_INDEX -> listOf(TEXTS)
            // A range index may leave both its shared expression index and its labelled index
            // behind.
            SchemaItemKind.RANGE_INDEX -> listOf(SHARED, LABELLED)
            else -> emptyList()
        }
        return listed(kinds, generated)
    }

    /**
     * A single-property constraint shares the expression index, so objects with the shared suffix
     * are listed beside the unique indexes.
     */
    override fun listConstraintsQuery(): String = listed(literal("UNIQUENESS_CONSTRAINT"), listOf(UNIQUE, SHARED))

    /**
     * The range indexes whose labelled index stands, and the single-property uniqueness constraints
     * whose unique index stands.
     */
    fun labelledIndexesQuery(): String = """
        SELECT JSON_OBJECT('kind' VALUE kind, 'label' VALUE label, 'properties' VALUE JSON(properties) RETURNING JSON)
        FROM $catalog u
        WHERE ($uniqueThere)
           OR (kind = ${literal("RANGE_INDEX")} AND ${labelledThere.replace("c.details", "u.details")})
    """.trimIndent()

    /**
     * Part 0 holds the catalogue rows and part 1 the generated objects. Part 1 puts the object
     * name in the label slot and NULL in properties, so generated objects sort by name after all
     * recorded rows.
     */
    private fun listed(kinds: String, generated: List<String>): String {
        // Recorded rows whose object still stands, or that record no object.
        val from = """
            FROM $catalog c
            WHERE kind IN ($kinds)
              AND (object_name IS NULL
                   OR EXISTS (SELECT 1 FROM user_indexes i WHERE i.index_name = UPPER(c.object_name))
                   OR EXISTS (SELECT 1 FROM user_tables t WHERE t.table_name = UPPER(c.object_name)))
        """.trimIndent()
        // A range index with neither its labelled index nor a single-property unique index is INCOMPLETE.
        val recorded = """
            JSON_OBJECT('kind' VALUE kind, 'label' VALUE label, 'properties' VALUE JSON(properties), 'name' VALUE name, 'details' VALUE details,
                               'status' VALUE CASE WHEN kind = ${literal("RANGE_INDEX")} AND NOT $labelledThere
                                                    AND NOT EXISTS (SELECT 1 FROM $catalog u WHERE u.label = c.label AND u.properties = c.properties AND $uniqueThere)
                                              THEN '$INCOMPLETE' END
                               RETURNING JSON)
        """.trimIndent()
        // With no suffixes to look for, only catalogue rows are listed.
        if (generated.isEmpty()) return "SELECT $recorded\n$from\nORDER BY label, properties"
        // The generated objects standing under the given suffixes follow the recorded rows.
        return """
            SELECT listed FROM (
                SELECT 0 AS part, label, properties, ${recorded.replace("\n", "\n                ")} AS listed
                ${from.replace("\n", "\n                ")}
                UNION ALL
                SELECT 1, o.object_name, NULL,
                       JSON_OBJECT('object' VALUE o.object_name, 'type' VALUE o.object_type, 'table' VALUE NVL(i.table_name, g.table_name),
                                   'uniqueness' VALUE i.uniqueness, 'indexType' VALUE i.index_type,
                                   'columns' VALUE (SELECT JSON_ARRAYAGG(CASE WHEN v.column_name IS NULL THEN ic.column_name ELSE v.data_default_vc END ORDER BY ic.column_position NULL ON NULL RETURNING JSON)
                                                    FROM user_ind_columns ic
                                                    LEFT JOIN user_tab_cols v ON v.table_name = ic.table_name AND v.column_name = ic.column_name AND v.virtual_column = 'YES'
                                                    WHERE ic.index_name = i.index_name),
                                   'tableColumns' VALUE (SELECT JSON_ARRAYAGG(tc.column_name || ' ' || tc.data_type ORDER BY tc.column_id RETURNING JSON)
                                                         FROM user_tab_columns tc WHERE o.object_type = 'TABLE' AND tc.table_name = o.object_name),
                                   'source' VALUE (SELECT JSON_ARRAYAGG(s.text ORDER BY s.line RETURNING JSON)
                                                   FROM user_source s WHERE o.object_type = 'TRIGGER' AND s.type = 'TRIGGER' AND s.name = o.object_name)
                                   RETURNING JSON)
                FROM user_objects o
                LEFT JOIN user_indexes i ON i.index_name = o.object_name AND o.object_type = 'INDEX'
                LEFT JOIN user_triggers g ON g.trigger_name = o.object_name AND o.object_type = 'TRIGGER'
                WHERE ${namedAs("o.object_name", generated, true)}
            )
            ORDER BY part, label, properties
        """.trimIndent()
    }

    companion object {
        /** The engine name. */
        const val ENGINE = "Oracle"

        /** Oracle's identifier length limit. */
        const val MAX_OBJECT_NAME = 128

        /** Attempts at a DDL statement while another session holds its object busy, 0.1 s apart. */
        const val BUSY_ATTEMPTS = 300

        /** `ORA-00955`: the name is already used by an existing object. */
        private const val EXISTS = "e_exists EXCEPTION; PRAGMA EXCEPTION_INIT(e_exists, -955);"

        /** `ORA-00054`: the object is busy in another session. */
        private const val BUSY = "e_busy EXCEPTION; PRAGMA EXCEPTION_INIT(e_busy, -54);"

        /** The detail keys a range index row carries, set to null where absent. */
        private val RANGE_DETAILS = listOf("labelled", "unique")

        /** Suffix of the shared expression indexes. */
        const val SHARED = "ix"

        /** Suffix of the labelled range indexes. */
        const val LABELLED = "lx"

        /** Suffix of the unique indexes. */
        const val UNIQUE = "uq"

        /** Suffix of the vector side tables. */
        const val VECTORS = "v"

        /** Suffix of the full-text side tables. */
        const val TEXTS = "t"

        /** The status of a range index lacking the index that makes it usable. */
        const val INCOMPLETE = "INCOMPLETE"

        /**
         * Whether [name] is usable as an unquoted Oracle identifier stem, or why not.
         */
        fun refusal(name: String): String? = SqlStoreDdl.refusal(name, ENGINE, MAX_OBJECT_NAME)
    }
}
