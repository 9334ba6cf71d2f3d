/*
 * Turns a parsed JSON request into JSON text for the search service. `answer` resolves the store
 * and a GraphOptions, then either reads the "search" object into a SearchRequest for
 * FullTextSearch.plan, or, when "search" is absent, reads "searchIndex" for FullTextSearch.lookup.
 * The helpers `text`, `texts` and `flag` check each field's JSON type and throw
 * IllegalArgumentException on a wrong shape. `answer` catches every Exception, including ones
 * thrown while planning or writing, and returns its message as CompileJson's error text. No state
 * is kept between calls.
 */
package org.quarevio.cypher.api

import org.quarevio.cypher.json.ArrayNode
import org.quarevio.cypher.json.JsonNode
import org.quarevio.cypher.json.ObjectNode

/**
 * The search operations as JSON: a request tree in, JSON text out. A malformed
 * request gets CompileJson's error JSON.
 */
object SearchJson {

    /** The stores a request may name. */
    private const val STORES = "postgres, oracle, sqlite, neo4j, memgraph or falkordb"

    /** The answer to one request as JSON text: a plan, a lookup, a refusal or an error. */
    fun answer(tree: ObjectNode): String {
        // Everything that builds the answer runs inside this try, so a failure anywhere yields
        // error JSON instead of escaping; an exception without a message falls back to its
        // toString.
        val body = try {
            val storeName = tree.get("store")?.textValue()
                ?: throw IllegalArgumentException("A request names its store: $STORES.")
            val store = SearchStore.of(storeName)
                ?: throw IllegalArgumentException("No store $storeName: $STORES.")
            val graph = graph(tree, store)
            val definition = tree.get("search")
            // Only a request with no "search" key at all is treated as an index lookup.
            if (definition == null) {
                val index = tree.get("searchIndex") as? ObjectNode
                    ?: throw IllegalArgumentException(
                        "A request's searchIndex is {\"label\": …, \"properties\": […]}.",
                    )
                lookup(store, graph, index)
            } else {
                if (definition !is ObjectNode) throw IllegalArgumentException("A request's search is a JSON object.")
                plan(store, graph, request(definition, store))
            }
        } catch (e: Exception) {
            return CompileJson.error(e.message ?: e.toString())
        }
        return body
    }

    private fun plan(store: SearchStore, graph: GraphOptions, request: SearchRequest): String =
        when (val outcome = FullTextSearch.plan(store, graph, request)) {
            is Refusal -> CompileJson.refusal(outcome.message)
            is SearchPlan -> {
                val out = StringBuilder()
                // The first key is "sql" when the plan has SQL and "cypher" otherwise, which tells
                // the caller which language it got.
                if (outcome.sql != null) {
                    out.append("""{"sql":"""); TypedJson.write(outcome.sql, out)
                } else {
                    out.append("""{"cypher":"""); TypedJson.write(outcome.cypher, out)
                }
                out.append(""","parameters":"""); TypedJson.write(outcome.parameters, out, 2)
                out.append(""","warnings":"""); TypedJson.write(outcome.warnings, out)
                out.append('}')
                out.toString()
            }
        }

    /**
     * The answer always has "sql" and "parameters"; when FullTextSearch.lookup returns null, both
     * are still written, with sql from a null value and an empty parameter map.
     */
    private fun lookup(store: SearchStore, graph: GraphOptions, index: ObjectNode): String {
        val label = text(index, "label")
            ?: throw IllegalArgumentException("A request's searchIndex names its label.")
        val plan = FullTextSearch.lookup(store, graph, label, texts(index, "properties", "searchIndex"))
        val out = StringBuilder()
        out.append("""{"sql":"""); TypedJson.write(plan?.sql, out)
        out.append(""","parameters":"""); TypedJson.write(plan?.parameters ?: emptyMap<String, Any?>(), out, 2)
        out.append('}')
        return out.toString()
    }

    // A graph-engine store may leave the graph out, or its name; a SQL store must give both.
    private fun graph(tree: ObjectNode, store: SearchStore): GraphOptions {
        val node = tree.get("graph")?.takeUnless { it.isNull }
        // A graph-engine store without a graph gets an empty name, and every other GraphOptions
        // field keeps its default; even when a graph object is given, only its name is read.
        if (node == null && store.graphEngine) return GraphOptions(name = "")
        if (node !is ObjectNode) throw IllegalArgumentException("A request gives its graph: {\"name\": …}.")
        val name = node.get("name")?.textValue()
            ?: if (store.graphEngine) "" else throw IllegalArgumentException("A request's graph has a name.")
        return GraphOptions(name)
    }

    // Reads a request's search strictly, refusing anything of the wrong shape.
    private fun request(search: ObjectNode, store: SearchStore): SearchRequest {
        if (search.has("labels") && search.has("label")) {
            throw IllegalArgumentException("A request's search names its labels or its label, not both.")
        }
        // With "labels", each element must be a string; otherwise "label" must be present, so
        // {"label": "Person"} becomes ["Person"].
        val labels = if (search.has("labels")) texts(search, "labels", "search")
        else listOf(text(search, "label") ?: throw IllegalArgumentException(
            "A request's search names its labels: \"labels\": […].",
        ))
        val indexNode = search.get("index")?.takeUnless { it.isNull }
        val index = when (indexNode) {
            null -> null
            is ObjectNode -> indexNode
            else -> throw IllegalArgumentException("A request's search index is a JSON object.")
        }
        val topKNode = search.get("topK")?.takeUnless { it.isNull }
        val topK = if (topKNode == null) null else {
            // The range is checked on the Long before toInt, so the conversion cannot wrap: 10
            // gives 10, while -1, 2.5 and 3000000000 are refused.
            if (!topKNode.isIntegralNumber || topKNode.longValue() !in 0..Int.MAX_VALUE) {
                throw IllegalArgumentException("A request's search gives its topK as a whole number.")
            }
            topKNode.longValue().toInt()
        }
        return SearchRequest(
            labels = labels,
            properties = texts(search, "properties", "search"),
            query = text(search, "query")
                ?: throw IllegalArgumentException("A request's search gives its query as text."),
            index = SearchIndex(
                trigram = index?.let { flag(it, "trigram") } ?: false,
                oracleText = index?.let { text(it, "oracleText") },
                name = index?.let { text(it, "name") },
            ),
            topK = topK,
            filtered = flag(search, "filtered"),
            alias = text(search, "alias") ?: "n",
            scoreAlias = text(search, "scoreAlias") ?: "_score",
        )
    }

    private fun text(node: ObjectNode, key: String): String? {
        // A missing key and JSON null both count as absent; any other non-text value is refused.
        val value = node.get(key)?.takeUnless { it.isNull } ?: return null
        return value.textValue() ?: throw IllegalArgumentException("A request gives $key as text.")
    }

    /**
     * The key must be present and hold an array of strings; an empty array gives an empty list,
     * and `of` only names the enclosing object in the message.
     */
    private fun texts(node: ObjectNode, key: String, of: String): List<String> {
        val list = node.get(key) as? ArrayNode
            ?: throw IllegalArgumentException("A request's $of gives its $key as [\"…\", …].")
        return list.map {
            it.textValue() ?: throw IllegalArgumentException("A request's $of gives its $key as [\"…\", …].")
        }
    }

    private fun flag(node: ObjectNode, key: String): Boolean {
        // A missing or null flag reads as false; anything but a JSON boolean is refused.
        val value = node.get(key)?.takeUnless { it.isNull } ?: return false
        if (!value.isBoolean) throw IllegalArgumentException("A request gives $key as true or false.")
        return value.booleanValue()
    }
}
