/*
 * Builds the SQLite statements and catalog queries for a property-graph store whose nodes, edges
 * and schema catalog live in three tables. Every create path puts the store's own table and index
 * DDL first, then the engine object if there is one, then an INSERT into the catalog, so a schema
 * item and its catalog row are written together. Range indexes and uniqueness constraints become
 * partial indexes over node property expressions, limited to one label. Vector and full-text
 * indexes exist only as catalog rows. Drops recompute the index name from label and properties and
 * delete the catalog row.
 */
package org.quarevio.cypher.store.ddl

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.SqliteSql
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
 * SQLite DDL for the property-graph store: node, edge and catalog tables,
 * with range indexes and uniqueness constraints as (unique) indexes over the
 * json property expressions of a label's nodes.
 */
@QuarevioInternalApi
class SqliteDdl(name: String) : SqlStoreDdl(
    name,
    ENGINE,
    MAX_OBJECT_NAME,
) {

    /**
     * Order matters: nodes comes before edges because edges references it. The edge cascade fires
     * only on connections where SQLite foreign keys are enabled. The catalog primary key (kind,
     * label, properties) is the conflict target that recorded relies on.
     */
    val ddl: List<String> = listOf(
        """
        CREATE TABLE IF NOT EXISTS $nodes (
            nid    INTEGER PRIMARY KEY AUTOINCREMENT,
            labels TEXT NOT NULL,
            props  TEXT NOT NULL,
            stamp  TEXT
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS $edges (
            eid   INTEGER PRIMARY KEY AUTOINCREMENT,
            src   INTEGER NOT NULL REFERENCES $nodes (nid) ON DELETE CASCADE,
            dst   INTEGER NOT NULL REFERENCES $nodes (nid) ON DELETE CASCADE,
            type  TEXT NOT NULL,
            props TEXT NOT NULL DEFAULT '{}'
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS $catalog (
            kind        TEXT NOT NULL,
            label       TEXT NOT NULL,
            properties  TEXT NOT NULL,
            name        TEXT,
            object_name TEXT,
            details     TEXT NOT NULL,
            PRIMARY KEY (kind, label, properties)
        )
        """,
        "CREATE INDEX IF NOT EXISTS ${name}_edge_src ON $edges (src, type)",
        "CREATE INDEX IF NOT EXISTS ${name}_edge_dst ON $edges (dst, type)",
    ).map { it.trimIndent() }

    /** Counts how many of the objects in [ddl] exist already; [REUSES_IDS] when
     *  the node or edge table exists without AUTOINCREMENT keys. */
    val made: String = run {
        // Takes the object name after IF NOT EXISTS from each statement; every entry in ddl has
        // that phrase, so the !! holds. Names are lowercased because the query compares
        // lower(name).
        val names = ddl.map { Regex("IF NOT EXISTS (\\w+)").find(it)!!.groupValues[1].lowercase() }
            .joinToString(", ") { "'$it'" }
        // With all five objects present and AUTOINCREMENT keys, the query returns 5. A node table
        // created without AUTOINCREMENT yields REUSES_IDS even when the other objects are missing.
        val keyed = listOf(nodes, edges).joinToString(", ") { "'${it.lowercase()}'" }
        "SELECT CASE WHEN EXISTS (SELECT 1 FROM sqlite_master WHERE type = 'table' AND lower(name) IN ($keyed) " +
            "AND sql NOT LIKE '%KEY AUTOINCREMENT%') THEN $REUSES_IDS ELSE COUNT(*) END FROM sqlite_master WHERE lower(name) IN ($names)"
    }

    private fun statement(sql: String): String = sql.trimIndent()

    /**
     * An extension on String compiles to a method that takes a String, the same shape as the
     * inherited literal(String) it calls, so it gets its own JVM name to keep the two apart.
     */
    @JvmName("literalOf")
    private fun String.literal(): String = literal(this)

    /**
     * Each caller's statements come after the full store ddl, so a schema change on a fresh
     * database creates the tables first. The IF NOT EXISTS clauses make the repeat harmless.
     */
    private fun statements(vararg text: String): List<DdlStatement> =
        (ddl + text).map { DdlStatement.Text(statement(it)) }

    /**
     * ON CONFLICT DO NOTHING leaves any existing row for the same kind, label and properties
     * untouched. A repeated create therefore neither fails nor overwrites the stored name or
     * details. Properties are stored as JSON text, which the primary key and the listing order
     * both compare.
     */
    private fun recorded(spec: SchemaItemSpec, objectName: String?, details: String = "{}"): String = """
        INSERT INTO $catalog (kind, label, properties, name, object_name, details)
        VALUES (${spec.kind.name.literal()}, ${spec.label.literal()}, ${json(spec.properties).literal()}, ${spec.effectiveName.literal()}, ${objectName?.literal() ?: "NULL"}, ${formed(details).literal()})
        ON CONFLICT (kind, label, properties) DO NOTHING
    """

    /**
     * Vector and full-text rows carry a NULL object_name, which listed always treats as present.
     */
    override fun createIndex(spec: IndexSpec, existing: CatalogItem?): List<DdlStatement> = when (spec) {
        is RangeIndexSpec -> {
            // The name comes from the prefix, label and properties, so forgotten can recompute it
            // at drop time without reading the catalog.
            val objectName = objectName(RANGE, listOf(spec.label) + spec.properties)
            statements(
                "CREATE INDEX IF NOT EXISTS $objectName ON ${over(spec.label, spec.properties)}",
                recorded(spec, objectName),
            )
        }
        is VectorIndexSpec -> statements(recorded(spec, null, vectorDetails(spec)))
        is FullTextIndexSpec -> statements(recorded(spec, null, analyzerDetails(spec.analyzer)))
        // SQLite has no text index.
        is TextIndexSpec -> throw unsupportedTextIndex(spec, engine)
    }

    override fun dropIndex(item: CatalogItem): List<DdlStatement> = forgotten(item)

    override fun createConstraint(spec: ConstraintSpec): List<DdlStatement> = when (spec) {
        is UniquenessConstraintSpec -> {
            val objectName = objectName(UNIQUE, listOf(spec.label) + spec.properties)
            statements(
                "CREATE UNIQUE INDEX IF NOT EXISTS $objectName ON ${over(spec.label, spec.properties)}",
                recorded(spec, objectName),
            )
        }
    }

    override fun dropConstraint(item: CatalogItem): List<DdlStatement> = forgotten(item)

    /**
     * The first group clears a leftover temporary index, and the second builds a temporary copy
     * with the same definition. The third drops and recreates the named index, then drops the
     * copy, so one of the two indexes holds the rule at each step. The fourth group is the same
     * without dropping the named index. The last value points the catalog row at the new object
     * name.
     */
    override fun recreation(spec: ConstraintSpec): UniqueRecreation = when (spec) {
        is UniquenessConstraintSpec -> {
            val objectName = objectName(UNIQUE, listOf(spec.label) + spec.properties)
            val temporary = temporaryName(objectName)
            val over = over(spec.label, spec.properties)

            UniqueRecreation(
                objectName,
                temporary,
                listOf(DdlStatement.Text(droppedIndex(temporary))),
                listOf(DdlStatement.Text("CREATE UNIQUE INDEX $temporary ON $over")),
                listOf(
                    droppedIndex(objectName),
                    "CREATE UNIQUE INDEX $objectName ON $over",
                    droppedIndex(temporary),
                ).map(DdlStatement::Text),
                listOf(
                    "CREATE UNIQUE INDEX $objectName ON $over",
                    droppedIndex(temporary),
                ).map(DdlStatement::Text),
                remade(CatalogItem(spec.kind, spec.label, spec.properties, spec.effectiveName), objectName),
            )
        }
    }

    /**
     * When the item has no name, the column is set to itself, so the stored name is kept.
     * details.form is set to 1 in the same statement.
     */
    override fun remade(item: CatalogItem, objectName: String): String = statement(
        "UPDATE $catalog SET name = ${item.name?.literal() ?: "name"}, object_name = ${objectName.literal()}, " +
            "details = json_set(details, '$.form', 1) WHERE ${recordOf(item)}"
    )

    /**
     * Only uniqueness constraints and range indexes own an engine index; for other kinds only the
     * catalog row is deleted. The index name is recomputed, not read from object_name.
     */
    private fun forgotten(item: CatalogItem): List<DdlStatement> {
        val drop = listOf(item.label) + item.properties
        val statements = buildList {
            if (item.kind == SchemaItemKind.UNIQUENESS_CONSTRAINT) add(statement("DROP INDEX IF EXISTS ${objectName(UNIQUE, drop)}"))
            if (item.kind == SchemaItemKind.RANGE_INDEX) add(statement("DROP INDEX IF EXISTS ${objectName(RANGE, drop)}"))
            add(statement("DELETE FROM $catalog WHERE ${recordOf(item)}"))
        }
        return statements.map(DdlStatement::Text)
    }

    override fun aliased(item: CatalogItem, aliases: List<String>): String {
        // An empty alias list removes the key rather than storing an empty array. Wrapping the
        // literal in json() stores a JSON array, not a quoted string.
        val details = if (aliases.isEmpty()) "json_remove(details, '$.aliases')"
        else "json_set(details, '$.aliases', json(${aliasesJson(aliases).literal()}))"
        return statement("UPDATE $catalog SET details = $details WHERE ${recordOf(item)}")
    }

    override fun formRecorded(item: CatalogItem): String =
        statement("UPDATE $catalog SET details = json_set(details, '$.form', 1) WHERE ${recordOf(item)}")

    /**
     * Gives the table and column part of a CREATE INDEX: one expression per property, in the given
     * order. The WHERE clause limits the index to nodes carrying the label.
     */
    private fun over(label: String, properties: List<String>): String =
        "$nodes (${properties.joinToString(", ") { SqliteSql.property("", it) }}) " +
            "WHERE ${SqliteSql.hasLabel("", label)}"

    /**
     * Only range indexes also list raw engine indexes with the RANGE prefix; other kinds come from
     * the catalog alone.
     */
    override fun listIndexesQuery(kind: SchemaItemKind): String =
        listed(kind.name.literal(), if (kind == SchemaItemKind.RANGE_INDEX) listOf(RANGE) else emptyList())

    override fun listConstraintsQuery(): String =
        listed("UNIQUENESS_CONSTRAINT".literal(), listOf(UNIQUE))

    private fun listed(kinds: String, objects: List<String>): String =
        if (objects.isEmpty()) """
            $JSON_ROWS
            SELECT json_object('kind', kind, 'label', label, 'properties', json(properties), 'name', name, 'details', json(details))
            FROM $catalog c
            WHERE kind IN ($kinds)
              AND (object_name IS NULL OR EXISTS (SELECT 1 FROM sqlite_master WHERE type = 'index' AND name = c.object_name))
            ORDER BY label, properties
        """.trimIndent() else """
            $JSON_ROWS
            SELECT listed FROM (
                SELECT 0 AS part, label, properties, json_object('kind', kind, 'label', label, 'properties', json(properties), 'name', name, 'details', json(details)) AS listed
                FROM $catalog c
                WHERE kind IN ($kinds)
                  AND (object_name IS NULL OR EXISTS (SELECT 1 FROM sqlite_master WHERE type = 'index' AND name = c.object_name))
                UNION ALL
                SELECT 1, m.name, NULL,
                       json_object('object', m.name, 'type', m.type, 'table', m.tbl_name, 'sql', m.sql,
                                   'unique', (SELECT l."unique" FROM pragma_index_list(m.tbl_name) l WHERE l.name = m.name))
                FROM sqlite_master m
                WHERE ${namedAs("m.name", objects, false)}
            )
            ORDER BY part, label, properties
        """.trimIndent()

    companion object {
        const val ENGINE = "SQLite"

        const val MAX_OBJECT_NAME = 63

        /** What [made] answers when the node or edge table lacks AUTOINCREMENT keys. */
        const val REUSES_IDS = -1
        const val FILE = "SELECT file FROM pragma_database_list WHERE name = 'main'"
        // Placed at the head of listing queries; SQLite ignores it as a comment when running the
        // query.
        const val JSON_ROWS = "/* quarevio:json */"
        // Name prefixes given to objectName for range and unique indexes, and used by the listings
        // to find those indexes.
        const val RANGE = "ix"
        const val UNIQUE = "uq"

        // Hands the shared check SQLite's engine name and object-name limit.
        fun refusal(name: String): String? = SqlStoreDdl.refusal(name, ENGINE, MAX_OBJECT_NAME)
    }
}
