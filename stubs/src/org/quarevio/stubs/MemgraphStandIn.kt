package org.quarevio.stubs

import org.quarevio.cypher.store.schema.Cause

/**
 * A stand-in for a Memgraph server, not the engine: it keeps the label-property indexes and uniqueness constraints
 * that `MemgraphDdl`'s statements make, by label and properties as Memgraph does, and its named text and vector
 * indexes (a vector index with its `CONFIG`), and answers `SHOW INDEX INFO` (`index type`, `label`, `property`,
 * `count`), `vector_search.show_index_info()` (`index_name`, `label`, `property`, `dimension`, `metric`) and `SHOW
 * CONSTRAINT INFO` (`constraint type`, `label`, `properties`, `data_type`) from them. Each is made at once; a
 * constraint over nodes that repeat its key is refused.
 */
class MemgraphStandIn : GraphStandIn() {

    private data class Index(val label: String, val properties: List<String>, val name: String? = null, val type: String = "label+property", val config: Map<String, Any?> = emptyMap())

    private val indexes = mutableListOf<Index>()
    private val constraints = mutableListOf<Pair<String, List<String>>>()

    /**
     * Parameters are ignored here; a Memgraph server binds `$name` parameters.
     */
    override fun schema(statement: String, parameters: Map<String, Any?>): List<Map<String, Any?>>? {
        INDEX.matchEntire(statement)?.destructured?.let { (verb, label, list) ->
            val index = Index(name(label), names(list))
            if (verb == "DROP") indexes.remove(index) else if (index !in indexes) indexes.add(index)
            return emptyList()
        }
        NAMED.matchEntire(statement)?.destructured?.let { (verb, type, id, label, list, config) ->
            if (verb == "DROP") indexes.removeAll { it.name == name(id) }
            else if (indexes.none { it.name == name(id) }) indexes.add(Index(name(label), names(list), name(id), type.lowercase(), options(config)))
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
        VECTORS.matchEntire(statement)?.destructured?.let { (yielded) ->
            return indexes.filter { it.type == "vector" }.map { index ->
                val row = mapOf(
                    "index_name" to index.name, "label" to index.label, "property" to index.properties.single(),
                    "dimension" to index.config["dimension"], "metric" to index.config["metric"],
                )
                mapOf("value" to yielded.split(", ").associateWith { row[it] })
            }
        }
        return when (statement) {
            "SHOW INDEX INFO" -> indexes.filter { it.type != "vector" }.map { (label, properties, name, type) ->
                mapOf(
                    "index type" to if (type == "text") "label_text (name: $name)" else type, "label" to label,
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
        val NAMED = Regex(
            """(CREATE|DROP) (TEXT|VECTOR) INDEX ($ID)(?: ON :($ID)\(((?:(?:$ID)(?:, )?)+)\))?(?:\s+WITH CONFIG (\{.*\}))?""",
            RegexOption.DOT_MATCHES_ALL,
        )
        val CONSTRAINT = Regex("""(CREATE|DROP) CONSTRAINT ON \(n:($ID)\) ASSERT (.*) IS UNIQUE""")
        val VECTORS = Regex("""CALL vector_search\.show_index_info\(\)\s+YIELD ([\w, ]+)\s+RETURN \{.*\}""", RegexOption.DOT_MATCHES_ALL)
    }
}
