package org.quarevio.stubs

import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.store.plan.PlanJson
import org.quarevio.cypher.store.schema.Cause
import org.quarevio.cypher.store.schema.SqlText

/**
 * A stand-in for an Oracle database, not the engine and no SQL or PL/SQL interpreter: it keeps what the statements
 * of `OracleDdl`, `OracleMarkerStatements` and `OracleStoreStampStatements` make (the node table's rows, the schema
 * catalogue's rows, and the objects `user_objects` lists, an index with its columns as `user_ind_columns` and
 * `user_tab_cols` give them: an expression with its table alias dropped and its columns in capitals, quoted; a
 * full-text or vector index's side table with its columns and its trigger with its table and source, the side
 * table's rows not kept), by matching each statement, and each step of a PL/SQL block, against the forms those
 * classes write. It answers their listing, marker, stamp and conflict-sample queries from what it keeps, a JSON value
 * as the maps and lists it holds. As Oracle does, it refuses an index over a column list an index of the same
 * uniqueness holds (ORA-01408) and a unique index over repeated keys (ORA-01452). A stored function `ensuring` makes
 * is taken as made under the name it checks for, its body not compiled.
 */
class OracleStandIn : StandIn {

    private class Index(val table: String, val unique: Boolean, val columns: List<String>, val type: String? = null)

    private class Node(val nid: Long, val labels: List<*>, val props: MutableMap<String, Any?>)

    private val objects = linkedMapOf<String, String>()
    private val indexes = mutableMapOf<String, Index>()
    private val tables = mutableMapOf<String, List<String>>()
    private val triggers = mutableMapOf<String, Pair<String, String>>()
    private val catalog = mutableListOf<MutableMap<String, Any?>>()
    private val nodes = mutableListOf<Node>()
    private var nid = 0L

    override fun run(statement: String, parameters: Map<String, Any?>): List<Map<String, Any?>> {
        val text = statement.trim()
        return when {
            text.startsWith("SELECT") -> query(text, parameters).map { mapOf("value" to it) }
            text.startsWith("DECLARE") || text.startsWith("BEGIN") -> emptyList<Map<String, Any?>>().also { block(text) }
            else -> emptyList<Map<String, Any?>>().also { write(text, parameters) }
        }
    }

    // ─── PL/SQL blocks: each form OracleDdl writes, by the step that tells it ───

    private fun block(text: String) {
        val row = RECORD.find(text)?.let { record(it) }
        when {
            "user_pg_prop_definitions" in text -> {
                MAKE.findAll(text).forEach { ddl(literal(it)) }
                for (function in FUNCTION.findAll(text)) {
                    val (name, making) = function.destructured
                    if (!SqlText.unquoted(making).startsWith("CREATE OR REPLACE FUNCTION $name(", ignoreCase = true)) throw ora(901, "invalid CREATE command")
                    objects[name] = "FUNCTION"
                }
            }
            "INTO v_unique" in text -> {
                val (label, properties) = STANDING.find(text)!!.groupValues.drop(1).map(SqlText::unquoted)
                if (catalog.none { it["label"] == label && it["properties"] == properties && uniqueThere(it) }) busy(literal(IMMEDIATE.find(text)!!))
            }
            "INTO v_object, v_labelled" in text -> {
                val others = catalog.count { it !== row && it["object_name"] == row?.get("object_name") }
                if ("|| v_labelled" in text) labelled(row)?.let { drop(it) }
                val made = row?.get("object_name") as String?
                if (others == 0 && made != null) DROPPED.findAll(text).forEach { drop(made + it.groupValues[2], it.groupValues[1]) }
                catalog.remove(row)
            }
            "INTO v_labelled" in text -> {
                labelled(row)?.let { drop(it) }
                row!!["details"] = patched(row["details"], literal(PATCH.find(text)!!))
            }
            "INTO v_indexed" in text -> {
                // A full-text index: its side table, search index, trigger and backfill, then its record.
                IMMEDIATE.findAll(text).map(::literal).filterNot { it.startsWith("DROP TABLE") }.forEach(::busy)
                recorded(text.substringAfterLast("MERGE INTO"))
            }
            text.startsWith("BEGIN\n    MERGE INTO") -> recorded(text)
            "FOR attempt IN" in text || text.startsWith("BEGIN EXECUTE IMMEDIATE") -> busy(literal(IMMEDIATE.find(text)!!))
            else -> throw refused(text)
        }
    }

    /** The catalogue row a `MERGE INTO` the catalogue records, unless one stands, whose details it may merge into. */
    private fun recorded(text: String) {
        val (kind, label, properties) = KEY.find(text)!!.groupValues.drop(1).map(SqlText::unquoted)
        val (name, objectName, details) = VALUES.find(text)!!.groupValues.drop(1).map(SqlText::unquoted)
        val standing = catalog.firstOrNull { it["kind"] == kind && it["label"] == label && it["properties"] == properties }
        if (standing == null) catalog.add(mutableMapOf("kind" to kind, "label" to label, "properties" to properties,
            "name" to name, "object_name" to objectName.ifEmpty { null }, "details" to json(details)))
        else if ("WHEN MATCHED" in text) standing["details"] = patched(standing["details"], literal(PATCH.find(text)!!))
    }

    /** A statement a block runs with `EXECUTE IMMEDIATE`, an object of its name already made taken as done. */
    private fun busy(sql: String) {
        try {
            write(sql, emptyMap())
        } catch (e: Refused) {
            if (e.error.vendorCode != 955) throw e
        }
    }

    private fun record(match: MatchResult): MutableMap<String, Any?>? {
        val (kind, label, properties) = match.groupValues.drop(1).map(SqlText::unquoted)
        return catalog.firstOrNull { it["kind"] == kind && it["label"] == label && it["properties"] == properties }
    }

    private fun isIndex(name: String?) = name != null && indexes.containsKey(name.uppercase())

    private fun labelled(row: Map<String, Any?>?) = (row?.get("details") as Map<*, *>?)?.get("labelled") as String?

    private fun uniqueThere(row: Map<String, Any?>) = row["kind"] == "UNIQUENESS_CONSTRAINT" &&
        (json(row["properties"] as String) as List<*>).size == 1 && isIndex(row["object_name"] as String?)

    // ─── DDL ───

    private fun ddl(sql: String) {
        CREATE_TABLE.find(sql)?.let { table ->
            val name = table.groupValues[1].uppercase()
            // Each column as `user_tab_columns` names it and its type, a table constraint left out.
            val columns = SqlText.split(sql.substring(table.range.last + 1).substringBeforeLast(")")).mapNotNull { COLUMN_TYPE.find(it.trim()) }
            if (objects.putIfAbsent(name, "TABLE") == null) tables[name] = columns.map { "${it.groupValues[1].uppercase()} ${it.groupValues[2]}" }
            return
        }
        GRAPH.find(sql)?.let { objects[it.groupValues[1].uppercase()] = "PROPERTY GRAPH"; return }
        TRIGGER.find(sql)?.let {
            val name = it.groupValues[1].uppercase()
            objects[name] = "TRIGGER"
            triggers[name] = it.groupValues[2].uppercase() to sql.removePrefix("CREATE OR REPLACE ")
            return
        }
        DROP.matchEntire(sql)?.let { drop(it.groupValues[1]); return }
        val (kind, ifNotExists, id, table, list) = CREATE_INDEX.matchEntire(sql)?.destructured ?: throw refused(sql)
        val name = id.uppercase()
        if (name in objects) if (ifNotExists.isEmpty()) throw ora(955, "name is already used by an existing object") else return
        val type = mapOf("VECTOR " to "VECTOR", "SEARCH " to "DOMAIN")[kind]
        val index = Index(table.uppercase(), kind == "UNIQUE ", SqlText.split(list).map(::column), type)
        if (indexes.values.any { it.table == index.table && it.unique == index.unique && it.columns == index.columns }) {
            throw ora(1408, "such column list already indexed")
        }
        val keys = nodes.map { node -> index.columns.map { valueOf(it, node) } }.filter { key -> key.any { it != null } }
        if (index.unique && keys.size != keys.toSet().size) throw ora(1452, "cannot CREATE UNIQUE INDEX; duplicate keys found")
        objects[name] = "INDEX"
        indexes[name] = index
    }

    /** Drops the object [name] if it is of [type]: a table with its indexes. */
    private fun drop(name: String, type: String = "INDEX") {
        val dropped = name.uppercase()
        if (objects[dropped] != type) return
        listOf(objects, indexes, tables, triggers).forEach { it.remove(dropped) }
        indexes.filterValues { it.table == dropped }.keys.forEach { drop(it) }
    }

    /** A column as the dictionary gives it: a plain one by its name, an expression as Oracle writes it back. */
    private fun column(text: String) = if (PLAIN.matches(text)) text.uppercase()
        else COLUMN.replace(text) { "\"${it.groupValues[1].uppercase()}\"" }

    /** An index column's value for [node]: null where its label test or a property test fails. */
    private fun valueOf(column: String, node: Node): String? {
        val label = HAS_LABEL.find(column)?.groupValues?.get(1)?.let { json(it) }
        if (label != null && label !in node.labels) return null
        if (EXISTS.findAll(column).any { key(it.groupValues[1]) !in node.props }) return null
        return VALUE.find(column)?.let { node.props[key(it.groupValues[1])]?.toString() }
    }

    // ─── The node table and the catalogue ───

    /** The nodes a statement's label test and `JSON_VALUE(x.props, path) = $p` conditions select. */
    private fun selected(text: String, parameters: Map<String, Any?>): List<Node> {
        val label = json(HAS_LABEL.find(text)!!.groupValues[1])
        val equal = EQUAL.findAll(text).map { key(it.groupValues[1]) to parameters[it.groupValues[2]] }.toList()
        return nodes.filter { node -> label in node.labels && equal.all { (k, v) -> node.props[k]?.toString() == v?.toString() } }
            .sortedWith(compareByDescending<Node> { (it.props["appliedAt"] as Number?)?.toLong() ?: Long.MIN_VALUE }.thenByDescending { it.nid })
    }

    private fun props(pairs: String, parameters: Map<String, Any?>) =
        PAIR.findAll(pairs).associate { SqlText.unquoted(it.groupValues[1]) to parameters[it.groupValues[2]] }

    private fun insert(labels: String, props: Map<String, Any?>) {
        nodes.add(Node(++nid, json(labels) as List<*>, props.filterValues { it != null }.toMutableMap()))
    }

    private fun write(text: String, parameters: Map<String, Any?>) {
        when {
            text.startsWith("MERGE INTO") -> {
                val (update, insert) = text.split("WHEN NOT MATCHED")
                val newest = selected(text, parameters).firstOrNull()
                if (newest == null) insert(literal(LABELS.find(insert)!!), props(insert, parameters))
                else props(update, parameters).forEach { (k, v) -> if (v == null) newest.props.remove(k) else newest.props[k] = v }
            }
            text.startsWith("INSERT INTO") && "SELECT n.nid" in text -> Unit // a side table's backfill: its rows are not kept
            text.startsWith("INSERT INTO") ->
                if (selected(text, parameters).isEmpty()) insert(literal(LABELS.find(text)!!), props(text, parameters))
            text.startsWith("DELETE FROM") && "position > 1" in text -> nodes.removeAll(selected(text, parameters).drop(1))
            text.startsWith("UPDATE") -> {
                val m = UPDATE.matchEntire(text) ?: throw refused(text)
                val row = record(RECORD.find(m.groupValues[4])!!) ?: return
                if (m.groupValues[1].isNotEmpty()) row["name"] = SqlText.unquoted(m.groupValues[1])
                if (m.groupValues[2].isNotEmpty()) row["object_name"] = SqlText.unquoted(m.groupValues[2])
                row["details"] = patched(row["details"], SqlText.unquoted(m.groupValues[3]))
            }
            else -> ddl(text)
        }
    }

    // ─── Queries ───

    private fun query(text: String, parameters: Map<String, Any?>): List<Any?> = when {
        text.startsWith("SELECT JSON_VALUE(") ->
            selected(text, parameters).take(1).map { it.props[key(PATH.find(text)!!.groupValues[1])]?.toString() }
        text.startsWith("SELECT JSON_OBJECT('id'") -> {
            val fields = PROJECTED.findAll(text).map { SqlText.unquoted(it.groupValues[1]) to key(it.groupValues[2]) }.toList()
            val order = PATH.findAll(text.substringAfterLast("ORDER BY")).map { key(it.groupValues[1]) }.toList()
            selected(text, parameters)
                .sortedWith(compareBy(*order.map { k -> { n: Node -> n.props[k]?.toString() } }.toTypedArray()))
                .map { node -> fields.associate { (field, k) -> field to node.props[k]?.toString() } }
        }
        text.startsWith("SELECT JSON_OBJECT('properties'") -> sample(text)
        "WHERE kind IN (" in text -> listing(text)
        else -> throw refused(text)
    }

    /**
     * The groups of a label's nodes that repeat a constraint's key (each key lower-cased where the query lowers it),
     * as `OracleSchema`'s sample aggregates them, each node with its id property where the query reads one.
     */
    private fun sample(text: String): List<Map<String, Any?>> {
        val label = json(HAS_LABEL.find(text)!!.groupValues[1])
        val names = NAMED_KEY.findAll(text).map { SqlText.unquoted(it.groupValues[1]) }.toList()
        val keys = KEYED.findAll(text).map { key(it.groupValues[2]) to it.groupValues[1].isNotEmpty() }.toList()
        val id = NODE_ID.find(text)?.let { SqlText.unquoted(it.groupValues[1]) to key(it.groupValues[2]) }
        val limit = LIMIT.find(text)!!.groupValues[1].toInt()
        fun keyOf(node: Node) = keys.map { (k, lower) -> node.props[k]?.toString()?.let { if (lower) it.lowercase() else it } }
        return nodes.filter { label in it.labels && keyOf(it).all { v -> v != null } }.groupBy(::keyOf).values
            .filter { it.size > 1 }.take(limit).map { group ->
                mapOf(
                    "properties" to names.zip(keyOf(group[0])).toMap(), "count" to group.size.toLong(),
                    "nodes" to group.sortedBy { it.nid }.take(limit).map { node ->
                        mapOf("elementId" to node.nid) + (id?.let { (field, k) -> mapOf(field to node.props[k]?.toString()) } ?: emptyMap())
                    },
                )
            }
    }

    /** `OracleDdl`'s listing: the catalogue rows of the kinds whose object stands, then the objects of its prefixes. */
    private fun listing(text: String): List<Map<String, Any?>> {
        val kinds = LIT.findAll(text.substringAfter("WHERE kind IN (").substringBefore(")")).map { literal(it) }.toList()
        val prefixes = LIKE.findAll(text).map { literal(it).replace("\\_", "_").removeSuffix("%") }.toList()
        val recorded = catalog
            .filter { it["kind"] in kinds && (it["object_name"] == null || objects[(it["object_name"] as String).uppercase()] in setOf("INDEX", "TABLE")) }
            .sortedWith(compareBy({ it["label"] as String }, { it["properties"] as String }))
            .map { row ->
                val incomplete = row["kind"] == "RANGE_INDEX" && !isIndex(labelled(row)) &&
                    catalog.none { it["label"] == row["label"] && it["properties"] == row["properties"] && uniqueThere(it) }
                mapOf(
                    "kind" to row["kind"], "label" to row["label"], "properties" to json(row["properties"] as String),
                    "name" to row["name"], "details" to row["details"], "status" to if (incomplete) "INCOMPLETE" else null,
                )
            }
        val standing = objects.keys.filter { name -> prefixes.any { name.startsWith(it) } }.sorted().map { name ->
            val index = indexes[name]
            mapOf(
                "object" to name, "type" to objects[name], "table" to (index?.table ?: triggers[name]?.first),
                "uniqueness" to index?.let { if (it.unique) "UNIQUE" else "NONUNIQUE" },
                "indexType" to index?.let { it.type ?: if (it.columns.all(PLAIN::matches)) "NORMAL" else "FUNCTION-BASED NORMAL" },
                "columns" to index?.columns, "tableColumns" to tables[name], "source" to triggers[name]?.let { listOf(it.second) },
            )
        }
        return recorded + standing
    }

    private fun patched(target: Any?, patch: String): Any? = merged(target, json(patch))

    /** RFC 7386, as `JSON_MERGEPATCH` applies it. */
    private fun merged(target: Any?, patch: Any?): Any? {
        if (patch !is Map<*, *>) return patch
        val result = (target as? Map<*, *>)?.toMutableMap() ?: mutableMapOf()
        for ((k, v) in patch) if (v == null) result.remove(k) else result[k] = merged(result[k], v)
        return result
    }

    private fun json(text: String): Any? = PlanJson.plain(CypherJson.readTree(text))

    private fun key(path: String) = if (path.startsWith("\"")) json(path) as String else path

    private fun literal(match: MatchResult) = SqlText.unquoted(match.groupValues[1])

    private fun ora(code: Int, message: String) = Refused(Cause(vendorCode = code, message = "ORA-%05d: %s".format(code, message)))

    private fun refused(text: String) = ora(900, "invalid SQL statement (not a form this stand-in knows): $text")

    private companion object {
        const val Q = """((?:[^']|'')*)"""
        val LIT = Regex("'$Q'")
        val MAKE = Regex("""make\('$Q'\);""")
        val IMMEDIATE = Regex("""EXECUTE IMMEDIATE '$Q';""")
        val FUNCTION = Regex("""object_name = '(\w+)' AND status = 'VALID';\s+IF v_made = 0 THEN\s+BEGIN EXECUTE IMMEDIATE '$Q';""")
        val STANDING = Regex("""u\.label = '$Q' AND u\.properties = '$Q'""")
        val RECORD = Regex("""kind = '$Q' AND label = '$Q' AND properties = '$Q'""")
        val KEY = Regex("""SELECT '$Q' AS kind, '$Q' AS label, '$Q' AS properties FROM dual""")
        val VALUES = Regex("""VALUES \(k\.kind, k\.label, k\.properties, '$Q', (?:'$Q'|NULL), '$Q'\)""")
        val PATCH = Regex("""JSON_MERGEPATCH\(\w*\.?details, '$Q'\)""")
        val UPDATE = Regex("""UPDATE \w+ SET (?:name = (?:'$Q'|name), object_name = '$Q', )?details = JSON_MERGEPATCH\(details, '$Q'\) WHERE (.*)""")
        val CREATE_TABLE = Regex("""^CREATE TABLE IF NOT EXISTS (\w+) \(""")
        val GRAPH = Regex("""^CREATE OR REPLACE PROPERTY GRAPH (\w+)""")
        val CREATE_INDEX = Regex(
            """CREATE (UNIQUE |MULTIVALUE |VECTOR |SEARCH )?INDEX (IF NOT EXISTS )?(\w+) ON (\w+)(?: \w+)? \((.*?)\)(?: (?:ORGANIZATION|FOR JSON) .*)?""",
            RegexOption.DOT_MATCHES_ALL,
        )
        val COLUMN_TYPE = Regex("""^(?!PRIMARY KEY)(\w+) (\w+)""")
        val TRIGGER = Regex("""^CREATE OR REPLACE TRIGGER (\w+) .*? ON (\w+) FOR EACH ROW""")
        val DROPPED = Regex("""'DROP (\w+) IF EXISTS ' \|\| v_object(?: \|\| '(\w*)')?""")
        val DROP = Regex("""DROP INDEX IF EXISTS (\w+)""")
        val PLAIN = Regex("[A-Za-z_][A-Za-z0-9_]*")
        val COLUMN = Regex("""(?<![.\w"])(?:\w+\.)?(props|labels)\b""")
        val HAS_LABEL = Regex("""JSON_EXISTS\((?:\w+\.labels|"LABELS"), '\$\[\*]\?\(@ == ("(?:[^"\\]|\\.)*")\)'\)""")
        val EXISTS = Regex("""JSON_EXISTS\((?:\w+\.props|"PROPS"), '\$\.$Q'\)""")
        val VALUE = Regex("""JSON_VALUE\((?:\w+\.props|"PROPS"), '\$\.$Q'\)""")
        val PATH = Regex("""JSON_VALUE\(\w+\.props, '\$\.$Q'""")
        val EQUAL = Regex("""JSON_VALUE\(\w+\.props, '\$\.$Q'\) = \$(\w+)""")
        val PAIR = Regex("""'$Q' VALUE \$(\w+)""")
        val LABELS = Regex("""'(\[(?:[^']|'')*])'""")
        val PROJECTED = Regex("""'$Q' VALUE JSON_VALUE\(\w+\.props, '\$\.$Q'\)""")
        val NAMED_KEY = Regex("""'$Q' VALUE k\d+""")
        val KEYED = Regex("""(LOWER\()?JSON_VALUE\(n\.props, '\$\.$Q'\)\)? AS k\d+""")
        val NODE_ID = Regex("""'$Q' VALUE i\).*JSON_VALUE\(n\.props, '\$\.$Q'\) AS i,""", RegexOption.DOT_MATCHES_ALL)
        val LIMIT = Regex("""FETCH FIRST (\d+) ROWS ONLY""")
        val LIKE = Regex("""LIKE '$Q' ESCAPE""")
    }
}
