/*
 * Converts planner state (a plan request plus its rounds of actions and outcomes) to a JSON string
 * and rebuilds it from that string. Writing turns each model type into an ordered map keyed by
 * field name, tagging each sealed variant with a "type", "kind" or "engine" field. Reading walks
 * the parsed tree and uses those tags to pick the class to build. Required fields go through [at],
 * which fails fast on absence, while optional ones come back as null. Enums travel by their name
 * and are restored with valueOf, so renaming an enum constant breaks state that was already
 * written.
 */
package org.quarevio.cypher.store.plan

import org.quarevio.cypher.json.ArrayNode
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.json.JsonNode
import org.quarevio.cypher.json.ObjectNode
import org.quarevio.cypher.store.ddl.DdlStatement
import org.quarevio.cypher.store.schema.Cause
import org.quarevio.cypher.store.schema.StoreError
import org.quarevio.schema.EngineVectorOptions
import org.quarevio.schema.FalkorDbVectorOptions
import org.quarevio.schema.FullTextIndexSpec
import org.quarevio.schema.Neo4jVectorOptions
import org.quarevio.schema.RangeIndexSpec
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.SchemaMode
import org.quarevio.schema.SchemaPolicy
import org.quarevio.schema.SimilarityFunction
import org.quarevio.schema.TextIndexSpec
import org.quarevio.schema.UniquenessConstraintSpec
import org.quarevio.schema.VectorIndexSpec

/**
 * The serialised form of the planning surface: the model is written out field by field and read
 * back exactly. Rides the Quarevio-owned JSON surface.
 */
internal object PlanJson {

    /** Renders planner state as JSON. */
    fun write(state: PlannerState): String = CypherJson.writeValueAsString(
        mapOf("request" to request(state.request), "rounds" to state.rounds.map(::round)),
    )

    /** Reads planner state written by [write]. */
    fun readState(text: String): PlannerState {
        // The whole text is parsed into one tree first, then the request and each round are
        // rebuilt from their subtrees.
        val node = CypherJson.readTree(text)
        // Both top-level fields are required, so JSON without "request" or "rounds" fails here
        // with the [at] message.
        return PlannerState(request(at(node, "request")), at(node, "rounds").map(::round))
    }

    // --- writing ----------------------------------------------------------------------

    private fun request(request: PlanRequest): Map<String, Any?> = linkedMapOf(
        "database" to request.database,
        "operation" to operation(request.operation),
        "catalogs" to request.catalogs.map(::catalog),
        "runtime" to request.runtime.map(::catalog),
        "policy" to linkedMapOf(
            "mode" to request.policy.mode.name,
            "recreateOnDrift" to request.policy.recreateOnDrift,
            "recreateOnStartup" to request.policy.recreateOnStartup,
            "violationSampleSize" to request.policy.violationSampleSize,
            "replaceBlockingIndex" to request.policy.replaceBlockingIndex,
        ),
        "buildTimeoutMillis" to request.buildTimeoutMillis,
    )

    /**
     * The "all" flag is always written, even for a single owner, because the reader branches on it
     * before it looks for "owner".
     */
    private fun owners(owners: Owners): Map<String, Any?> = when (owners) {
        Owners.All -> mapOf("all" to true)
        is Owners.One -> mapOf("all" to false, "owner" to owners.name)
    }

    /**
     * The "type" tag written here is the key that the reading operation() matches on, so both
     * sides must use the same strings.
     */
    private fun operation(operation: Operation): Map<String, Any?> = when (operation) {
        is Operation.Enforce -> mapOf("type" to "enforce", "owners" to owners(operation.owners))
        is Operation.RecreateAll -> mapOf("type" to "recreateAll", "owners" to owners(operation.owners))
        is Operation.Ensure -> mapOf(
            "type" to "ensure",
            "owner" to operation.owner,
            "items" to operation.items.map(::spec),
        )
        is Operation.Remove -> mapOf(
            "type" to "remove",
            "owner" to operation.owner,
            "items" to operation.items.map(::spec),
        )
        is Operation.Item -> mapOf(
            "type" to "item",
            "call" to operation.call.name,
            "spec" to spec(operation.spec),
        )
    }

    /**
     * A catalog's owner and version are written as they are, null included; the reader restores a
     * missing or null value as null.
     */
    private fun catalog(catalog: DeclaredCatalog): Map<String, Any?> = linkedMapOf(
        "owner" to catalog.owner,
        "version" to catalog.version,
        "items" to catalog.items.map(::spec),
    )

    /**
     * Every spec starts with kind, label, properties and name, and the reader uses "kind" to
     * choose the subclass. Only the fields of the matching subclass are added after that, so a
     * range index carries no "analyzer" and a full-text index carries no "ignoreCase".
     */
    fun spec(spec: SchemaItemSpec): Map<String, Any?> = linkedMapOf<String, Any?>(
        "kind" to spec.kind.name,
        "label" to spec.label,
        "properties" to spec.properties,
        "name" to spec.name,
    ).also { json ->
        when (spec) {
            is RangeIndexSpec -> json["ignoreCase"] = spec.ignoreCase
            is TextIndexSpec -> json["ignoreCase"] = spec.ignoreCase
            is UniquenessConstraintSpec -> {
                // Uniqueness constraints carry both the case flag and the node-id property, and
                // the reader restores both.
                json["ignoreCase"] = spec.ignoreCase
                json["nodeIdProperty"] = spec.nodeIdProperty
            }
            is FullTextIndexSpec -> json["analyzer"] = spec.analyzer
            is VectorIndexSpec -> {
                // Vector fields are written flat on the spec, and the per-engine options are
                // written as a nested list of objects.
                json["dimensions"] = spec.dimensions
                json["similarity"] = spec.similarity.name
                json["hnswM"] = spec.hnswM
                json["hnswEfConstruction"] = spec.hnswEfConstruction
                json["engineOptions"] = spec.engineOptions.map(::engineOptions)
            }
        }
    }

    /**
     * The "engine" value written here must be exactly "Neo4j" or "FalkorDB" for the reading
     * engineOptions() to accept it. Any other engine string makes reading fail.
     */
    private fun engineOptions(options: EngineVectorOptions): Map<String, Any?> = when (options) {
        is Neo4jVectorOptions -> linkedMapOf(
            "engine" to options.engine,
            "quantizationEnabled" to options.quantizationEnabled,
            "hnswM" to options.hnswM,
            "hnswEfConstruction" to options.hnswEfConstruction,
        )
        is FalkorDbVectorOptions -> linkedMapOf(
            "engine" to options.engine,
            "efRuntime" to options.efRuntime,
            "hnswM" to options.hnswM,
            "hnswEfConstruction" to options.hnswEfConstruction,
        )
    }

    /**
     * A round pairs the actions it issued with the outcomes recorded for them, along with the
     * round's "now" timestamp.
     */
    private fun round(round: PlanRound): Map<String, Any?> = linkedMapOf(
        "now" to round.now,
        "actions" to round.actions.map(::action),
        "outcomes" to round.outcomes.map(::outcome),
    )

    /**
     * Public alongside the reading action(), so one action can be converted on its own without a
     * whole planner state.
     */
    fun action(action: PlanAction): Map<String, Any?> = when (action) {
        is PlanAction.Query -> linkedMapOf(
            "type" to "query",
            "statement" to action.statement,
            "parameters" to action.parameters,
            "purpose" to action.purpose.name,
            "delayMillis" to action.delayMillis,
            "compiled" to action.compiled,
        )
        is PlanAction.Execute -> linkedMapOf(
            "type" to "execute",
            "statement" to statement(action.statement),
            "parameters" to action.parameters,
            "purpose" to action.purpose.name,
            "retry" to action.retry.name,
        )
        is PlanAction.AwaitIndex -> linkedMapOf(
            "type" to "awaitIndex",
            "statement" to action.statement,
            "parameters" to action.parameters,
        )
        is PlanAction.ReadLowerCopies -> linkedMapOf(
            "type" to "readLowerCopies",
            "label" to action.label,
            "properties" to action.properties,
        )
        is PlanAction.FillLowerCopies -> linkedMapOf(
            "type" to "fillLowerCopies",
            "label" to action.label,
            "properties" to action.properties,
        )
        is PlanAction.WriteMarker -> linkedMapOf(
            "type" to "writeMarker",
            "scope" to action.scope,
            "statement" to action.statement,
            "parameters" to action.parameters,
        )
    }

    /**
     * A text statement is written as a bare JSON string and a native one as an object {"native":
     * args}. The reader tells the two apart only by whether the node is textual.
     */
    private fun statement(statement: DdlStatement): Any = when (statement) {
        is DdlStatement.Text -> statement.statement
        is DdlStatement.Native -> mapOf("native" to statement.args)
    }

    /**
     * Only a failure carries data beyond its type, and that data is the list of its causes.
     */
    private fun outcome(outcome: PlanOutcome): Map<String, Any?> = when (outcome) {
        is PlanOutcome.Rows -> mapOf("type" to "rows", "rows" to outcome.rows)
        // Ran is a single object, so it matches by equality rather than by an is-check.
        PlanOutcome.Ran -> mapOf("type" to "ran")
        is PlanOutcome.Failed -> mapOf(
            "type" to "failed",
            "causes" to outcome.error.causes.map(::cause),
        )
    }

    /**
     * Every cause field is written even when null, so the reader sees the key with a null value
     * rather than no key.
     */
    private fun cause(cause: Cause): Map<String, Any?> = linkedMapOf(
        "sqlState" to cause.sqlState,
        "vendorCode" to cause.vendorCode,
        "code" to cause.code,
        "gqlStatus" to cause.gqlStatus,
        "message" to cause.message,
    )

    // --- reading ----------------------------------------------------------------------

    // [at] requires the field; the other readers treat a missing or null field as null.
    private fun at(node: JsonNode, key: String): JsonNode = requireNotNull(node[key]) {
        "A planner state has no $key"
    }

    /**
     * A field that is absent and a field set to JSON null both give null here; callers add !!
     * where the value is required.
     */
    private fun JsonNode.text(key: String): String? = this[key]?.takeIf { !it.isNull }?.textValue()

    /**
     * The value is read as a Long and narrowed with toInt, which keeps only the low 32 bits:
     * 4294967297 reads as 1.
     */
    private fun JsonNode.int(key: String): Int? = this[key]?.takeIf { !it.isNull }?.longValue()?.toInt()

    /**
     * The list field is required, and each element must yield text or the !! throws.
     */
    private fun JsonNode.texts(key: String): List<String> = at(this, key).map { it.textValue()!! }

    /**
     * Fields marked with !! or read through [at] are required, so a request missing any of them
     * cannot be read back.
     */
    private fun request(node: JsonNode): PlanRequest {
        // The policy object is fetched once and its five fields are read from it below.
        val policy = at(node, "policy")
        return PlanRequest(
            database = node.text("database")!!,
            operation = operation(at(node, "operation")),
            catalogs = at(node, "catalogs").map(::catalog),
            runtime = at(node, "runtime").map(::catalog),
            policy = SchemaPolicy(
                mode = SchemaMode.valueOf(policy.text("mode")!!),
                recreateOnDrift = at(policy, "recreateOnDrift").booleanValue(),
                recreateOnStartup = at(policy, "recreateOnStartup").booleanValue(),
                violationSampleSize = policy.int("violationSampleSize")!!,
                replaceBlockingIndex = at(policy, "replaceBlockingIndex").booleanValue(),
            ),
            buildTimeoutMillis = at(node, "buildTimeoutMillis").longValue(),
        )
    }

    /**
     * When "all" is false, a missing owner is passed on as null rather than rejected.
     */
    private fun owners(node: JsonNode): Owners =
        if (at(node, "all").booleanValue()) Owners.All else Owners.One(node.text("owner"))

    /**
     * Tags are matched against the strings the writer uses, and an unknown or missing type throws
     * IllegalArgumentException naming it.
     */
    private fun operation(node: JsonNode): Operation =
        when (val type = node.text("type")) {
            "enforce" -> Operation.Enforce(owners(at(node, "owners")))
            "recreateAll" -> Operation.RecreateAll(owners(at(node, "owners")))
            "ensure" -> Operation.Ensure(node.text("owner"), at(node, "items").map(::spec))
            "remove" -> Operation.Remove(node.text("owner"), at(node, "items").map(::spec))
            "item" -> Operation.Item(ItemCall.valueOf(node.text("call")!!), spec(at(node, "spec")))
            else -> throw IllegalArgumentException("No operation is $type")
        }

    /**
     * Only "items" is required here; owner and version may be absent.
     */
    private fun catalog(node: JsonNode): DeclaredCatalog = DeclaredCatalog(
        owner = node.text("owner"),
        version = node.text("version"),
        items = at(node, "items").map(::spec),
    )

    /**
     * Public as the reading counterpart of the public spec writer, restoring the subclass chosen
     * by "kind".
     */
    fun spec(node: JsonNode): SchemaItemSpec {
        val label = node.text("label")!!
        val properties = node.texts("properties")
        val name = node.text("name")
        // Kinds that never write "ignoreCase", such as full-text and vector, simply ignore this
        // value, and a missing flag falls back to false.
        val ignoreCase = node["ignoreCase"]?.booleanValue() ?: false
        // SchemaItemKind.valueOf throws for an unknown kind name. The when has no else, so it
        // covers every kind the enum defines.
        return when (SchemaItemKind.valueOf(node.text("kind")!!)) {
            SchemaItemKind.RANGE_INDEX -> RangeIndexSpec(label, properties, name, ignoreCase)
            // Text and vector indexes keep one property, so single() throws unless the stored list
            // holds exactly one element.
            SchemaItemKind.TEXT_INDEX -> TextIndexSpec(label, properties.single(), name, ignoreCase)
            SchemaItemKind.UNIQUENESS_CONSTRAINT -> UniquenessConstraintSpec(
                label,
                properties,
                name,
                node.text("nodeIdProperty"),
                ignoreCase,
            )
            // The analyzer is optional and becomes null when it is absent.
            SchemaItemKind.FULLTEXT_INDEX -> FullTextIndexSpec(label, properties, name, node.text("analyzer"))
            // Dimensions and similarity are required, the HNSW settings may be null, and
            // "engineOptions" must be present, though it may be an empty list.
            SchemaItemKind.VECTOR_INDEX -> VectorIndexSpec(
                label = label,
                property = properties.single(),
                dimensions = node.int("dimensions")!!,
                similarity = SimilarityFunction.valueOf(node.text("similarity")!!),
                name = name,
                hnswM = node.int("hnswM"),
                hnswEfConstruction = node.int("hnswEfConstruction"),
                engineOptions = at(node, "engineOptions").map(::engineOptions),
            )
        }
    }

    /**
     * quantizationEnabled is read with its own null check so that an absent or null value stays
     * null instead of turning into a boolean.
     */
    private fun engineOptions(node: JsonNode): EngineVectorOptions =
        when (val engine = node.text("engine")) {
            "Neo4j" -> Neo4jVectorOptions(
                quantizationEnabled = node["quantizationEnabled"]?.takeIf { !it.isNull }?.booleanValue(),
                hnswM = node.int("hnswM"),
                hnswEfConstruction = node.int("hnswEfConstruction"),
            )
            "FalkorDB" -> FalkorDbVectorOptions(
                hnswM = node.int("hnswM"),
                hnswEfConstruction = node.int("hnswEfConstruction"),
                efRuntime = node.int("efRuntime"),
            )
            else -> throw IllegalArgumentException("No vector options are known for $engine")
        }

    /**
     * All three round fields are required, and the actions and outcomes are rebuilt in their
     * stored order.
     */
    private fun round(node: JsonNode): PlanRound = PlanRound(
        now = at(node, "now").longValue(),
        actions = at(node, "actions").map(::action),
        outcomes = at(node, "outcomes").map(::outcome),
    )

    /**
     * Every variant except the marker reuses the shared "statement" and "parameters" keys. The
     * parameters go through actionParameters, so they come back as plain maps, lists and scalars.
     */
    fun action(node: JsonNode): PlanAction =
        when (val type = node.text("type")) {
            "query" -> PlanAction.Query(
                statement = node.text("statement")!!,
                parameters = actionParameters(node),
                purpose = Purpose.valueOf(node.text("purpose")!!),
                delayMillis = at(node, "delayMillis").longValue(),
                compiled = at(node, "compiled").booleanValue(),
            )
            "execute" -> PlanAction.Execute(
                statement = statement(at(node, "statement")),
                parameters = actionParameters(node),
                purpose = Purpose.valueOf(node.text("purpose")!!),
                retry = Retry.valueOf(node.text("retry")!!),
            )
            "awaitIndex" -> PlanAction.AwaitIndex(
                statement = node.text("statement")!!,
                parameters = actionParameters(node),
            )
            "readLowerCopies" -> PlanAction.ReadLowerCopies(node.text("label")!!, node.texts("properties"))
            "fillLowerCopies" -> PlanAction.FillLowerCopies(node.text("label")!!, node.texts("properties"))
            "writeMarker" -> PlanAction.WriteMarker(
                scope = node.text("scope")!!,
                statement = node.text("statement")!!,
                parameters = actionParameters(node),
            )
            else -> throw IllegalArgumentException("No action is $type")
        }

    /**
     * A string node becomes text, and anything else must be an object with a "native" list of
     * strings.
     */
    private fun statement(node: JsonNode): DdlStatement =
        if (node.isTextual) DdlStatement.Text(node.textValue()!!) else DdlStatement.Native(node.texts("native"))

    /**
     * Rows must be stored as a JSON array; any other value makes the List cast throw.
     */
    private fun outcome(node: JsonNode): PlanOutcome =
        when (val type = node.text("type")) {
            "rows" -> PlanOutcome.Rows(plain(at(node, "rows")) as List<*>)
            "ran" -> PlanOutcome.Ran
            "failed" -> PlanOutcome.Failed(StoreError(at(node, "causes").map(::cause)))
            else -> throw IllegalArgumentException("No outcome is $type")
        }

    /**
     * Every cause field is optional, and vendorCode is narrowed to Int by int().
     */
    private fun cause(node: JsonNode): Cause = Cause(
        sqlState = node.text("sqlState"),
        vendorCode = node.int("vendorCode"),
        code = node.text("code"),
        gqlStatus = node.text("gqlStatus"),
        message = node.text("message"),
    )

    // An action's parameters and a query's rows are plain data, rebuilt as maps, lists and scalars.
    fun plain(node: JsonNode): Any? = when {
        // A JSON null becomes Kotlin null, so null values inside maps and lists survive the round
        // trip.
        node.isNull -> null
        node.isTextual -> node.textValue()
        node.isBoolean -> node.booleanValue()
        // Integral numbers are checked before the general number case, so 5 comes back as the Long
        // 5 rather than 5.0. Any integer parameter therefore reads back as a Long, whatever its
        // type was when it was written.
        node.isIntegralNumber -> node.longValue()
        // Only non-integral numbers such as 2.5 reach this branch and become Double.
        node.isNumber -> node.doubleValue()
        // Arrays and objects recurse, so nested parameter maps and row lists are rebuilt to any
        // depth.
        node is ArrayNode -> node.map { plain(it) }
        // associate keeps the order of the properties, so a rebuilt map lists its keys in the
        // stored order.
        node is ObjectNode -> node.properties().associate { it.key to plain(it.value) }
        else -> throw IllegalArgumentException("Not a plain value: ${node.asText()}")
    }

    /**
     * The parameters must be a JSON object; a list, a scalar or null fails the cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun actionParameters(node: JsonNode): Map<String, Any?> = plain(at(node, "parameters")) as Map<String, Any?>
}
