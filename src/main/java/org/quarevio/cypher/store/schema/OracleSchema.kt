/*
 * Adapts the SQL store schema layer to Oracle by deciding which indexes each schema item creates
 * and by reading existing indexes and triggers back from the SQL text of their expressions. Range
 * indexes and uniqueness constraints map to "lx", "uq" and shared "ix" indexes named through
 * ddl.objectName. Vector and full-text indexes map to a side table with a trigger (suffix "_t")
 * and an index (suffix "_i"). unrecordedForm sorts existing objects into current, stale and
 * unrecorded by how their label tests are written, and unrecordedDrops turns the stale ones into
 * drop statements. Error classification by Oracle vendor code and the SQL that samples duplicate
 * groups complete the class.
 */
package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.OracleSql
import org.quarevio.cypher.store.ddl.CatalogItem
import org.quarevio.cypher.store.ddl.DdlStatement
import org.quarevio.cypher.store.ddl.OracleDdl
import org.quarevio.cypher.store.ddl.SqlStoreDdl
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.SchemaItemInfo
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.made

@QuarevioInternalApi
class OracleSchema(override val ddl: OracleDdl) : SqlStoreSchema() {

    override val readsStatus: Boolean
        get() = true

    override val indexesNamedApart: Boolean
        get() = true

    /**
     * Both kinds share the properties-only "ix" object, which has no label. A range index lists it
     * first, while a uniqueness constraint lists its unique "uq" object first. Every other kind
     * yields an empty list.
     */
    override fun madeAs(spec: SchemaItemSpec): List<MadeObject> {
        val shared = MadeObject(ddl.objectName("ix", spec.properties), false, spec.properties, null)
        return when (spec.kind) {
            SchemaItemKind.RANGE_INDEX -> listOf(
                shared,
                MadeObject(ddl.objectName("lx", listOf(spec.label) + spec.properties), false, spec.properties, spec.label),
            )

            SchemaItemKind.UNIQUENESS_CONSTRAINT -> listOf(
                MadeObject(ddl.objectName("uq", listOf(spec.label) + spec.properties), true, spec.properties, spec.label),
                shared,
            )

            else -> emptyList()
        }
    }

    /**
     * The columns list keeps one entry per column, nulls included. The labels list skips null
     * columns, so the two lists can differ in length.
     */
    override fun shapeOf(there: StoreObject): Shape {
        val columns = there.columns.map { column ->
            when {
                column == null -> null
                // A bare identifier column is a table column, not a JSON path. Only "stamp",
                // matched in any case, is read as the internal stamp property.
                PLAIN_STEP.matches(column) -> if (column.equals("stamp", true)) {
                    Read.Property("__quarevio.stamp")
                } else {
                    Read.Other(column)
                }

                else -> VALUE.find(column)?.let { value ->
                    pathKey(SqlText.unquoted(value.groupValues[1]))?.let { property -> Read.Property(property) }
                }
            }
        }

        // Reads the label from a JSON_EXISTS test on LABELS. It is null unless the path has the
        // form $?(@ == "X") or $[*]?(@ == "X").
        val labels = there.columns.filterNotNull().map { column ->
            LABEL_TEST.find(column)?.let { test -> labelOf(SqlText.unquoted(test.groupValues[1])) }
        }
        return Shape(columns, labels)
    }

    override fun unrecordedForm(spec: SchemaItemSpec, record: Map<*, *>?, objects: StoreObjects): ItemForm {
        // A recorded property list overrides the spec's, each entry turned into text with
        // toString.
        val recorded = (record?.get("properties") as? List<*>)?.map { property -> property.toString() }
            ?: spec.properties

        val side = side(spec)
        if (side != null) {
            // A missing trigger, or one whose source can't be read, counts as current, so nothing
            // is reported and nothing is dropped.
            val trigger = objects.of(side + TRIGGER, "TRIGGER") ?: return ItemForm.Current
            val source = trigger.source ?: return ItemForm.Current
            return when {
                // The JSON_EXISTS form is tested first. A source matching both patterns is
                // therefore treated as stale.
                LIBRARIES_SIDE_LABEL.containsMatchIn(source) -> ItemForm.Stale(LIBRARIES_FORM, SqlStoreDdl.CURRENT_FORM)
                MODULES_SIDE_LABEL.containsMatchIn(source) ->
                    ItemForm.Unrecorded(ddl.formRecorded(CatalogItem(spec.kind, spec.label, recorded)))

                else -> ItemForm.Current
            }
        }

        // Every kind other than a uniqueness constraint is looked up under the "lx" prefix.
        val kind = if (spec.kind == SchemaItemKind.UNIQUENESS_CONSTRAINT) "uq" else "lx"
        val there = objects.of(ddl.objectName(kind, listOf(spec.label) + spec.properties), "INDEX")
            ?: return ItemForm.Current
        val paths = there.columns.filterNotNull().mapNotNull { column ->
            LABEL_TEST.find(column)?.let { test -> SqlText.unquoted(test.groupValues[1]) }
        }
        if (paths.isEmpty()) return ItemForm.Current
        // Every label path must share one form. For example, paths "$?(@ == "A")" and "$[*]?(@ ==
        // "A")" mixed in one index fall to Current. "$[*]?(" never starts with "$?(", so the two
        // forms can't both match.
        return when {
            paths.all { path -> path.startsWith(LIBRARIES_LABEL_TEST) } -> ItemForm.Stale(LIBRARIES_FORM, SqlStoreDdl.CURRENT_FORM)
            paths.all { path -> path.startsWith(MODULES_LABEL_TEST) } ->
                ItemForm.Unrecorded(ddl.formRecorded(CatalogItem(spec.kind, spec.label, recorded)))

            else -> ItemForm.Current
        }
    }

    override fun unrecordedDrops(spec: SchemaItemSpec, rows: List<Any?>): List<ObjectDrop> {
        // A row counts as a record only when it has no "object" key and parses to exactly one
        // index info whose identity matches the spec. One such row suppresses all drops.
        val recorded = rows.filterIsInstance<Map<*, *>>().any { row ->
            !row.containsKey("object") && parseIndexRows(listOf(row)).singleOrNull()
                ?.let { info -> matchesIdentity(info, spec) } == true
        }
        if (recorded) return emptyList()
        val catalog = StoreObject.read(rows)
        // Unrecorded and mismatched objects are left in place. Only the stale form is dropped.
        if (unrecordedForm(spec, null, catalog) !is ItemForm.Stale) return emptyList()

        val side = side(spec)
        if (side != null) {
            val table = catalog.of(side, "TABLE") ?: return emptyList()
            // The trigger is dropped before its table.
            return listOf(
                ObjectDrop(
                    "table",
                    table.name,
                    listOf(
                        DdlStatement.Text(ddl.droppedTrigger(side + TRIGGER)),
                        DdlStatement.Text(ddl.droppedTable(table.name)),
                    ),
                ),
            )
        }

        val kind = if (spec.kind == SchemaItemKind.UNIQUENESS_CONSTRAINT) "uq" else "lx"
        val index = catalog.of(ddl.objectName(kind, listOf(spec.label) + spec.properties), "INDEX")
            ?: return emptyList()
        return listOf(ObjectDrop("index", index.name, listOf(DdlStatement.Text(ddl.droppedIndex(index.name)))))
    }

    // The side table behind a vector or full-text index; null for every other kind.
    private fun side(spec: SchemaItemSpec): String? = when (spec.kind) {
        // single() throws unless a vector index has exactly one property.
        SchemaItemKind.VECTOR_INDEX -> ddl.vectors(spec.label, spec.properties.single())
        SchemaItemKind.FULLTEXT_INDEX -> ddl.texts(spec.label, spec.properties)
        else -> null
    }

    override fun otherMismatch(spec: SchemaItemSpec, objects: StoreObjects, structureOnly: Boolean): ItemForm.Mismatch? {
        val side = side(spec) ?: return null
        // The column and type the side table must declare, checked as the exact text "EMBEDDING
        // VECTOR" or "DOC JSON" in tableColumns.
        val (column, columnType) = if (spec.kind == SchemaItemKind.VECTOR_INDEX) {
            "EMBEDDING" to "VECTOR"
        } else {
            "DOC" to "JSON"
        }

        // structureOnly skips the table and trigger checks and looks only at the side index.
        if (structureOnly) return sideIndexMismatch(spec, side, objects)

        objects.of(side, "TABLE")?.let { table ->
            if ("$column $columnType" !in table.tableColumns) {
                return ItemForm.Mismatch(table.name, "a table without the $columnType column $column", false)
            }
        }
        objects.of(side + TRIGGER, "TRIGGER")?.let { trigger ->
            val source = trigger.source.orEmpty()
            // The first failing check wins: the trigger's table, then its label, then its property
            // paths.
            val reason = when {
                trigger.table != null && !trigger.table.equals(ddl.nodes, true) ->
                    "a trigger on ${trigger.table}"

                sideLabel(source)?.let { it != spec.label } == true ->
                    "a trigger over the nodes of ${sideLabel(source)}"

                // Paths are deduplicated but keep their order, and the list is compared to
                // spec.properties in order. So a trigger over [b, a] mismatches a spec of [a, b].
                // A source with no readable paths passes.
                SIDE_PATH.findAll(source).mapNotNull { value -> pathKey(value.groupValues[1]) }.distinct().toList()
                    .let { it.isNotEmpty() && it != spec.properties } ->
                    "a trigger over ${SIDE_PATH.findAll(source).mapNotNull { part ->
                        pathKey(
                            part.groupValues[1],
                        )
                    }.distinct().toList()}"

                else -> null
            }
            // Trigger and table mismatches pass false as the last argument, while side index
            // mismatches pass true.
            if (reason != null) return ItemForm.Mismatch(trigger.name, reason, false)
        }
        return sideIndexMismatch(spec, side, objects)
    }

    private fun sideIndexMismatch(spec: SchemaItemSpec, side: String, objects: StoreObjects): ItemForm.Mismatch? {
        val index = objects.of(side + INDEX, "INDEX") ?: return null
        // A full-text side index must be of type DOMAIN. A null indexType or table skips the
        // matching check.
        val type = if (spec.kind == SchemaItemKind.VECTOR_INDEX) "VECTOR" else "DOMAIN"
        if (index.indexType != null && !index.indexType.equals(type, true)) {
            return ItemForm.Mismatch(index.name, "an index of the type ${index.indexType}", true)
        }
        if (index.table != null && !index.table.equals(side, true)) {
            return ItemForm.Mismatch(index.name, "an index on ${index.table}", true)
        }
        return null
    }

    private fun sideLabel(source: String): String? {
        MODULES_SIDE_LABEL.find(source)?.let { test ->
            val path = SqlText.unquoted(test.groupValues[1]).removePrefix(",").removeSuffix(",\"")
            return SqlText.jsonString(path)
        }
        LIBRARIES_SIDE_LABEL.find(source)?.let { test ->
            return labelOf(SqlText.unquoted(test.groupValues[1]))
        }
        return null
    }

    /**
     * Only a single top-level step is accepted. "$.name" gives "name", "$.a.b" gives null because
     * "a.b" is not a plain step, and a "$." path followed by a quoted step is decoded through
     * jsonString.
     */
    private fun pathKey(path: String): String? = when {
        path.startsWith("$.\"") -> SqlText.jsonString(path.removePrefix("$."))
        path.startsWith("$.") -> path.removePrefix("$.").takeIf { property -> PLAIN_STEP.matches(property) }
        else -> null
    }

    private fun labelOf(path: String): String? = LABEL_PATH.matchEntire(path)
        ?.let { value -> SqlText.jsonString(value.groupValues[1]) }

    override fun isIncomplete(existing: SchemaItemInfo): Boolean = existing.status == "INCOMPLETE"

    /**
     * Only SQL errors count, and a cause with a null vendor code never matches.
     */
    override fun isViolation(error: StoreError): Boolean = error.causes
        .any { cause -> cause.isSqlError && cause.vendorCode?.let { it in VIOLATIONS } == true }

    override fun isAlreadyIndexed(error: StoreError): Boolean = error.causes
        .any { cause -> cause.isSqlError && cause.vendorCode == ALREADY_INDEXED }

    override fun sampleConflictsQuery(spec: ConstraintSpec, limit: Int): String {
        val keys = spec.properties.map { property ->
            "JSON_VALUE(n.props, ${OracleSql.path(property)})"
        }
        return sample(spec, keys, limit)
    }

    override fun sampleRefilledConflictsQuery(spec: ConstraintSpec, limit: Int): String {
        // The refilled query samples against the spec returned by made(), with keys lowered so
        // that values differing only in case fall into one group.
        val made = spec.made()
        val keys = spec.properties.map { property ->
            "LOWER(JSON_VALUE(n.props, ${OracleSql.path(property)}))"
        }
        return sample(made, keys, limit)
    }

    /**
     * One row per group, aggregated in SQL: the nodes ride inside the row as
     * one JSON document.
     */
    private fun sample(spec: ConstraintSpec, keys: List<String>, limit: Int): String {
        // One alias per key: two properties give k0 and k1, pairing "name" with k0 in the
        // properties object.
        val aliases = keys.indices.map { i -> "k$i" }
        val property = spec.properties.zip(aliases).joinToString(", ") { (name, alias) ->
            "${OracleSql.literal(name)} VALUE $alias"
        }
        // When a sampled node id property exists, each node entry also carries it as i.
        val identifier = StoreSchema.sampledNodeId(spec)
        val entry = buildString {
            append("'elementId' VALUE nid")
            identifier?.let { id -> append(", ${OracleSql.literal(id)} VALUE i") }
        }
        val projection = keys.zip(aliases).map { (key, alias) -> "$key AS $alias" }.toMutableList()
        identifier?.let { id -> projection += "JSON_VALUE(n.props, ${OracleSql.path(id)}) AS i" }
        // Nodes missing any key are left out, so they never form a conflict group.
        val conditions = keys.joinToString(" AND ") { key -> "$key IS NOT NULL" }
        val key = keys.joinToString(", ")
        val node = "${OracleSql.hasLabel("n", spec.label)} AND $conditions"
        // The inner query counts each key group (c) and numbers its nodes by nid (r). The outer
        // query keeps groups with more than one node, takes at most limit nodes from each and
        // returns at most limit groups. With limit 2 and five nodes sharing a value, one row
        // reports count 5 and lists the two lowest nids.
        return """
            SELECT JSON_OBJECT('properties' VALUE JSON_OBJECT($property), 'count' VALUE MAX(c),
                               'nodes' VALUE JSON_ARRAYAGG(JSON_OBJECT($entry) ORDER BY nid RETURNING JSON) RETURNING JSON)
            FROM (SELECT n.nid, ${projection.joinToString(", ")}, COUNT(*) OVER (PARTITION BY $key) AS c, ROW_NUMBER() OVER (PARTITION BY $key ORDER BY n.nid) AS r
                  FROM ${ddl.nodes} n
                  WHERE $node)
            WHERE c > 1 AND r <= $limit
            GROUP BY ${aliases.joinToString(", ")}
            FETCH FIRST $limit ROWS ONLY
        """.trimIndent()
    }

    private companion object {
        /**
         * Captures the single-quoted path after JSON_VALUE on PROPS, with '' standing for an
         * escaped quote, and reads it back through SqlText.unquoted.
         */
        val VALUE = Regex("""JSON_VALUE\(\s*"?PROPS"?[^']*'((?:[^']|'')*)'""", RegexOption.IGNORE_CASE)

        /**
         * Accepts both JSON_EXISTS and JSON_EXISTS2 over LABELS.
         */
        val LABEL_TEST = Regex("""JSON_EXISTS2?\(\s*"?LABELS"?[^']*'((?:[^']|'')*)'""", RegexOption.IGNORE_CASE)

        /**
         * The capture keeps the surrounding double quotes, so jsonString receives a complete JSON
         * string literal.
         */
        val LABEL_PATH = Regex("""\$(?:\[\*])?\?\(@ == ("(?:[^"\\]|\\.)*")\)""")

        /**
         * Compared with the vendor code of each SQL cause in isAlreadyIndexed.
         */
        const val ALREADY_INDEXED = 1408

        /**
         * Prefix of a label path in the form that unrecordedForm reports as stale.
         */
        const val LIBRARIES_LABEL_TEST = "$?("

        /**
         * Prefix of a label path in the form that unrecordedForm reports as unrecorded.
         */
        const val MODULES_LABEL_TEST = "$[*]?("

        const val LIBRARIES_FORM = "TS's or Python's Oracle form"

        /**
         * Suffixes appended to the side table name to name its trigger and index.
         */
        const val TRIGGER = "_t"

        const val INDEX = "_i"

        /**
         * `1` ORA-00001 (a unique key or primary key duplicated) and
         * `1452` ORA-01452 (a unique key built over values that reappear): the two
         * ways the constraint's index can be refused.
         */
        val VIOLATIONS = setOf(1, 1452)

        /**
         * Also used by shapeOf to tell a table column from a JSON expression.
         */
        val PLAIN_STEP = Regex("[A-Za-z_][A-Za-z0-9_]*")

        /**
         * Matches a trigger that tests the label by searching the serialized labels array with its
         * brackets replaced. It captures the searched literal.
         */
        val MODULES_SIDE_LABEL = Regex(
            """JSON_SERIALIZE\(:NEW\.labels\), '\]'\), '\['\) \|\| ',"', '((?:[^']|'')*)'\) > 0""",
            RegexOption.IGNORE_CASE,
        )

        val LIBRARIES_SIDE_LABEL = Regex("""JSON_EXISTS\(:NEW\.labels, '((?:[^']|'')*)'\)""", RegexOption.IGNORE_CASE)

        /**
         * Captures each property path that a side trigger reads from :NEW.props.
         */
        val SIDE_PATH = Regex("""JSON_(?:QUERY|VALUE)\(:NEW\.props, '((?:[^']|'')*)'""", RegexOption.IGNORE_CASE)
    }
}
