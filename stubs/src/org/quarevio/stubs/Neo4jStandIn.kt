package org.quarevio.stubs

import org.quarevio.cypher.store.schema.Cause

/**
 * A stand-in for a Neo4j server, not the engine: it keeps the range, full-text, vector and TEXT indexes (each with
 * the `indexConfig` its statement gives) and uniqueness constraints that `Neo4jDdl`'s statements make (each
 * constraint with the range index it owns, as Neo4j lists it), answers `SHOW INDEXES` (all, or the one of a `name`)
 * and `SHOW CONSTRAINTS` with the maps they return, and `db.awaitIndex`. A new index is `POPULATING` for
 * [buildMillis]: `db.awaitIndex` waits for it up to its timeout in seconds, then fails as Neo4j's does. A constraint
 * is made at once, or refused where the nodes repeat its key.
 */
class Neo4jStandIn(private val buildMillis: Long = 1000) : GraphStandIn() {

    private class Item(
        val name: String, val label: String, val properties: List<String>, val owner: String? = null,
        val type: String = "RANGE", val config: Map<String, Any?> = emptyMap(),
    ) {
        val made = System.currentTimeMillis()
    }

    private val indexes = mutableListOf<Item>()
    private val constraints = mutableListOf<Item>()

    private fun Item.online() = System.currentTimeMillis() - made >= buildMillis || owner != null

    override fun schema(statement: String, parameters: Map<String, Any?>): List<Map<String, Any?>>? {
        CREATE.matchEntire(statement)?.destructured?.let { (type, kind, id, label, list, config) ->
            val item = Item(name(id), name(label), names(list, "n."), type = type.ifEmpty { "RANGE" }, config = options(config))
            val same = { it: Item -> it.name == item.name || (it.type == item.type && it.label == item.label && it.properties == item.properties) }
            if (kind == "INDEX" && (indexes + constraints).none(same)) indexes.add(item)
            if (kind == "CONSTRAINT" && constraints.none(same)) {
                repeated(item.label, item.properties).firstOrNull()?.let { group ->
                    throw Refused(Cause(code = "Neo.DatabaseError.Schema.ConstraintCreationFailed", message =
                        "Unable to create Constraint( name='${item.name}' ): Both Node(${group[0].id}) and Node(${group[1].id}) " +
                            "have the label `${item.label}` and properties ${item.properties.associateWith { group[0].props[it] }}"))
                }
                constraints.add(item)
                indexes.add(Item(item.name, item.label, item.properties, owner = item.name))
            }
            return emptyList()
        }
        DROP.matchEntire(statement)?.destructured?.let { (kind, id) ->
            if (kind == "INDEX") indexes.removeAll { it.name == name(id) && it.owner == null }
            else if (constraints.removeAll { it.name == name(id) }) indexes.removeAll { it.owner == name(id) }
            return emptyList()
        }
        SHOW.matchEntire(statement)?.destructured?.let { (kind, named, returned) ->
            val rows = if (kind == "INDEXES") indexes.map { index ->
                row(index, index.type) + mapOf(
                    "state" to if (index.online()) "ONLINE" else "POPULATING",
                    "options" to mapOf("indexProvider" to "${index.type.lowercase()}-1.0", "indexConfig" to index.config),
                )
            } else constraints.map { row(it, "NODE_PROPERTY_UNIQUENESS") }
            return rows.filter { named.isEmpty() || it["name"] == parameters["name"] }
                .map { row -> mapOf("value" to RETURNED.findAll(returned).associate { it.groupValues[1] to row[it.groupValues[2]] }) }
        }
        if (statement == "CALL db.awaitIndex(\$name, \$timeout)") {
            val index = indexes.firstOrNull { it.name == parameters["name"] }
                ?: throw Refused(Cause(code = "Neo.ClientError.Schema.IndexNotFound", message = "No such index '${parameters["name"]}'"))
            val timeout = (parameters["timeout"] as Number).toLong() * 1000
            Thread.sleep(minOf(timeout, maxOf(0, index.made + buildMillis - System.currentTimeMillis())))
            if (!index.online()) throw Refused(Cause(code = "Neo.ClientError.Procedure.ProcedureTimedOut", message =
                "Index '${index.name}' is still populating after waiting ${parameters["timeout"]} s"))
            return emptyList()
        }
        return null
    }

    private fun row(item: Item, type: String) = mapOf(
        "name" to item.name, "type" to type, "entityType" to "NODE",
        "labelsOrTypes" to listOf(item.label), "properties" to item.properties,
    )

    private companion object {
        val CREATE = Regex(
            """CREATE (?:(FULLTEXT|VECTOR|TEXT) )?(INDEX|CONSTRAINT) ($ID) IF NOT EXISTS\s+FOR \(n:($ID)\) (?:ON|REQUIRE)(?: EACH)? [(\[]""" +
                """((?:n\.(?:$ID)(?:, )?)+)[)\]](?: IS UNIQUE)?(?:\s+OPTIONS \{\s*indexConfig: \{(.*)}\s*}\s*)?""",
            RegexOption.DOT_MATCHES_ALL,
        )
        val DROP = Regex("""DROP (INDEX|CONSTRAINT) ($ID) IF EXISTS""")
        val SHOW = Regex("""SHOW (INDEXES|CONSTRAINTS)\s+YIELD [\w, ]+?\s+(WHERE name = \${'$'}name\s+)?RETURN \{(.*)\}""", RegexOption.DOT_MATCHES_ALL)
        val RETURNED = Regex("""(\w+): (\w+)""")
    }
}
