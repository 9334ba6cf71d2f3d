package org.quarevio.stubs

import org.quarevio.cypher.store.schema.Cause

/**
 * A stand-in for a Memgraph server, not the engine: it keeps the label-property indexes and uniqueness constraints
 * that `MemgraphDdl`'s statements make, by label and properties as Memgraph does, and answers `SHOW INDEX INFO`
 * (`index type`, `label`, `property`, `count`) and `SHOW CONSTRAINT INFO` (`constraint type`, `label`, `properties`,
 * `data_type`) from them. Both are made at once; a constraint over nodes that repeat its key is refused.
 */
class MemgraphStandIn : GraphStandIn() {

    private val indexes = mutableListOf<Pair<String, List<String>>>()
    private val constraints = mutableListOf<Pair<String, List<String>>>()

    override fun schema(statement: String, parameters: Map<String, Any?>): List<Map<String, Any?>>? {
        INDEX.matchEntire(statement)?.destructured?.let { (verb, label, list) ->
            val index = name(label) to names(list)
            if (verb == "DROP") indexes.remove(index) else if (index !in indexes) indexes.add(index)
            return emptyList()
        }
        CONSTRAINT.matchEntire(statement)?.destructured?.let { (verb, label, list) ->
            val constraint = name(label) to names(list, "n.")
            if (verb == "DROP") constraints.remove(constraint)
            else if (constraint !in constraints) {
                if (repeated(constraint.first, constraint.second).isNotEmpty()) throw Refused(Cause(message =
                    "Unable to create unique constraint :${constraint.first}(${constraint.second.joinToString()}), " +
                        "because an existing node violates it."))
                constraints.add(constraint)
            }
            return emptyList()
        }
        return when (statement) {
            "SHOW INDEX INFO" -> indexes.map { (label, properties) ->
                mapOf(
                    "index type" to "label+property", "label" to label,
                    "property" to (properties.singleOrNull() ?: properties),
                    "count" to nodes.count { it.label == label && properties.all { p -> it.props[p] != null } }.toLong(),
                )
            }
            "SHOW CONSTRAINT INFO" -> constraints.map { (label, properties) ->
                mapOf("constraint type" to "unique", "label" to label, "properties" to properties, "data_type" to "")
            }
            else -> null
        }
    }

    private companion object {
        val INDEX = Regex("""(CREATE|DROP) INDEX ON :($ID)\((.*)\)""")
        val CONSTRAINT = Regex("""(CREATE|DROP) CONSTRAINT ON \(n:($ID)\) ASSERT (.*) IS UNIQUE""")
    }
}
