package org.quarevio.stubs

import org.quarevio.cypher.store.schema.Cause

/**
 * What the Neo4j, Memgraph and FalkorDB stand-ins share, not an engine: the nodes that the library's Cypher marker
 * and store-stamp statements (`CypherMarkerStatements`, `CypherStoreStampStatements`) make, and the answers to
 * those statements and to `StoreSchema.sampleConflictsQuery`, read from those nodes. Each engine's stand-in adds its
 * schema statements.
 */
abstract class GraphStandIn : StandIn {

    protected class Node(val id: Long, val label: String, val props: MutableMap<String, Any?> = mutableMapOf())

    protected val nodes = mutableListOf<Node>()
    private var ids = 0L
    private var clock = 0L

    /** The answer to one of the engine's schema statements, or null for a statement of another form. */
    protected abstract fun schema(statement: String, parameters: Map<String, Any?>): List<Map<String, Any?>>?

    override fun run(statement: String, parameters: Map<String, Any?>): List<Map<String, Any?>> {
        val text = statement.trim()
        return schema(text, parameters) ?: merge(text, parameters) ?: match(text, parameters)
            ?: throw Refused(Cause(message = "Not a statement this stand-in knows: $text"))
    }

    /** The groups of [label]'s nodes that repeat the values of [properties], none of them null. */
    protected fun repeated(label: String, properties: List<String>): List<List<Node>> = nodes
        .filter { node -> node.label == label && properties.all { node.props[it] != null } }
        .groupBy { node -> properties.map { node.props[it] } }.values.filter { it.size > 1 }

    /** `MERGE (v:Label {key: $p}) [ON CREATE] SET v.a = $a, v.b = timestamp(), …`. */
    private fun merge(statement: String, parameters: Map<String, Any?>): List<Map<String, Any?>>? {
        val (label, key, parameter, onCreate, sets) = MERGE.matchEntire(statement)?.destructured ?: return null
        val value = parameters[parameter]
        var node = nodes.firstOrNull { it.label == name(label) && it.props[key] == value }
        val created = node == null
        if (node == null) node = Node(ids++, name(label), mutableMapOf(key to value)).also { nodes.add(it) }
        if (created || onCreate.isEmpty()) for (set in SET.findAll(sets)) {
            val (property, bound) = set.destructured
            node.props[property] = if (bound.isEmpty()) maxOf(System.currentTimeMillis(), ++clock).also { clock = it } else parameters[bound]
        }
        return emptyList()
    }

    /** `MATCH (v:Label [{key: $p}])` and the tail the marker, stamp and conflict-sample statements give it. */
    private fun match(statement: String, parameters: Map<String, Any?>): List<Map<String, Any?>>? {
        val (label, key, parameter, tail) = MATCH.matchEntire(statement)?.destructured ?: return null
        val matched = nodes.filter { it.label == name(label) && (key.isEmpty() || it.props[key] == parameters[parameter]) }
        fun newest() = matched.sortedByDescending { it.props["appliedAt"] as Long? ?: Long.MIN_VALUE }
        NEWEST.matchEntire(tail)?.let { m ->
            val property = m.groupValues[1]
            return newest().take(1).map { mapOf("m.$property" to it.props[property]) }
        }
        if (ALL_BUT_NEWEST.matches(tail)) return emptyList<Map<String, Any?>>().also { nodes.removeAll(newest().drop(1)) }
        STAMPS.matchEntire(tail)?.let { m ->
            val fields = PROJECTED.findAll(m.groupValues[1]).map { it.groupValues[1] to it.groupValues[2] }.toList()
            val order = PROJECTED_ORDER.findAll(m.groupValues[2]).map { it.groupValues[1] }.toList()
            return matched.sortedWith(compareBy(*order.map { o -> { n: Node -> n.props[o] as Comparable<*>? } }.toTypedArray()))
                .map { node -> mapOf("stamp" to fields.associate { (field, property) -> field to node.props[property] }) }
        }
        val (keys, nodeId, field, property, limit) = SAMPLE.matchEntire(tail)?.destructured ?: return null
        val properties = KEY.findAll(keys).map { name(it.groupValues[1]) }.toList()
        return repeated(name(label), properties).take(limit.toInt()).map { group ->
            val sampled = group.take(limit.toInt()).map { node ->
                mapOf("elementId" to if (nodeId == "id") node.id else "4:stand-in:${node.id}") +
                    (if (field.isEmpty()) emptyMap() else mapOf(name(field) to node.props[name(property)]))
            }
            mapOf("value" to mapOf("properties" to properties.associateWith { group[0].props[it] }, "count" to group.size.toLong(), "nodes" to sampled))
        }
    }

    protected companion object {
        /** A Cypher name, plain or in backticks. */
        const val ID = """`(?:[^`]|``)*`|[A-Za-z_][A-Za-z0-9_]*"""

        private val OPTIONS = setOf(RegexOption.DOT_MATCHES_ALL)
        private val MERGE = Regex("""MERGE \(\w+:($ID) \{ ?(\w+): \$(\w+) ?\}\)\s+(ON CREATE )?SET (.*)""", OPTIONS)
        private val SET = Regex("""\w+\.(\w+) = (?:\$(\w+)|timestamp\(\))""")
        private val MATCH = Regex("""MATCH \(\w+:($ID)(?: \{(\w+): \$(\w+)\})?\)\s+(.*)""", OPTIONS)
        private val NEWEST = Regex("""RETURN \w+\.(\w+) ORDER BY \w+\.appliedAt DESC LIMIT 1""")
        private val ALL_BUT_NEWEST = Regex("""WITH (\w+) ORDER BY \1\.appliedAt DESC SKIP 1 DELETE \1""")
        private val STAMPS = Regex("""RETURN \{ (.*) \} AS stamp\s+ORDER BY (.*)""")
        private val PROJECTED = Regex("""(\w+): \w+\.(\w+)""")
        private val PROJECTED_ORDER = Regex("""\w+\.(\w+)""")
        private val SAMPLE = Regex(
            """WHERE .*?\s+WITH (.*?), count\(\*\) AS _count, collect\(\{elementId: (\w+)\(n\)(?:, ($ID): n\.($ID))?\}\) AS _nodes\s+""" +
                """WHERE _count > 1\s+RETURN \{properties: \{.*\}, count: _count, nodes: _nodes\[0\.\.(\d+)\]\}\s+LIMIT \d+""",
            OPTIONS,
        )
        private val KEY = Regex("""n\.($ID) AS _k\d+""")

        /** The name a Cypher identifier spells. */
        fun name(id: String): String = if (id.startsWith("`")) id.substring(1, id.length - 1).replace("``", "`") else id

        /** The `key: value` pairs of a map literal or an `OPTIONS`/`CONFIG` map: a key plain, in backticks or quoted, a value a string, number or boolean. */
        fun options(text: String): Map<String, Any?> = OPTION.findAll(text).associate { m ->
            val (key, value) = m.destructured
            key.trim('`', '"') to when {
                value.startsWith("'") || value.startsWith("\"") -> value.substring(1, value.length - 1)
                value == "true" || value == "false" -> value.toBoolean()
                else -> value.toLong()
            }
        }

        private val OPTION = Regex("""(`[^`]+`|"[^"]+"|\w+): ('[^']*'|"[^"]*"|true|false|-?\d+)""")

        /** The names in a list of `n.a, n.b` or `a, b`. */
        fun names(list: String, prefix: String = ""): List<String> =
            Regex("${Regex.escape(prefix)}($ID)").findAll(list).map { name(it.groupValues[1]) }.toList()
    }
}
