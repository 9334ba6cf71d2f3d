package org.quarevio.stubs

import org.quarevio.cypher.store.schema.Cause

/**
 * A stand-in for a FalkorDB server, not the engine: it keeps the range-, full-text- and vector-indexed properties
 * that `FalkorDbDdl`'s statements make, by label (a vector one with its `OPTIONS`), and the uniqueness constraints
 * that its `GRAPH.CONSTRAINT` commands make, and answers `db.indexes()` (one row per label, each property with its
 * kinds under `types` and its vector options under `options`) and `db.constraints()` with the columns they yield. As
 * FalkorDB does, it builds both after the statement returns: an item is `UNDER CONSTRUCTION` for [buildMillis], and a
 * constraint over nodes that repeat its key ends `FAILED`. A constraint needs a range index on each of its properties.
 */
class FalkorDbStandIn(private val buildMillis: Long = 100) : GraphStandIn() {

    private class Item(
        val label: String, val properties: List<String>, val failed: Boolean = false,
        val type: String = "RANGE", val options: Map<String, Any?> = emptyMap(),
    ) {
        val made = System.currentTimeMillis()
    }

    private val indexes = mutableListOf<Item>()
    private val constraints = mutableListOf<Item>()

    private fun Item.status() = when {
        System.currentTimeMillis() - made < buildMillis -> "UNDER CONSTRUCTION"
        failed -> "FAILED"
        else -> "OPERATIONAL"
    }

    private fun indexed(label: String, property: String, type: String = "RANGE") =
        indexes.any { it.label == label && it.properties == listOf(property) && it.type == type }

    /**
     * Parameters are ignored here; a FalkorDB server binds `$name` parameters.
     */
    override fun schema(statement: String, parameters: Map<String, Any?>): List<Map<String, Any?>>? {
        INDEX.matchEntire(statement)?.destructured?.let { (verb, kind, id, list, config) ->
            val label = name(id)
            val type = kind.ifEmpty { "RANGE" }
            for (property in names(list, "n.")) {
                if (indexed(label, property, type) == (verb == "CREATE")) throw Refused(Cause(message =
                    if (verb == "CREATE") "Attribute '$property' is already indexed" else "Unable to drop index on :$label($property): no such index."))
                if (verb == "CREATE") indexes.add(Item(label, listOf(property), type = type, options = options(config)))
                else indexes.removeAll { it.label == label && it.properties == listOf(property) && it.type == type }
            }
            return emptyList()
        }
        YIELDING.matchEntire(statement)?.destructured?.let { (procedure, yielded) ->
            val rows = if (procedure == "indexes") indexes.groupBy { it.label }.map { (label, items) ->
                val properties = items.map { it.properties.single() }.distinct()
                val of = { property: String -> items.filter { it.properties.single() == property } }
                mapOf(
                    "label" to label, "properties" to properties,
                    "types" to properties.associateWith { p -> of(p).map { it.type } },
                    "options" to properties.associateWith { p -> of(p).flatMap { it.options.toList() }.toMap() },
                    "entitytype" to "NODE",
                    "status" to if (items.any { it.status() != "OPERATIONAL" }) "UNDER CONSTRUCTION" else "OPERATIONAL",
                )
            } else constraints.map {
                mapOf("type" to "UNIQUE", "label" to it.label, "properties" to it.properties, "entitytype" to "NODE", "status" to it.status())
            }
            return rows.map { row -> mapOf("value" to yielded.split(", ").associateWith { row[it] }) }
        }
        return null
    }

    /** `GRAPH.CONSTRAINT CREATE|DROP <graph> UNIQUE NODE <label> PROPERTIES <count> <property>…`. */
    override fun command(args: List<String>) {
        require(args.size > 8 && args[0] == "GRAPH.CONSTRAINT" && args.subList(3, 5) == listOf("UNIQUE", "NODE")) { "Not a command this stand-in knows: $args" }
        val label = args[5]
        val properties = args.drop(8)
        val existing = constraints.firstOrNull { it.label == label && it.properties == properties }
        when {
            args[1] == "DROP" -> constraints.remove(existing ?: throw Refused(Cause(message = "Constraint not found")))
            existing != null -> throw Refused(Cause(message = "Constraint already exists"))
            properties.any { !indexed(label, it) } -> throw Refused(Cause(message = "missing supporting exact-match index"))
            else -> constraints.add(Item(label, properties, failed = repeated(label, properties).isNotEmpty()))
        }
    }

    private companion object {
        val INDEX = Regex("""(CREATE|DROP) (?:(FULLTEXT|VECTOR) )?INDEX FOR \(n:($ID)\) ON \(((?:n\.(?:$ID)(?:, )?)+)\)(?:\s+OPTIONS \{(.*)})?""", RegexOption.DOT_MATCHES_ALL)
        val YIELDING = Regex("""CALL db\.(indexes|constraints)\(\)\s+YIELD ([\w, ]+)\s+RETURN \{.*\}""", RegexOption.DOT_MATCHES_ALL)
    }
}
