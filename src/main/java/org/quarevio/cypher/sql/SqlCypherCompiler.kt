package org.quarevio.cypher.sql

import org.quarevio.cypher.CompilerException
import org.quarevio.cypher.CypherReader
import org.quarevio.cypher.ast.Clause
import org.quarevio.cypher.ast.Expression
import org.quarevio.cypher.ast.NodePattern
import org.quarevio.cypher.ast.Pattern
import org.quarevio.cypher.ast.Projection
import org.quarevio.cypher.ast.Query
import org.quarevio.cypher.ast.RelationshipPattern
import org.quarevio.cypher.ast.RelationshipPattern.Direction
import org.quarevio.cypher.ast.RemoveItem
import org.quarevio.cypher.ast.SetItem
import org.quarevio.cypher.json.CypherEncoder

/**
 * Translates Cypher into SQL over a graph's two tables, `<graph>_node` (`nid`, `labels`, `props`, `stamp`) and
 * `<graph>_edge` (`eid`, `src`, `dst`, `type`, `props`), whose labels and properties are JSON.
 *
 * Every value a statement computes is a JSON document; what each store writes for it, and for the operations on it,
 * comes from the hooks its subclass implements. Each row of a compiled query has one JSON column, `result`: the
 * RETURN's items by name.
 */
abstract class SqlCypherCompiler(
    /** The graph whose tables the SQL reads. */
    protected val graph: String,
    /** Writes values the JSON layer does not know itself; null for none. */
    protected val encoder: CypherEncoder?,
) {

    /**
     * warnings hands out this list itself, not a copy, so a holder sees the next compile clear and
     * refill it.
     */
    private val warned = mutableListOf<String>()

    /** What the last compile noted without refusing. */
    val warnings: List<String> get() = warned

    /** Whether the statement being compiled is given NaN or an infinity, so that the SQL must carry them. */
    protected var nonFinite: Boolean = false

    /** Whether the statement being compiled writes, and so runs as a procedure. */
    protected var procedural: Boolean = false

    /** The node table. */
    protected val nodes: String = "${graph}_node"

    /** The edge table. */
    protected val edges: String = "${graph}_edge"

    /**
     * [sharedBound] as a function of a list, the form [TemporalSql] and [Temporals] take: their values nest deeply, and a
     * planner that copied each into its uses would grow them past its memory.
     */
    protected val sharedList: (List<String>, (List<String>) -> String) -> String = { values, body -> share(values, true, body) }

    /**
     * Set by each compile before anything is translated; a helper that reads parameters before the
     * first compile fails.
     */
    private lateinit var parameters: Parameters
    /**
     * Reset by every compile, so aliases are unique within one statement and restart at 1 with the
     * next.
     */
    private var aliases = 0

    /** The SQL of temporal values, made of [temporalSql] when first needed. */
    private val temporals by lazy { Temporals(temporalSql, sharedList) }

    // ---------------------------------------------------------------------------------------------
    // The pipeline
    // ---------------------------------------------------------------------------------------------

    /**
     * Compiles [cypher] with the values [parameters] gives its parameters. [typed] asks for the kinds of the RETURN's
     * columns. A statement that is not Cypher, or that this compiler cannot translate, is refused with a
     * [CompilerException].
     */
    fun compile(cypher: String, parameters: Map<String, Any?>, typed: Boolean): CompiledCypher {
        val query = CypherReader.read(cypher)
        VariableKinds.check(query)
        Aggregates(::isAggregate, ::children).check(query)
        // The statement is read and checked before the graph's name, so a statement that is not
        // Cypher is refused for that first.
        refusal(graph)?.let { throw CompilerException(it) }

        val writes = writes(query)
        // Must be set before translation: the parameter lambdas below read procedural at the time
        // they are called.
        procedural = writes
        nonFinite = false
        aliases = 0
        // The warnings are cleared only once the checks above pass, so a statement refused by them
        // leaves the previous compile's warnings in place.
        warned.clear()
        // Only a NaN or an infinity somewhere in the parameters, nested maps and lists included,
        // raises nonFinite. The store's hook decides whether this kind of statement can carry it.
        if (holdsNonFinite(parameters)) {
            if (!nonFiniteWorkedOut(writes)) refuseNonFiniteWrite(parameters)
            nonFinite = true
        }
        // Inside a procedure, parameters are read from the cy_params map by their marker, and a
        // count is that number cast to integer.
        this.parameters = Parameters(
            parameters,
            asJson = { marker, text -> if (procedural) propertyOf(PARAMETERS, marker) else parameterJson(marker, text) },
            asCount = { marker -> if (procedural) "CAST(${number(propertyOf(PARAMETERS, marker))} AS integer)" else parameterCount(marker) },
            inObject = procedural,
            text = ::parameterText,
        )
        val (sql, columns) = if (writes) written(query) else query(query)
        // Columns are described only when typed is asked for.
        return CompiledCypher(sql, this.parameters.values, nonFinite, if (typed) columns else emptyList())
    }

    /** Why the store's DDL refuses [graph] as a graph's name, or null when it takes it. */
    protected abstract fun refusal(graph: String): String?

    /** Whether [query] holds an updating clause anywhere. */
    private fun writes(query: Query): Boolean =
        (listOf(query.clauses) + query.unions.map { it.clauses }).any { clauses -> clauses.any(::writes) }

    /**
     * Foreach always counts as writing; a Call writes when its subquery does, at any depth.
     */
    private fun writes(clause: Clause): Boolean = when (clause) {
        is Clause.Create, is Clause.Merge, is Clause.Set, is Clause.Remove, is Clause.Delete, is Clause.Foreach -> true
        is Clause.Call -> writes(clause.query)
        is Clause.Match, is Clause.Unwind, is Clause.With, is Clause.Return -> false
    }

    /** Whether [expression] is a call of an aggregating function. */
    private fun isAggregate(expression: Expression): Boolean =
        expression == Expression.CountStar || expression is Expression.Function && expression.name.lowercase() in AGGREGATES

    /**
     * The expressions [expression] evaluates in its own row: a comprehension's or quantifier's list, but not what
     * it evaluates per item; nothing inside a pattern or a subquery.
     */
    private fun children(expression: Expression): List<Expression> = when (expression) {
        is Expression.Literal, is Expression.Parameter, is Expression.Variable, Expression.CountStar -> emptyList()
        is Expression.Property -> listOf(expression.subject)
        is Expression.HasLabels -> listOf(expression.subject)
        is Expression.ListLiteral -> expression.items
        is Expression.MapLiteral -> expression.entries.map { it.second }
        is Expression.MapProjection -> expression.elements.mapNotNull { (it as? Expression.MapProjection.Element.Entry)?.value }
        is Expression.Binary -> listOf(expression.left, expression.right)
        is Expression.Unary -> listOf(expression.operand)
        is Expression.Index -> listOf(expression.subject, expression.index)
        is Expression.Slice -> listOfNotNull(expression.subject, expression.from, expression.to)
        is Expression.Function -> expression.arguments
        is Expression.Case -> listOfNotNull(expression.subject) + expression.alternatives.flatMap { it.toList() } + listOfNotNull(expression.otherwise)
        is Expression.ListComprehension -> listOf(expression.list)
        is Expression.Quantifier -> listOf(expression.list)
        is Expression.Reduce -> listOf(expression.initial, expression.list)
        is Expression.PatternComprehension, is Expression.PatternPredicate, is Expression.Exists, is Expression.Subquery -> emptyList()
    }

    // ---------------------------------------------------------------------------------------------
    // Shared helpers
    // ---------------------------------------------------------------------------------------------

    /** [text] as a SQL string literal. */
    protected fun literal(text: String): String = "'" + text.replace("'", "''") + "'"

    /** [text] with each `%s` replaced by the next of [args]. */
    protected fun formatted(text: String, vararg args: Any): String = text.formatted(*args)

    /** Each line of the text indented by four spaces. */
    protected fun String.indent(): String = lines().joinToString("\n") { if (it.isEmpty()) it else "    $it" }

    /**
     * [body] over [sql], each value computed once: a value that is more than a column, a property read or a
     * constant is bound under an alias `shN`, and [body] reads it as `shN.v`.
     */
    protected fun shared(vararg sql: String, body: (List<String>) -> String): String = share(sql.toList(), false, body)

    /** [shared], with each bound value computed apart ([boundSelect]) so that the planner does not copy it into [body]. */
    protected fun sharedBound(vararg sql: String, body: (List<String>) -> String): String = share(sql.toList(), true, body)

    /** Whether the store's planner copies a [shared] value into each place that reads it, so that [shared] binds each apart as [sharedBound] does. */
    protected open val copiesShared: Boolean = false

    private fun share(values: List<String>, bound: Boolean, body: (List<String>) -> String): String {
        val names = mutableListOf<String>()
        val froms = mutableListOf<String>()
        for (value in values) {
            // A simple value is used where it stands; any other gets its own aliased one-row
            // subquery. For shared("n1.props", "(a + b)") the body sees ["n1.props", "sh1.v"] and
            // the result is (SELECT body FROM (SELECT (a + b) AS v) sh1).
            if (SIMPLE.matches(value)) {
                names += value
            } else {
                val alias = alias("sh")
                names += "$alias.v"
                // When bound is asked for, or the planner copies shared values, the value is
                // computed apart through boundSelect; otherwise a plain one-row SELECT serves.
                froms += "(${if (bound || copiesShared) boundSelect("$value AS v") else "SELECT $value AS v"}) $alias"
            }
        }
        val text = body(names)
        // When every value is simple, the body comes back bare, with no subquery around it.
        return if (froms.isEmpty()) text else "(SELECT $text FROM ${froms.joinToString(", ")})"
    }

    /** A fresh SQL alias: [prefix] and a number. */
    private fun alias(prefix: String) = "$prefix${++aliases}"

    /**
     * [query] as a FROM item that reads the rows before it, named [alias]. [unique] says that it yields at most one
     * row per row before it; [columns] names its columns, when they are to be named.
     */
    protected open fun lateral(query: String, alias: String, unique: Boolean, columns: List<String>): String =
        "LATERAL (\n${query.indent()}\n) $alias" + if (columns.isEmpty()) "" else columns.joinToString(", ", " (", ")")

    /** Whether [given] holds NaN or an infinity anywhere. */
    protected fun holdsNonFinite(given: Any?): Boolean = when (given) {
        is Double -> !given.isFinite()
        is Float -> !given.isFinite()
        is DoubleArray -> given.any { !it.isFinite() }
        is FloatArray -> given.any { !it.isFinite() }
        is Map<*, *> -> given.values.any(::holdsNonFinite)
        is Iterable<*> -> given.any(::holdsNonFinite)
        is Array<*> -> given.any(::holdsNonFinite)
        else -> false
    }

    /** Whether the sum of [value], a number, over the group ([distinct] is `DISTINCT ` or empty) passes a Long's range. */
    protected fun passesLong(value: String, distinct: String): String = "(abs(sum($distinct$value)) > ${Long.MAX_VALUE})"

    /** Where [value]'s kind sorts: maps, lists, strings, booleans, numbers, then null, from 1 up. */
    protected fun kindOrder(value: String): String = shared(value) { (json) ->
        "CASE ${typeOf(json)} WHEN 'object' THEN 1 WHEN 'array' THEN 2 WHEN 'string' THEN 3 WHEN 'boolean' THEN 4 WHEN 'number' THEN 5 ELSE 6 END"
    }

    /** The rank of an item's kind within a list's order, from 1 up; 0 is the end of a list. */
    protected fun itemRank(json: String): String = kindOrder(json)

    /** [keys] when [typeOf] names a map, NULL for null, and a failure for anything else. */
    protected fun keysOrFailure(typeOf: String, keys: String): String =
        "CASE WHEN $typeOf = 'object' THEN $keys WHEN $typeOf IS NULL OR $typeOf = 'null' THEN NULL " +
            "ELSE ${scalar(failure("keys() takes a map, a node or a relationship, and was given a", typeOf))} END"

    /**
     * The text [json] adds to a string in `+`: a string's own text ([plain]) or a number's ([asText]). [given] is the
     * value [json] is known to hold and [other] that of the other operand, each null when unknown.
     */
    protected fun summedText(json: String, given: Any?, other: Any?, plain: (String) -> String, asText: (String) -> String): String = when {
        given is String -> plain(json)
        given is Number -> asText(json)
        // The other operand is no string, so this one is.
        other != null && other !is String -> plain(json)
        else -> shared(json) { (value) -> "CASE WHEN ${typeOf(value)} = 'string' THEN ${plain(value)} ELSE ${asText(value)} END" }
    }

    /** The statements of a procedure's [program]. */
    protected fun statements(program: List<ProcedureStep>): List<String> = program.flatMap { step ->
        when (step) {
            is ProcedureStep.Select -> listOf("SELECT ${step.expression} INTO ${step.variable}${step.from};")
            is ProcedureStep.Let -> listOf("${step.variable} := ${step.expression};")
            is ProcedureStep.Loop -> listOf(
                if (step.multiline) "FOR ${step.record} IN (\n${step.query.indent()}\n) LOOP" else "FOR ${step.record} IN (${step.query}) LOOP",
                statements(step.body).joinToString("\n").indent(),
                "END LOOP;",
            )
            is ProcedureStep.If -> listOf("IF ${step.condition} THEN", statements(step.body).joinToString("\n").indent(), "END IF;")
            is ProcedureStep.Raise -> listOf(raise(step.message))
            is ProcedureStep.Execute -> listOf(step.statement + (step.into?.let { " INTO $it" } ?: "") + ";")
            is ProcedureStep.Kept -> listOf("${step.list} := ${emptyKept()};")
            is ProcedureStep.Keep -> listOf(keep(step.list, step.item))
            is ProcedureStep.Return -> returnRows(step.query)
        }
    }

    /** The lists [program] keeps rows in. */
    protected fun keptLists(program: List<ProcedureStep>): List<String> = program.flatMap { step ->
        when (step) {
            is ProcedureStep.Kept -> listOf(step.list)
            is ProcedureStep.Loop -> keptLists(step.body)
            is ProcedureStep.If -> keptLists(step.body)
            else -> emptyList()
        }
    }.distinct()

    /**
     * The joins of one step of [walk] from the node id [current]: the FROM items each hop adds, the node id each hop
     * reaches, and the conditions that keep the step's hops on distinct edges.
     */
    protected fun steps(walk: Walk, current: String): Triple<List<String>, List<String>, List<String>> {
        val joins = mutableListOf<String>()
        val reached = mutableListOf<String>()
        var from = current
        for (hop in walk.hops) {
            joins += "CROSS JOIN ${endProbe(hop.rows, hop.edge, hop.near, from)}"
            from = "${hop.edge}.${hop.far}"
            reached += from
        }
        // Every earlier hop's edge must differ from every later one's, which gives n(n - 1) / 2
        // conditions: three hops give r1 <> r2, r1 <> r3 and r2 <> r3.
        val distinct = walk.hops.indices.flatMap { i -> (0 until i).map { j -> "${walk.hops[j].edge}.eid <> ${walk.hops[i].edge}.eid" } }
        return Triple(joins, reached, distinct)
    }

    // ---------------------------------------------------------------------------------------------
    // Support types
    // ---------------------------------------------------------------------------------------------

    /** A property the graph indexes: its JSON key, and the type of the values the index holds. */
    data class IndexedProperty(val jsonKey: String, val leafType: String)

    /**
     * One hop of a [Walk]: the edge alias [edge] over [rows], entered at its column [near] and left at [far].
     */
    class Hop(val edge: String, val rows: String, val near: String, val far: String)

    /**
     * A variable-length walk: a recursive query named [step] that repeats [hops] from the node id [from] between
     * [min] and [max] times (no bound when null), under [conditions], ending at the node id [to]; [backwards] when
     * the walk runs against the pattern's writing; [name] is the FROM item's alias.
     */
    class Walk(
        val step: String,
        val hops: List<Hop>,
        val min: Int,
        val max: Int?,
        val conditions: List<String>,
        val from: String,
        val to: String,
        val backwards: Boolean,
        val name: String,
    )

    /** A [Walk] as SQL: its FROM item, the condition that joins its end, and the ids of its edges and nodes. */
    class Walked(val from: String, val on: String, val eids: String, val nids: String)

    // ---------------------------------------------------------------------------------------------
    // Hooks: values and parameters
    // ---------------------------------------------------------------------------------------------

    /** [value], a constant, as JSON. */
    protected abstract fun literalJson(value: Any?): String

    /** The parameter bound at [marker], given as the JSON [text] (null inside a procedure), as JSON. */
    protected abstract fun parameterJson(marker: String, text: String?): String

    /** [value] written as the JSON text a parameter is bound to. */
    protected abstract fun parameterText(value: Any?): String

    /** The parameter bound at [marker] as a count, for SKIP and LIMIT. */
    protected abstract fun parameterCount(marker: String): String

    /** [sql], a SQL number, text or truth value, as JSON. */
    protected abstract fun scalar(sql: String): String

    /** [sql], a number, as a float. */
    protected abstract fun float(sql: String): String

    /** [json] as a SQL number; NULL when it holds no number. */
    protected abstract fun number(json: String): String

    /** [json] as SQL text; NULL when it holds no string. */
    protected abstract fun text(json: String): String

    /** [json] as a SQL truth value; NULL when it holds no boolean. */
    protected abstract fun boolOf(json: String): String

    /** Whether [json] holds an integer. */
    protected abstract fun integral(json: String): String

    /** The name of [json]'s type: `object`, `array`, `string`, `number`, `boolean` or `null`. */
    protected abstract fun typeOf(json: String): String

    /** Whether [json] is SQL NULL or JSON `null`. */
    protected abstract fun isJsonNull(json: String): String

    /** [json], with JSON `null` as SQL NULL. */
    protected abstract fun nullIfJsonNull(json: String): String

    /** [json] as a whole number within a Long's range, else NULL. */
    protected abstract fun keyValue(json: String): String

    /** The id [json] holds, under [key] when given. */
    protected abstract fun idOf(json: String, key: String?): String

    /** [value] in the form comparisons and the other hooks take. */
    protected abstract fun comparable(value: Value.Json): String

    /** [json] in the form that keeps a map's keys in the order written. */
    protected abstract fun orderedJson(json: String): String

    /** Whether [json] is NaN itself, or null where no value can be NaN. */
    protected abstract fun bareNaN(json: String): String?

    // ---------------------------------------------------------------------------------------------
    // Hooks: equality and order
    // ---------------------------------------------------------------------------------------------

    /** Whether [x] and [y] are the same JSON value. */
    protected open fun jsonEquals(x: String, y: String): String = "($x = $y)"

    /** Whether [x] equals [y], whose value is known to be [given]. */
    protected open fun givenEquals(x: String, y: String, given: Any): String =
        if (given is Map<*, *> || given is Iterable<*> || given is Array<*>) deepEquals(x, y) else jsonEquals(x, y)

    /** Whether the item [x] at [position] (from 1) of a list known to be [given] equals [y], as [equal] tells for any item. */
    protected open fun givenItemEquals(x: String, y: String, position: String, given: List<*>, equal: String): String = equal

    /** [x] = [y] in three values, pair by pair through lists and maps, [equals] comparing two scalars. */
    protected abstract fun nullsEqual(x: String, y: String, equals: (String, String) -> String): String

    /** Whether [json] holds a null anywhere. */
    protected abstract fun holdsNull(json: String): String

    /** [x] [operator] [y] for two values of one kind: numbers, strings or booleans. */
    protected abstract fun ordered(x: String, operator: String, y: String): String

    /** -1, 0 or 1 as the list [x] sorts before, with or after the list [y]; NULL where they do not order. */
    protected abstract fun listOrder(x: String, y: String): String

    /** The key [json] sorts by among values of its kind. */
    protected abstract fun sortKey(json: String): String

    /** The key the list [json] sorts by among lists. */
    protected abstract fun listSortKey(json: String): String

    /** [text] in the order of its bytes. */
    protected abstract fun bytewise(text: String): String

    /** The least ([min]) or greatest value of [value] over a group, by [key] when given. */
    protected abstract fun extreme(value: String, min: Boolean, key: String?): String

    // ---------------------------------------------------------------------------------------------
    // Hooks: arithmetic
    // ---------------------------------------------------------------------------------------------

    /** [a] + [b]: numbers, lists or strings; [given] holds the operands' values where known. */
    protected abstract fun add(a: String, b: String, given: Pair<Any?, Any?>): String

    /** [a] [operator] [b] for two numbers, `-`, `*`, `/` (a float's division) or `^`, as JSON. */
    protected open fun arithmetic(a: String, b: String, operator: String): String = when (operator) {
        "/" -> scalar(float("(${number(a)} / ${divisor(number(b))})"))
        "^" -> scalar(float("power(${number(a)}, ${number(b)})"))
        else -> scalar("(${number(a)} $operator ${number(b)})")
    }

    /** [a] % [b] for two numbers, as JSON. */
    protected open fun remainder(a: String, b: String): String = scalar(modulo(number(a), divisor(number(b))))

    /** The SQL number [number] as a divisor: a store whose division by zero gives NULL fails there. */
    protected open fun divisor(number: String): String = number

    /** [a] % [b], two SQL numbers. */
    protected abstract fun modulo(a: String, b: String): String

    /** The sum of [json] over a group, as JSON; [distinct] is `DISTINCT ` or empty. */
    protected abstract fun sum(json: String, distinct: String): String

    /** The sign of [number], -1, 0 or 1. */
    protected open fun signOf(number: String): String = "sign($number)"

    /** [number] rounded half away from zero to [precision] places. */
    protected open fun roundPlaces(number: String, precision: String): String = "round($number, CAST($precision AS integer))"

    /** [number] rounded to [precision] places by [mode]. */
    protected open fun roundTo(number: String, precision: String, mode: RoundingMode): String = shared(number, precision) { (x, places) ->
        val scale = "power(CAST(10 AS numeric), CAST($places AS integer))"
        // abs() makes UP, DOWN and the half modes act on the magnitude, and sign() restores the
        // sign afterwards. CEILING and FLOOR act on the signed value.
        val shifted = "abs($x) * $scale"
        when (mode) {
            RoundingMode.HALF_UP -> roundPlaces(x, places)
            // Away from zero: -1.21 at one place gives -1 * ceil(12.1) / 10 = -1.3.
            RoundingMode.UP -> "(sign($x) * ceil($shifted) / $scale)"
            RoundingMode.DOWN -> "(sign($x) * floor($shifted) / $scale)"
            RoundingMode.CEILING -> "(ceil($x * $scale) / $scale)"
            RoundingMode.FLOOR -> "(floor($x * $scale) / $scale)"
            // Half-way values go toward zero: 2.5 gives ceil(2.0) = 2, and 2.6 gives ceil(2.1) =
            // 3.
            RoundingMode.HALF_DOWN -> "(sign($x) * ceil($shifted - 0.5) / $scale)"
            // Half-way values go to the even neighbour: 2.5 gives 2 + mod(2, 2) = 2, and 3.5 gives
            // 3 + mod(3, 2) = 4. Values off the half use round().
            RoundingMode.HALF_EVEN ->
                "(sign($x) * CASE WHEN $shifted - floor($shifted) = 0.5 THEN floor($shifted) + mod(floor($shifted), 2) ELSE round($shifted) END / $scale)"
            // The value comes back unchanged when it already has no digits past the places;
            // otherwise evaluation fails with the value.
            RoundingMode.UNNECESSARY ->
                "CASE WHEN $x * $scale = floor($x * $scale) THEN $x ELSE ${failure("round() was told that no rounding is needed, and it is for", x)} END"
        }
    }

    /** The float the mathematical function [name] gives for [numbers], SQL numbers. */
    protected abstract fun math(name: String, numbers: List<String>): String

    // ---------------------------------------------------------------------------------------------
    // Hooks: strings
    // ---------------------------------------------------------------------------------------------

    /** Whether the text [a] starts with the text [b]. */
    protected abstract fun startsWith(a: String, b: String): String

    /** Whether the text [a] ends with the text [b]. */
    protected abstract fun endsWith(a: String, b: String): String

    /** Whether the text [a] contains the text [b]. */
    protected abstract fun containsText(a: String, b: String): String

    /** Whether the whole [text] matches the Java regular expression [pattern]. */
    protected abstract fun matches(text: String, pattern: String): String

    /** [text] split at each [separator], a list of strings as JSON. */
    protected abstract fun split(text: String, separator: String): String

    /** [text] reversed. */
    protected abstract fun reverseText(text: String): String

    /** The last [count] characters of [text]. */
    protected abstract fun rightText(text: String, count: String): String

    /** A random UUID as text. */
    protected abstract fun uuid(): String

    /** The store's own form of the one-argument function [name] (lower case) of [json], or null to leave it to the base. */
    protected abstract fun function(name: String, json: String): String?

    // ---------------------------------------------------------------------------------------------
    // Hooks: lists and maps
    // ---------------------------------------------------------------------------------------------

    /** A JSON list of [items]. */
    protected abstract fun jsonArray(items: List<String>): String

    /** A JSON map of [entries], keeping their order. */
    protected abstract fun jsonObject(entries: List<Pair<String, String>>): String

    /** The map [json] with [entries] set on it. */
    protected abstract fun withEntries(json: String, entries: List<Pair<String, String>>): String

    /** The value under [key] in the map [json]. */
    protected abstract fun propertyOf(json: String, key: String): String

    /** The item at the JSON number [index] of the list [json]. */
    protected abstract fun element(json: String, index: String): String

    /** The value under the JSON string [key] of the map [json]. */
    protected abstract fun keyed(json: String, key: String): String

    /** The items of the list [json] as rows named [alias], with columns `item` and `item_no` (from 1). */
    protected abstract fun elements(json: String, alias: String): String

    /** The item at [index] of the list [json]. */
    protected abstract fun itemAt(json: String, index: Int): String

    /** The length of the list [json]. */
    protected abstract fun listSize(json: String): String

    /** The list of integers from [from] to [to] by [step], SQL numbers. */
    protected abstract fun range(from: String, to: String, step: String): String

    /** The list [list] with each item's first occurrence only. */
    protected abstract fun distinctItems(list: String, temporal: Boolean): String

    /** The items of [list] at the first position of each distinct value in [identities]. */
    protected abstract fun firstOfEach(list: String, identities: String): String

    /** [value] over a group as a list, nulls kept, in [order] when given. */
    protected abstract fun aggregateList(value: String, order: String?): String

    /** [value] over a group as a list, nulls left out, in [order] when given. */
    protected abstract fun collect(value: String, order: String?): String

    /** The texts [text] over a group, joined in [order]. */
    protected abstract fun joinedTexts(text: String, order: String): String

    /**
     * [initial] folded over the items of [list] by [step], through a recursive query named [name]. [context] and
     * [contextStep] serve a store whose loop cannot read the row: the row's values as JSON, and the step reading them
     * from a field of it.
     */
    protected abstract fun reduce(
        name: String,
        initial: String,
        list: String,
        step: (acc: String, item: String) -> String,
        context: () -> String,
        contextStep: (field: String, acc: String, item: String) -> String,
    ): String

    // ---------------------------------------------------------------------------------------------
    // Hooks: the graph
    // ---------------------------------------------------------------------------------------------

    /** Whether the labels column [labels] holds [label]. */
    protected abstract fun hasLabel(labels: String, label: String): String

    /** The FROM item of [table]'s row named [row] whose [key] column is [id]. */
    protected abstract fun keyJoin(table: String, row: String, key: String, id: String): String

    /** The FROM item of the rows of [rows], each named [row], whose [end] column is [id]. */
    protected abstract fun endProbe(rows: String, row: String, end: String, id: String): String

    /** A condition the store's index on [property] answers, that holds where [property] equals [value]; null for none. */
    protected abstract fun indexedEquality(property: String, value: String, of: IndexedProperty?): String?

    /** [indexedEquality] for a value of any kind, [scalar] when it is known to be neither a list nor a map. */
    protected abstract fun indexedEqualityOfAny(property: String, value: String, of: IndexedProperty?, scalar: Boolean): String?

    /** The node [node] as JSON: its properties and its stamp. */
    protected abstract fun nodeJson(node: Value.Node): String

    /** The ids [ids] as a JSON list of maps, each holding its id under [key]. */
    protected abstract fun idTokens(ids: String, key: String): String

    /** [walk] as SQL. */
    protected abstract fun walk(walk: Walk): Walked

    /** An empty list of ids. */
    protected abstract val noIds: String

    /** A list of the one id [id]. */
    protected abstract fun ids(id: String): String

    /** The id lists [lists] joined. */
    protected abstract fun joinIds(lists: List<String>): String

    /** The JSON list of ids [json] as a list of ids. */
    protected abstract fun storeIds(json: String): String

    /** Whether [list] holds [id]. */
    protected abstract fun idIn(id: String, list: String): String

    /** Whether the id lists [a] and [b] share an id. */
    protected abstract fun idsOverlap(a: String, b: String): String

    /** The length of the id list [list], as JSON. */
    protected abstract fun idCount(list: String): String

    /** The ids of [list] as rows named [alias], with columns `id` and `ord`. */
    protected abstract fun idRows(list: String, alias: String): String

    /** The number of a row in its query. */
    protected abstract val rowNumber: String

    /** A one-row query of [columns] that the planner keeps apart. */
    protected abstract fun boundSelect(columns: String): String

    /** The clauses that skip [skip] rows and keep [limit], each null when absent. */
    protected abstract fun page(skip: String?, limit: String?): List<String>

    // ---------------------------------------------------------------------------------------------
    // Hooks: writes
    // ---------------------------------------------------------------------------------------------

    /** The statement that runs [program]. */
    protected abstract fun procedure(program: List<ProcedureStep>): String

    /** The statements that hand the rows of [query] to the caller. */
    protected abstract fun returnRows(query: String): List<String>

    /** The statement that fails with [message]. */
    protected abstract fun raise(message: String): String

    /** An expression that fails with [message] and [value] when evaluated. */
    protected abstract fun failure(message: String, value: String): String

    /** The JSON list [list] with [item] after its items. */
    protected abstract fun appended(list: String, item: String): String

    /** An empty kept list. */
    protected abstract fun emptyKept(): String

    /** The statement that keeps [item] in [list]. */
    protected abstract fun keep(list: String, item: String): String

    /** The kept [list] as a JSON list. */
    protected abstract fun keptRows(list: String): String

    /** [json] without its null entries. */
    protected abstract fun stripNulls(json: String): String

    /** The properties [props] with the map [map] set on them, nulls removing. */
    protected abstract fun merged(props: String, map: String): String

    /** The labels column [labels] without [label]. */
    protected abstract fun withoutLabel(labels: String, label: String): String

    /** Whether the store carries NaN and the infinities through a statement that writes ([writes]) or reads. */
    protected abstract fun nonFiniteWorkedOut(writes: Boolean): Boolean

    /** Refuses [parameters] holding NaN or an infinity for a statement that writes, where the store cannot keep them. */
    protected abstract fun refuseNonFiniteWrite(parameters: Map<String, Any?>)

    // ---------------------------------------------------------------------------------------------
    // Hooks: temporal values
    // ---------------------------------------------------------------------------------------------

    /** The store's SQL for temporal values. */
    protected abstract val temporalSql: TemporalSql

    // ---------------------------------------------------------------------------------------------
    // Translation
    // ---------------------------------------------------------------------------------------------

    /**
     * Rows being built: FROM items (the first a table or subquery, the rest joins), conditions, the variables bound
     * over them, the expressions that give the rows' order, and values known for expressions of a projection.
     */
    private data class Frame(
        val from: List<String> = emptyList(),
        val where: List<String> = emptyList(),
        val names: Map<String, Value> = emptyMap(),
        val order: List<String> = emptyList(),
        val known: Map<Expression, Value> = emptyMap(),
        /** The outer variables a subquery sees, which every WITH in it carries on. */
        val seed: Map<String, Value> = emptyMap(),
    ) {
        /**
         * The first FROM item stands alone and each later one follows CROSS JOIN; items joined
         * another way, such as LEFT JOIN LATERAL, are appended directly.
         */
        fun joined(item: String) = copy(from = if (from.isEmpty()) listOf(item) else from + "CROSS JOIN $item")
        fun where(condition: String) = copy(where = where + condition)
        fun bound(name: String, value: Value) = copy(names = names + (name to value))
    }

    /**
     * A query's SQL, its branches joined by UNION, and its columns; a subquery's reads the variables of [scope], and
     * its clauses stand for their rows when they are [reading] clauses alone.
     */
    private fun query(query: Query, scope: Frame = Frame(), reading: Boolean = false): Pair<String, List<ResultColumn>> {
        val parts = (listOf(query.clauses) + query.unions.map { it.clauses }).map { part(it, scope, reading) }
        if (parts.size == 1) return parts.single()
        if (parts.any { part -> part.second.map { it.name } != parts.first().second.map { it.name } }) {
            throw CompilerException("The parts of a UNION return the same columns, as in Cypher: ${parts.joinToString(" and ") { part -> part.second.joinToString(", ") { it.name } }} differ.")
        }
        // A column whose kind differs between the parts holds a value.
        val columns = parts.first().second.mapIndexed { i, column -> if (parts.all { it.second[i] == column }) column else column.copy(kind = ColumnKind.VALUE) }
        if (query.unions.map { it.all }.distinct().size > 1) throw CompilerException("A query joins its parts with UNION or with UNION ALL, not both, as in Cypher.")
        // Each part is wrapped as a FROM item, so its own ORDER BY or paging stays inside it.
        val all = parts.joinToString("\nUNION ALL\n") { "SELECT * FROM (\n${it.first.indent()}\n) ${alias("up")}" }
        // Whether UNION or UNION ALL is meant is read from the first union, the check above having
        // made them all the same.
        if (query.unions.first().all) return all to columns
        // UNION keeps each row once: the first of its copies.
        val row = alias("un")
        val key = comparable(Value.Json("b.result", ordered = true))
        return "SELECT $row.result FROM (SELECT b.result, ROW_NUMBER() OVER (PARTITION BY $key ORDER BY $key) AS n " +
            "FROM (\n${all.indent()}\n) b) $row WHERE $row.n = 1" to columns
    }

    /**
     * One part of a query, over the variables of [scope]: its SQL and its columns, as [returning] makes them of its
     * RETURN; the rows of its clauses when they are [reading] clauses alone.
     */
    private fun part(
        clauses: List<Clause>,
        scope: Frame = Frame(),
        reading: Boolean = false,
        returning: (Frame, Projection) -> Pair<String, List<ResultColumn>> = ::returned,
    ): Pair<String, List<ResultColumn>> {
        var frame = scope
        for ((index, clause) in clauses.withIndex()) {
            frame = when (clause) {
                is Clause.Match -> match(frame, clause)
                is Clause.Unwind -> unwind(frame, clause)
                is Clause.With -> with(frame, clause)
                is Clause.Return -> {
                    // RETURN must be the last clause.
                    if (index != clauses.lastIndex) throw CompilerException("RETURN ends a query, as in Cypher: follow it with nothing but UNION.")
                    return returning(frame, clause.projection)
                }
                is Clause.Call -> call(frame, clause)
                else -> throw CompilerException("${clause::class.simpleName} is not compiled to SQL yet.")
            }
        }
        // A subquery's reading clauses stand for their rows.
        if (reading) return select(frame, emptyList()) to emptyList()
        // A query whose clauses only read must end with RETURN unless it is a subquery that stands
        // for its rows.
        throw CompilerException("A query that reads ends with RETURN, as in Cypher.")
    }

    // ---------------------------------------------------------------------------------------------
    // MATCH and UNWIND
    // ---------------------------------------------------------------------------------------------

    private fun match(frame: Frame, match: Clause.Match): Frame {
        if (!match.optional) return patterns(frame, match)
        // An optional match joins its rows to each row before it, or a row of nulls.
        val inner = patterns(Frame(names = frame.names), match)
        val row = alias("o")
        val columns = mutableListOf<Pair<String, String>>()
        // Only variables the optional match introduces are carried out of the lateral subquery.
        // Those bound before keep their outer columns, which the LEFT JOIN cannot null.
        val added = inner.names.filterKeys { it !in frame.names }.mapValues { (_, value) -> carried(value, row, columns) }
        val query = select(inner, columns)
        val item = "LEFT JOIN ${lateral(query, row, false, emptyList())} ON TRUE"
        // With nothing before it, an OPTIONAL MATCH joins to a one-row source, so when nothing
        // matches it still yields one row of nulls.
        val from = if (frame.from.isEmpty()) listOf("(SELECT 1 AS one) ${alias("u")}", item) else frame.from + item
        return frame.copy(from = from, names = frame.names + added)
    }

    /** [frame] joined to the patterns of [match], each relationship matched once, and filtered by its WHERE. */
    private fun patterns(frame: Frame, match: Clause.Match): Frame {
        val relationships = mutableListOf<String>()
        val walks = mutableListOf<String>()
        // A shortest path is chosen among the matches that pass the WHERE: the last pattern's shortest path applies it.
        val within = match.where.takeIf { match.patterns.last().shortest != null }
        // Only the last pattern gets the WHERE, and only when it is a shortest path.
        var matched = match.patterns.fold(frame) { f, pattern -> pattern(f, pattern, relationships, walks, within.takeIf { pattern === match.patterns.last() }) }
        // Each pair of single-hop relationships must differ: for three relationships that is r1 <>
        // r2, r1 <> r3 and r2 <> r3.
        for (i in relationships.indices) for (j in 0 until i) matched = matched.where("${relationships[j]} <> ${relationships[i]}")
        for (i in walks.indices) {
            // A single-hop relationship may not reappear inside any walk, and no two walks may
            // share an edge, so each relationship is matched once across the whole MATCH.
            for (relationship in relationships) matched = matched.where("NOT ${idIn(relationship, walks[i])}")
            for (j in 0 until i) matched = matched.where("NOT ${idsOverlap(walks[j], walks[i])}")
        }
        return match.where?.takeIf { within == null }?.let { matched.where(bool(expression(it, matched))) } ?: matched
    }

    /**
     * [frame] joined to the nodes and relationships of [pattern], with its path bound to its variable; [relationships]
     * gathers the ids of its relationships, and [walks] the id lists of its walks; a shortest path is chosen among the
     * matches that pass [where].
     */
    private fun pattern(frame: Frame, pattern: Pattern, relationships: MutableList<String>, walks: MutableList<String>, where: Expression?): Frame {
        if (pattern.shortest != null) return shortest(frame, pattern, where)
        val traced = traced(frame, pattern, relationships, walks)
        return pattern.variable?.let { traced.frame.bound(it, traced.path) } ?: traced.frame
    }

    /** A pattern's rows, the path each matches, and its first and last nodes. */
    private class Traced(val frame: Frame, val path: Value.Path, val first: Value.Node, val last: Value.Node)

    /** [frame] joined to the nodes and relationships of [pattern], with the path it matches. */
    private fun traced(frame: Frame, pattern: Pattern, relationships: MutableList<String>, walks: MutableList<String>): Traced {
        // Starts at a node bound already, when there is one; a group of several relationships is walked forwards.
        val bound = pattern.nodes.indexOfFirst { node -> node.variable?.let { frame.names[it] } is Value.Node }.coerceAtLeast(0)
        /**
         * A group of more than one relationship before the bound node would have to be walked
         * backwards, and walked() reverses only a single hop. Such a pattern therefore starts at
         * its first node.
         */
        val start = if (pattern.relationships.take(bound).any { (it.group?.pattern?.relationships?.size ?: 1) > 1 }) 0 else bound
        val (started, first) = node(frame, pattern.nodes[start], null)
        val nodes = MutableList<Value.Node?>(pattern.nodes.size) { null }.also { it[start] = first }
        // The ids of each relationship's edges, and of the nodes it reaches when it walks.
        val steps = MutableList<Pair<String, String?>?>(pattern.relationships.size) { null }
        var f = started
        for (i in start until pattern.relationships.size) {
            val (next, reached, step) = step(f, nodes[i]!!, pattern.relationships[i], false, pattern.nodes[i + 1], relationships, walks)
            f = next
            nodes[i + 1] = reached
            steps[i] = step
        }
        for (i in start - 1 downTo 0) {
            val (next, reached, step) = step(f, nodes[i + 1]!!, pattern.relationships[i], true, pattern.nodes[i], relationships, walks)
            f = next
            nodes[i] = reached
            steps[i] = step
        }
        /**
         * The path's node ids are the first node, then for each relationship either the nodes its
         * walk reached or the one node a hop reached. Its edge ids follow the same order, so both
         * lists read in the pattern's order whichever way it was walked.
         */
        val nids = listOf(ids(nodes.first()!!.nid)) + steps.mapIndexed { i, step -> step!!.second ?: ids(nodes[i + 1]!!.nid) }
        val eids = steps.map { it!!.first }
        return Traced(f, Value.Path(joinIds(nids), if (eids.isEmpty()) noIds else joinIds(eids)), nodes.first()!!, nodes.last()!!)
    }

    /**
     * One relationship of a pattern from the node [from], as [hop] or [walked] take it: the rows, the node reached, and
     * the ids of the relationship's edges and, for a walk, of the nodes it reaches.
     */
    private fun step(
        frame: Frame,
        from: Value.Node,
        relationship: RelationshipPattern,
        reversed: Boolean,
        to: NodePattern,
        relationships: MutableList<String>,
        walks: MutableList<String>,
    ): Triple<Frame, Value.Node, Pair<String, String?>> {
        if (relationship.range != null) return walked(frame, from, relationship, reversed, to, walks)
        val (next, reached) = hop(frame, from, relationship, reversed, to, relationships)
        return Triple(next, reached, ids(relationships.last()) to null)
    }

    /**
     * The variable-length relationship or quantified group [relationship] walked from the node [from] to the node [to]
     * stands for, [reversed] when against the pattern's writing: the rows, the node reached, and the ids of the walk's
     * edges and of the nodes it reaches, in the pattern's order. [walks] gathers the ids of its edges.
     */
    private fun walked(
        frame: Frame,
        from: Value.Node,
        relationship: RelationshipPattern,
        reversed: Boolean,
        to: NodePattern,
        walks: MutableList<String>,
    ): Triple<Frame, Value.Node, Pair<String, String?>> {
        // A variable-length relationship walks as a group of one relationship.
        val group = relationship.group?.pattern
            ?: Pattern(null, List(2) { NodePattern(null, emptyList(), null) }, listOf(relationship.copy(variable = null, range = null)))
        // Walking against the pattern's writing swaps OUTGOING and INCOMING; EITHER stays as it
        // is.
        val hops = group.relationships.map { inner ->
            val direction = if (!reversed) inner.direction else when (inner.direction) {
                Direction.OUTGOING -> Direction.INCOMING
                Direction.INCOMING -> Direction.OUTGOING
                Direction.EITHER -> Direction.EITHER
            }
            oriented(alias("r"), direction, inner.types)
        }
        // The group's nodes: where each step enters and where each hop leaves; a reversed group is of one hop.
        val ids = if (reversed) listOf("${hops[0].edge}.${hops[0].far}", "${hops[0].edge}.${hops[0].near}")
        else listOf("${hops[0].edge}.${hops[0].near}") + hops.map { "${it.edge}.${it.far}" }
        // The group's conditions gather in a frame of their own and become the walk's per-step
        // conditions rather than the outer WHERE.
        var inner = Frame(names = frame.names)
        group.nodes.forEachIndexed { k, pattern ->
            val node = nodeOf(ids[k])
            pattern.variable?.let { inner = inner.bound(it, node) }
            // The group's nodes are read through subqueries by id, as each step of the walk
            // reaches them.
            inner = properties(pattern.labels.fold(inner) { f, label -> f.where(hasLabel(node.labels, label)) }, node.props, pattern.properties)
        }
        group.relationships.forEachIndexed { j, pattern ->
            val row = hops[j].edge
            val edge = Value.Relationship("$row.eid", "$row.src", "$row.dst", "$row.type", "$row.props")
            pattern.variable?.let { inner = inner.bound(it, edge) }
            inner = properties(inner, edge.props, pattern.properties)
        }
        relationship.group?.where?.let { inner = inner.where(bool(expression(it, inner))) }
        val (ended, end) = node(frame, to, null)
        val range = relationship.range!!
        // A range with no lower bound starts at 1; no upper bound leaves the walk unbounded.
        val walked = walk(Walk(alias("wk"), hops, range.min ?: 1, range.max, inner.where, from.nid, end.nid, reversed, alias("w")))
        var f = ended.joined(walked.from).where(walked.on)
        walks += walked.eids
        if (relationship.group == null) {
            relationship.variable?.let { name ->
                // A list of relationships bound already is the one the walk takes.
                val bound = frame.names[name]
                // A variable that already holds a list of relationships must equal the walk's
                // edges, in order.
                f = if (bound is Value.Entities) f.where(jsonEquals(idsJson(walked.eids), idsJson(bound.ids))) else f.bound(name, Value.Entities(walked.eids, true))
            }
        } else {
            // Past its group, each variable of the group holds what it matched at each step: its place k in the group
            // is the place k of each step's nodes, from the walk's first, or of each step's relationships.
            val count = number(idCount(walked.eids))
            // Place k of a group of s relationships sits at the list places ord (from 1) with ord
            // > k, ord - k <= count and (ord - 1 - k) mod s = 0, where count is the walk's number
            // of edges. With two relationships over two steps (count 4), relationships at k = 0
            // take places 1 and 3 and at k = 1 places 2 and 4; in the node list, k = 0 takes 1 and
            // 3 and k = 2 takes 3 and 5.
            fun steps(list: String, k: Int, relationships: Boolean) = Value.Entities(storeIds(idsJson(list) { ord ->
                "$ord > $k AND $ord - $k <= $count AND ${modulo("($ord - 1 - $k)", "${group.relationships.size}")} = 0"
            }), relationships)
            // The node list starts with the walk's first node. That is the end node when reversed,
            // as a reversed walk starts from the pattern's later node.
            val nodes = joinIds(listOf(ids(if (reversed) end.nid else from.nid), walked.nids))
            group.nodes.forEachIndexed { k, node -> node.variable?.let { f = f.bound(it, steps(nodes, k, false)) } }
            group.relationships.forEachIndexed { k, edge -> edge.variable?.let { f = f.bound(it, steps(walked.eids, k, true)) } }
        }
        return Triple(f, end, walked.eids to walked.nids)
    }

    /** The node whose id is [id], its columns read by subqueries. */
    private fun nodeOf(id: String): Value.Node {
        // Each column gets a fresh alias, so several reads of the same node never clash.
        fun column(name: String) = alias("k").let { row -> "(SELECT $row.$name FROM $nodes $row WHERE $row.nid = $id)" }
        return Value.Node(id, column("labels"), column("props"), column("stamp"))
    }

    /** The member of [entities] whose id the JSON [id] holds, its columns read by subqueries, each null where [id] is. */
    private fun member(entities: Value.Entities, id: String): Value {
        // An id that is no whole number within a Long's range leaves every column null.
        val key = keyValue(id)
        if (!entities.relationships) return nodeOf(key)
        fun column(name: String) = alias("k").let { row -> "(SELECT $row.$name FROM $edges $row WHERE $row.eid = $key)" }
        return Value.Relationship(key, column("src"), column("dst"), column("type"), column("props"))
    }

    /**
     * [frame] joined to the shortest matches of [pattern], one variable-length relationship, between each pair of its
     * end nodes, among the matches that pass [where]: one of them, or all for allShortestPaths.
     */
    private fun shortest(frame: Frame, pattern: Pattern, where: Expression?): Frame {
        // Exactly one variable-length relationship, not a quantified group.
        val relationship = pattern.relationships.singleOrNull()
        if (relationship?.range == null || relationship.group != null) {
            throw CompilerException("shortestPath() and allShortestPaths() take two nodes and one variable-length relationship between them, as in Cypher.")
        }
        // The shortest path is traced on a frame of its own, holding only the outer names. Its
        // relationships and walks are gathered apart from the MATCH's other patterns.
        val traced = traced(Frame(names = frame.names), pattern, mutableListOf(), mutableListOf())
        val row = alias("sp")
        val columns = mutableListOf<Pair<String, String>>()
        val found = traced.frame.names + listOfNotNull(pattern.variable?.let { it to traced.path })
        // The WHERE filters matches before ranking, so the shortest path chosen is the shortest
        // among those that pass it.
        val kept = where?.let { traced.frame.copy(names = found).let { f -> f.where(bool(expression(it, f))) } } ?: traced.frame
        val added = found.filterKeys { it !in frame.names }.mapValues { (_, value) -> carried(value, row, columns) }
        // ROW_NUMBER keeps exactly one shortest match per pair. RANK keeps every match tied at the
        // least length, for allShortestPaths.
        val rank = if (pattern.shortest == Pattern.Shortest.ONE) "ROW_NUMBER()" else "RANK()"
        // Matches are ranked within each pair of end nodes by their number of edges, fewest first.
        columns += "$rank OVER (PARTITION BY ${traced.first.nid}, ${traced.last.nid} ORDER BY ${number(idCount(traced.path.eids))})" to "rk"
        val ranked = alias("sr")
        val query = "SELECT * FROM (\n${select(kept, columns).indent()}\n) $ranked WHERE $ranked.rk = 1"
        return frame.copy(from = frame.from.ifEmpty { listOf("(SELECT 1 AS one) ${alias("u")}") }).joined(lateral(query, row, false, emptyList())).copy(names = frame.names + added)
    }

    /** The node [pattern] stands for, joined where it is new: reached as the node id [reached], or scanned. */
    private fun node(frame: Frame, pattern: NodePattern, reached: String?): Pair<Frame, Value.Node> {
        val bound = pattern.variable?.let { frame.names[it] }
        val (joined, node) = if (bound != null) {
            // A pattern cannot match through a variable that holds a list or another value.
            if (bound !is Value.Node) throw CompilerException("${pattern.variable} holds a value here, and a pattern takes it as a node: matching through collected nodes is not compiled to SQL yet.")
            (if (reached != null) frame.where("${bound.nid} = $reached") else frame) to bound
        } else {
            val row = alias("n")
            val node = Value.Node("$row.nid", "$row.labels", "$row.props", "$row.stamp")
            // A node reached from a relationship is read by its id; otherwise the whole node table
            // is scanned.
            val f = frame.joined(if (reached == null) "$nodes $row" else keyJoin(nodes, row, "nid", reached))
            (pattern.variable?.let { f.bound(it, node) } ?: f) to node
        }
        val labelled = pattern.labels.fold(joined) { f, label -> f.where(hasLabel(node.labels, label)) }
        return properties(labelled, node.props, pattern.properties) to node
    }

    /**
     * The relationship [relationship] from the node [from] and the node it reaches, [to]; [reversed] when the
     * pattern is walked against its writing.
     */
    private fun hop(
        frame: Frame,
        from: Value.Node,
        relationship: RelationshipPattern,
        reversed: Boolean,
        to: NodePattern,
        relationships: MutableList<String>,
    ): Pair<Frame, Value.Node> {
        val direction = if (!reversed) relationship.direction else when (relationship.direction) {
            Direction.OUTGOING -> Direction.INCOMING
            Direction.INCOMING -> Direction.OUTGOING
            Direction.EITHER -> Direction.EITHER
        }
        val bound = relationship.variable?.let { frame.names[it] }
        var f = frame
        val edge: Value.Relationship
        val far: String
        if (bound != null) {
            if (bound !is Value.Relationship) throw CompilerException("${relationship.variable} holds a value here, and a pattern takes it as a relationship.")
            edge = bound
            when (direction) {
                // A bound relationship is checked against the node it leaves from instead of being
                // joined again.
                Direction.OUTGOING -> { f = f.where("${edge.src} = ${from.nid}"); far = edge.dst }
                Direction.INCOMING -> { f = f.where("${edge.dst} = ${from.nid}"); far = edge.src }
                Direction.EITHER -> {
                    f = f.where("(${edge.src} = ${from.nid} OR ${edge.dst} = ${from.nid})")
                    // For a self-loop both ends are the same node, so the far end is that node
                    // either way.
                    far = "CASE WHEN ${edge.src} = ${from.nid} THEN ${edge.dst} ELSE ${edge.src} END"
                }
            }
            if (relationship.types.isNotEmpty()) f = f.where(typed(edge.type, relationship.types))
        } else {
            val row = alias("r")
            val hop = oriented(row, direction, relationship.types)
            f = f.joined(endProbe(hop.rows, row, hop.near, from.nid))
            edge = Value.Relationship("$row.eid", "$row.src", "$row.dst", "$row.type", "$row.props")
            far = "$row.${hop.far}"
            relationship.variable?.let { f = f.bound(it, edge) }
        }
        // Every single-hop relationship's id goes into the list that keeps the MATCH's
        // relationships distinct.
        relationships += edge.eid
        return node(properties(f, edge.props, relationship.properties), to, far)
    }

    /** The edges of [types] (any, when empty) as [direction] walks them, entered at `near` and left at `far`. */
    private fun oriented(edge: String, direction: Direction, types: List<String>): Hop {
        // The type filter is put inside the edge source, so that each arm of the EITHER union
        // filters on its own.
        val of = if (types.isEmpty()) "" else " WHERE ${typed("type", types)}"
        // With EITHER every edge appears once from each end, but a self-loop only from its src. An
        // undirected hop thus matches a loop once and any other edge both ways round.
        return when (direction) {
            Direction.OUTGOING -> Hop(edge, if (of.isEmpty()) edges else "(SELECT * FROM $edges$of)", "src", "dst")
            Direction.INCOMING -> Hop(edge, if (of.isEmpty()) edges else "(SELECT * FROM $edges$of)", "dst", "src")
            // Each edge both ways round; a loop once.
            Direction.EITHER -> Hop(
                edge,
                "(SELECT eid, src, dst, type, props, src AS near, dst AS far FROM $edges$of " +
                    "UNION ALL SELECT eid, src, dst, type, props, dst, src FROM $edges WHERE src <> dst${if (of.isEmpty()) "" else " AND ${typed("type", types)}"})",
                "near",
                "far",
            )
        }
    }

    /**
     * One type compares with =, several with IN.
     */
    private fun typed(column: String, types: List<String>) =
        if (types.size == 1) "$column = ${literal(types.single())}" else "$column IN (${types.joinToString(", ") { literal(it) }})"

    /** [frame] kept to the rows whose properties [props] hold the map [map]. */
    private fun properties(frame: Frame, props: String, map: Expression?): Frame = when (map) {
        null -> frame
        is Expression.MapLiteral -> map.entries.fold(frame) { f, (key, value) ->
            f.where(propertyEquals(props, key, expression(value, f), given(value)))
        }
        is Expression.Parameter -> {
            // A parameter used as pattern properties must hold a map when compiling; each of its
            // keys becomes one equality.
            val given = parameters.value(map.name) as? Map<*, *>
                ?: throw CompilerException("\$${map.name} stands for a pattern's properties, and is given no map.")
            val json = parameters.json(map.name)
            given.entries.fold(frame) { f, (key, value) ->
                f.where(propertyEquals(props, key.toString(), Value.Json(nullIfJsonNull(propertyOf(json, key.toString()))), value))
            }
        }
        else -> throw CompilerException("A pattern's properties are a map or a parameter, as in Cypher.")
    }

    /** Whether the property [key] of [props] equals [value], known to be [given]; probing the store's index where it can. */
    private fun propertyEquals(props: String, key: String, value: Value, given: Any?): String {
        val read = propertyOf(props, key)
        val equal = equality(Value.Json(read), value, UNKNOWN, given)
        // A string or boolean takes the plain index probe, and a number the probe for values of
        // any kind with scalar set. Anything else is probed as a value that may be a list or a
        // map.
        val probe = when {
            given is String || given is Boolean -> indexedEquality(read, json(value), null)
            given is Number -> indexedEqualityOfAny(read, json(value), null, true)
            else -> indexedEqualityOfAny(read, json(value), null, false)
        }
        // The index probe only narrows the rows; the equality still decides, so a probe that lets
        // too many through changes nothing.
        return probe?.let { "($it AND $equal)" } ?: equal
    }

    private fun unwind(frame: Frame, unwind: Clause.Unwind): Frame {
        val unwound = expression(unwind.list, frame)
        // Collected nodes or relationships unwind into members read from their tables, in their
        // list order.
        if (unwound is Value.Entities) {
            val (from, item, place) = members(unwound, alias("u"))
            return frame.joined(from).bound(unwind.variable, item).copy(order = frame.order + place)
        }
        val list = json(unwound)
        // A value that is no list unwinds into itself; null into nothing.
        val items = if (given(unwind.list) is List<*>) list else shared(list) { (value) ->
            "CASE WHEN ${typeOf(value)} = 'array' THEN $value WHEN ${isJsonNull(value)} THEN ${comparable(Value.Json(jsonArray(emptyList()), ordered = true))} " +
                "ELSE ${comparable(Value.Json(jsonArray(listOf(value)), ordered = true))} END"
        }
        val row = alias("u")
        // The item's place joins the rows' order, so later clauses keep the UNWIND order.
        return frame.joined(elements(items, row))
            .bound(unwind.variable, itemOf(unwound, nullIfJsonNull("$row.item")))
            .copy(order = frame.order + "$row.item_no")
    }

    // ---------------------------------------------------------------------------------------------
    // WITH and RETURN
    // ---------------------------------------------------------------------------------------------

    /**
     * A projection's rows before their order and page: [sql] read as [row], its items' values, its sort values,
     * values known for expressions of the projection, and the expressions that keep the rows' order before it.
     */
    private class Layer(
        val sql: String,
        val row: String,
        val items: List<Pair<String, Value>>,
        val sorts: List<Pair<Value, Boolean>>,
        val known: Map<Expression, Value>,
        val order: List<String>,
    )

    private fun returned(frame: Frame, projection: Projection): Pair<String, List<ResultColumn>> {
        val layer = layer(frame, projection, null)
        /**
         * Without ORDER BY the rows keep the order of the clauses before.
         */
        val terms = layer.sorts.flatMap { (value, descending) -> sortTerms(value, descending) }.ifEmpty { layer.order }
        /**
         * The result map keeps its keys in the order the RETURN wrote them.
         */
        val result = jsonObject(layer.items.map { (name, value) -> name to raw(value) })
        val sql = listOf("SELECT $result AS result", "FROM (\n${layer.sql.indent()}\n) ${layer.row}") +
            listOfNotNull(terms.takeIf { it.isNotEmpty() }?.let { "ORDER BY ${it.joinToString(", ")}" }) +
            page(projection, frame)
        return sql.joinToString("\n") to layer.items.map { (name, value) -> ResultColumn(name, kindOf(value)) }
    }

    /** How a column holding [value] comes back. */
    private fun kindOf(value: Value): ColumnKind = when (value) {
        is Value.Node -> ColumnKind.NODE
        is Value.Relationship -> ColumnKind.RELATIONSHIP
        is Value.Entities -> if (value.relationships) ColumnKind.RELATIONSHIPS else ColumnKind.NODES
        is Value.Json -> value.temporal?.let { ColumnKind.of(it) } ?: ColumnKind.VALUE
        else -> ColumnKind.VALUE
    }

    private fun with(frame: Frame, with: Clause.With): Frame {
        val layer = layer(frame, with.projection, with.where)
        val terms = layer.sorts.flatMap { (value, descending) -> sortTerms(value, descending) }
        val paged = page(with.projection, frame)
        val subquery = "(\n${layer.sql.indent()}\n) ${layer.row}"
        val next = if (terms.isEmpty() && paged.isEmpty()) {
            // The seed's names survive the projection, so a subquery's outer variables stay
            // readable past its WITH.
            Frame(listOf(subquery), names = frame.seed + layer.items, order = layer.order, known = layer.known, seed = frame.seed)
        } else {
            // The rows in their order, numbered so that later clauses keep it.
            val ordering = terms.ifEmpty { layer.order }
            val row = alias("w")
            // The row number records the chosen order, so that clauses which join more rows later
            // still sort by it.
            val rank = if (ordering.isEmpty()) "" else ", ROW_NUMBER() OVER (ORDER BY ${ordering.joinToString(", ")}) AS ord"
            val sql = (listOf("SELECT ${layer.row}.*$rank", "FROM $subquery") +
                listOfNotNull(ordering.takeIf { it.isNotEmpty() }?.let { "ORDER BY ${it.joinToString(", ")}" }) + paged).joinToString("\n")
            Frame(
                listOf("(\n${sql.indent()}\n) $row"),
                names = frame.seed + layer.items.associate { (name, value) -> name to moved(value, layer.row, row) },
                order = if (ordering.isEmpty()) emptyList() else listOf("$row.ord"),
                known = layer.known.mapValues { moved(it.value, layer.row, row) },
                seed = frame.seed,
            )
        }
        // The WHERE applies to the rows after ORDER BY, SKIP and LIMIT.
        val filtered = with.where?.let { next.where(bool(expression(it, next))) } ?: next
        // What the projection knew of its expressions stays behind, so later clauses evaluate them
        // afresh.
        return filtered.copy(known = emptyMap())
    }

    /** The OFFSET and LIMIT of [projection]. */
    private fun page(projection: Projection, frame: Frame): List<String> = page(projection.skip?.let { count(it, frame) }, projection.limit?.let { count(it, frame) })

    private fun count(expression: Expression, frame: Frame): String = when {
        expression is Expression.Literal && expression.value is Long -> expression.value.toString()
        expression is Expression.Parameter -> parameters.count(expression.name)
        else -> "CAST(${number(json(expression(expression, Frame(known = frame.known))))} AS integer)"
    }

    /** The rows of a WITH or a RETURN, grouped where it aggregates, with their items and sort values as columns. */
    private fun layer(frame: Frame, projection: Projection, where: Expression?): Layer {
        // RETURN * and WITH * take the variables in scope sorted by name, ahead of any items
        // written after the star.
        val items = (if (projection.star) frame.names.keys.sorted().map { Projection.Item(Expression.Variable(it), it) } else emptyList()) + projection.items
        if (items.isEmpty()) throw CompilerException("WITH * and RETURN * take the variables in scope, and there are none, as Cypher refuses.")
        val aggregates = LinkedHashSet<Expression>()
        items.forEach { aggregates(it.expression, aggregates) }
        // WHERE and ORDER BY are searched for aggregates only when the items aggregate, so an
        // aggregate appearing there alone is left for expression() to refuse.
        val grouping = aggregates.isNotEmpty()
        if (grouping) {
            where?.let { aggregates(it, aggregates) }
            projection.orderBy.forEach { aggregates(it.expression, aggregates) }
        }
        val level = if (grouping) grouped(frame, items, aggregates) else frame
        val values = items.map { it.name to expression(it.expression, level) }
        // ORDER BY reads the items by name, and, unless the projection groups, the variables before it.
        val post = Frame(
            names = (if (grouping || projection.distinct) emptyMap() else level.names) + values,
            known = level.known + items.map { it.expression }.zip(values.map { it.second }),
        )
        val sorts = projection.orderBy.map { expression(it.expression, post) to it.descending }

        val row = alias("w")
        val columns = mutableListOf<Pair<String, String>>()
        val carried = mutableMapOf<Value, Value>()
        // A value used twice, say as an item and as a sort key, becomes one column.
        fun carry(value: Value) = carried.getOrPut(value) { carried(value, row, columns, projection.distinct) }
        val itemsOut = values.map { (name, value) -> name to carry(value) }
        val sortsOut = sorts.map { (value, descending) -> carry(value) to descending }
        val knownOut = items.map { it.expression }.zip(itemsOut.map { it.second }).toMap() +
            level.known.filterKeys { it in aggregates }.mapValues { carry(it.value) }
        // Without grouping or DISTINCT, the rows before keep their order through numbered o
        // columns.
        val order = if (grouping || projection.distinct) emptyList() else frame.order.map { expression ->
            val name = "o${columns.size + 1}"
            columns += expression to name
            "$row.$name"
        }
        return Layer(select(level, columns, projection.distinct), row, itemsOut, sortsOut, knownOut, order)
    }

    /** The aggregates in [expression], outside what it evaluates per item of a list. */
    private fun aggregates(expression: Expression, into: MutableSet<Expression>) {
        // The search stops at an aggregate: an aggregate inside another is not collected
        // separately.
        if (isAggregate(expression)) into += expression else children(expression).forEach { aggregates(it, into) }
    }

    /**
     * The groups of [frame] by the items that do not aggregate, with the [aggregates] over each group: a row of
     * columns, with the items and the aggregates known by their expressions.
     */
    private fun grouped(frame: Frame, items: List<Projection.Item>, aggregates: Set<Expression>): Frame {
        // The grouping keys are the items that hold no aggregate.
        val keys = items.filter { item -> mutableSetOf<Expression>().also { aggregates(item.expression, it) }.isEmpty() }
        val inner = alias("q")
        val innerColumns = mutableListOf<Pair<String, String>>()
        // Keys are carried in the comparable form, so GROUP BY puts values that compare equal in
        // one group.
        val innerKeys = keys.map { carried(expression(it.expression, frame), inner, innerColumns, true) }
        // The rows' order before grouping goes into the inner query, where collect can order what
        // it gathers.
        val order = frame.order.map { expression ->
            val name = "o${innerColumns.size + 1}"
            innerColumns += expression to name
            "$inner.$name"
        }.joinToString(", ").ifEmpty { null }
        val calls = aggregates.map { aggregate(it, frame, inner, innerColumns, order) }

        val row = alias("q")
        val columns = mutableListOf<Pair<String, String>>()
        val keyValues = innerKeys.map { carried(it, row, columns) }
        val groupBy = columns.map { it.first }
        val aggregated = calls.map { (sql, value) ->
            val name = "a${columns.size + 1}"
            columns += sql to name
            value("$row.$name")
        }
        val sql = "SELECT ${columns.joinToString(",\n    ") { (sql, name) -> "$sql AS $name" }}\nFROM (\n${select(frame, innerColumns).indent()}\n) $inner" +
            if (groupBy.isEmpty()) "" else "\nGROUP BY ${groupBy.joinToString(", ")}"
        // The keys and aggregates are known by their expressions, so evaluating an item again
        // finds its column through known.
        return Frame(listOf("(\n${sql.indent()}\n) $row"), known = (keys.map { it.expression }.zip(keyValues) + aggregates.zip(aggregated)).toMap())
    }

    /**
     * The aggregate [call] over the rows of [frame], whose arguments it adds to [columns] read as [row]; its SQL, and
     * its value from the column that holds it. [order] orders what a list gathers.
     */
    private fun aggregate(call: Expression, frame: Frame, row: String, columns: MutableList<Pair<String, String>>, order: String?): Pair<String, (String) -> Value> {
        if (call == Expression.CountStar) return "count(*)" to { Value.Json(scalar(it)) }
        val function = call as Expression.Function
        val argument = function.arguments.singleOrNull()?.let { expression(it, frame) }
            ?: throw CompilerException("${function.name}() takes one argument.")
        val distinct = if (function.distinct) "DISTINCT " else ""
        fun column(sql: String): String {
            val name = "g${columns.size + 1}"
            columns += sql to name
            return "$row.$name"
        }
        return when (val name = function.name.lowercase()) {
            "count" -> "count($distinct${column(identity(argument))})" to { Value.Json(scalar(it)) }
            "sum" -> sum(column(json(argument)), distinct) to { Value.Json(it) }
            "avg" -> "avg($distinct${number(column(json(argument)))})" to { Value.Json(scalar(float(it))) }
            "min", "max" -> column(json(argument)).let { value ->
                extreme(value, name == "min", moment(argument, value)) to { Value.Json(it, temporal = (argument as? Value.Json)?.temporal) }
            }
            "collect" -> {
                // Collected nodes and relationships are kept as their ids, in the rows' order or as the rows come, and stay
                // nodes and relationships; they are told apart by their ids.
                if (argument is Value.Node || argument is Value.Relationship) {
                    // Collected nodes and relationships are kept as ids, in the rows' order or,
                    // lacking one, in their row numbers.
                    val ids = comparable(Value.Json(collect(column(scalar(identity(argument))), order ?: column(rowNumber)), ordered = true))
                    // DISTINCT keeps the first occurrence of each id, in that order.
                    val list = if (!function.distinct) ids else firstOfEach(ids, ids)
                    return list to { Value.Entities(storeIds(comparable(Value.Json(it, ordered = true))), argument is Value.Relationship) }
                }
                val items = collect(column(raw(argument)), order)
                val list = if (!function.distinct) items else distinctItems(comparable(Value.Json(items, ordered = true)), false)
                list to { listHolding(it, listOf(argument)) }
            }
            else -> throw CompilerException("${function.name}() is not compiled to SQL yet.")
        }
    }

    /** [value]'s columns added to [columns] under fresh names, and the value read from them as [row]. */
    private fun carried(value: Value, row: String, columns: MutableList<Pair<String, String>>, distinct: Boolean = false): Value {
        // The names come from the column count on entry: the first value of a fresh list is c1,
        // and a node then takes c1_nid, c1_labels, c1_props and c1_stamp.
        val name = "c${columns.size + 1}"
        fun column(sql: String, suffix: String = ""): String {
            columns += sql to "$name$suffix"
            return "$row.$name$suffix"
        }
        return when (value) {
            is Value.Node -> Value.Node(column(value.nid, "_nid"), column(value.labels, "_labels"), column(value.props, "_props"), column(value.stamp, "_stamp"))
            is Value.Relationship -> Value.Relationship(
                column(value.eid, "_eid"), column(value.src, "_src"), column(value.dst, "_dst"), column(value.type, "_type"), column(value.props, "_props"),
            )
            is Value.Bool -> Value.Bool(column(value.sql))
            // Rows told apart by their values compare them in the comparable form.
            is Value.Json -> if (distinct && value.ordered) value.copy(sql = column(comparable(value)), ordered = false) else value.copy(sql = column(value.sql))
            is Value.Path -> Value.Path(column(value.nids, "_nids"), column(value.eids, "_eids"))
            is Value.Entities -> value.copy(ids = column(value.ids, "_ids"))
        }
    }

    /** [value], a value read from columns of [from], read from the same columns of [to]. */
    private fun moved(value: Value, from: String, to: String): Value {
        // Moving w3.c1 from w3 to w5 gives w5.c1. The target's prefix is added even where the SQL
        // does not start with the source's.
        fun read(sql: String) = "$to." + sql.removePrefix("$from.")
        return when (value) {
            is Value.Node -> Value.Node(read(value.nid), read(value.labels), read(value.props), read(value.stamp))
            is Value.Relationship -> Value.Relationship(read(value.eid), read(value.src), read(value.dst), read(value.type), read(value.props))
            is Value.Bool -> Value.Bool(read(value.sql))
            is Value.Json -> value.copy(sql = read(value.sql))
            is Value.Path -> Value.Path(read(value.nids), read(value.eids))
            is Value.Entities -> value.copy(ids = read(value.ids))
        }
    }

    /** A query of [columns] over [frame]'s rows. */
    private fun select(frame: Frame, columns: List<Pair<String, String>>, distinct: Boolean = false): String = buildString {
        append("SELECT ")
        if (distinct) append("DISTINCT ")
        // A query with no columns selects the constant 1 as one, so that the SELECT is still
        // valid.
        append(columns.ifEmpty { listOf("1" to "one") }.joinToString(",\n    ") { (sql, name) -> "$sql AS $name" })
        if (frame.from.isNotEmpty()) append("\nFROM ").append(frame.from.joinToString("\n"))
        if (frame.where.isNotEmpty()) append("\nWHERE ").append(frame.where.joinToString("\n  AND "))
    }

    /** The ORDER BY terms of [value]: its kind, then its key within the kind. */
    private fun sortTerms(value: Value, descending: Boolean): List<String> {
        // sortKey is replaced by a UTC moment for points in time of a known kind.
        val direction = if (descending) " DESC" else ""
        val json = json(value)
        // Each of the three terms gets the direction, so DESC also reverses the order of the
        // kinds. The middle term is NULL for anything but a list.
        return listOf(kindOrder(json), "CASE WHEN ${typeOf(json)} = 'array' THEN ${listSortKey(json)} END", moment(value, json) ?: sortKey(json)).map { it + direction }
    }

    /** The UTC moment that [json], read from [value], sorts by where [value] is a point in time of a known kind; else null. */
    private fun moment(value: Value, json: String): String? =
        (value as? Value.Json)?.temporal?.takeIf { it.instant }?.let { temporals.moment(text(json), it) }

    // ---------------------------------------------------------------------------------------------
    // Writes
    // ---------------------------------------------------------------------------------------------

    /**
     * What a procedure's row holds under a name: a node's or a relationship's id, a list of nodes' or relationships'
     * ids, a path's two lists of ids, or a value as JSON.
     */
    private enum class Held { NODE, RELATIONSHIP, NODES, RELATIONSHIPS, PATH, VALUE }

    /**
     * The steps of a clause that writes: [before] the rows, [body] once a row with the row in [ROW], [after] the rows;
     * and what each row it keeps holds.
     */
    private class Written(
        val body: List<ProcedureStep>,
        val held: Map<String, Held>,
        val before: List<ProcedureStep> = emptyList(),
        val after: List<ProcedureStep> = emptyList(),
    )

    /**
     * A statement that writes, as a procedure: its clauses run in turn over rows held as a JSON list, each clause
     * that writes once a row, and its RETURN hands the rows to the caller; with the RETURN's columns.
     */
    private fun written(query: Query): Pair<String, List<ResultColumn>> {
        if (query.unions.isNotEmpty()) throw CompilerException("A statement that writes and joins parts with UNION is not compiled to SQL yet.")
        val steps = mutableListOf<ProcedureStep>()
        /**
         * A RETURN counts only as the last clause.
         */
        val returning = query.clauses.last() as? Clause.Return
        val frame = pipeline(if (returning == null) query.clauses else query.clauses.dropLast(1), Frame(), 0, steps)
        /**
         * Without RETURN, the last clause must write.
         */
        if (returning == null && !writes(query.clauses.last())) throw CompilerException("A query ends with RETURN or with a clause that writes, as in Cypher.")
        val returned = returning?.let { returned(frame, it.projection) }
        returned?.let { steps += ProcedureStep.Return(it.first) }
        return procedure(steps) to returned?.second.orEmpty()
    }

    /**
     * [clauses] run over the rows of [start] at [depth]: 0 for the statement, 1 to 3 within FOREACH and CALL { }.
     * A clause that reads joins the rows as in a query; before one that writes, the rows are held in the depth's
     * list, and the clause runs once a row, keeping the rows it hands on; [start]'s seed stays with the rows.
     * [steps] gathers the program; the rows after the last clause come back.
     */
    private fun pipeline(clauses: List<Clause>, start: Frame, depth: Int, steps: MutableList<ProcedureStep>): Frame {
        // Depth 0 uses the statement's own lists. A nested FOREACH or CALL { } gets numbered ones,
        // so its loop does not overwrite the list that the loop around it is walking.
        val list = if (depth == 0) ROWS else "cy_gathered$depth"
        val out = if (depth == 0) OUT else "cy_kept$depth"
        // The rows as the list holds them, where nothing has joined them since.
        var held = start.takeIf { depth > 0 }
        var frame = start
        for (clause in clauses) {
            frame = when (clause) {
                is Clause.Match -> match(frame, clause)
                is Clause.Unwind -> unwind(frame, clause)
                is Clause.With -> with(frame, clause)
                is Clause.Return -> throw CompilerException("RETURN ends a query, as in Cypher: follow it with nothing but UNION.")
                else -> {
                    // A writing clause right after another finds its rows already in the list.
                    // held is the very frame the last writing clause left, compared by reference,
                    // so the rows are gathered again only when a reading clause has joined or
                    // filtered them since.
                    if (frame !== held) steps += gathered(frame, list)
                    val written = write(clause, held(frame), depth, out)
                    val row = alias("r")
                    val each = "SELECT $row.item AS item FROM ${elements(list, row)} ORDER BY $row.item_no"
                    // A writing clause runs in this order: its steps before the rows, an empty
                    // kept list, and the loop that runs the body once a row with ROW set to it.
                    // Then the list is replaced by the rows kept, and its steps after the rows
                    // follow. A row the body does not keep goes no further.
                    steps += written.before + ProcedureStep.Kept(out) +
                        ProcedureStep.Loop(RECORD, each, false, listOf(ProcedureStep.Let(ROW, "$RECORD.item")) + written.body) +
                        ProcedureStep.Let(list, keptRows(out)) + written.after
                    // The rows after the clause are read back from the list with what the clause
                    // hands on. rows() builds a frame without a seed, so the seed is put back
                    // here.
                    rows(list, written.held).copy(seed = start.seed).also { held = it }
                }
            }
        }
        return frame
    }

    /** The steps of [clause], a clause that writes, at [depth]; each row it hands on is kept in [out]. */
    private fun write(clause: Clause, held: Map<String, Held>, depth: Int, out: String): Written = when (clause) {
        is Clause.Create -> {
            val body = mutableListOf<ProcedureStep>()
            val made = created(clause.patterns, held, false, body)
            Written(body + ProcedureStep.Keep(out, ROW), made)
        }
        is Clause.Merge -> merge(clause, held, out)
        is Clause.Set -> Written(clause.items.flatMap { setting(it, ROW, held) } + ProcedureStep.Keep(out, ROW), held)
        is Clause.Remove -> Written(clause.items.flatMap { removing(it, held) } + ProcedureStep.Keep(out, ROW), held)
        is Clause.Delete -> deleting(clause, held, depth, out)
        is Clause.Foreach -> foreach(clause, held, depth + 1, out)
        is Clause.Call -> calling(clause, held, depth + 1, out)
        is Clause.Match, is Clause.Unwind, is Clause.With, is Clause.Return -> throw IllegalArgumentException("${clause::class.simpleName} writes nothing.")
    }

    /** What each row of [frame] holds under each of its names. */
    private fun held(frame: Frame): Map<String, Held> = frame.names.mapValues { (_, value) -> heldAs(value) }

    /** What a row holds for [value]. */
    private fun heldAs(value: Value): Held = when (value) {
        is Value.Node -> Held.NODE
        is Value.Relationship -> Held.RELATIONSHIP
        is Value.Entities -> if (value.relationships) Held.RELATIONSHIPS else Held.NODES
        is Value.Path -> Held.PATH
        is Value.Json, is Value.Bool -> Held.VALUE
    }

    /** [value] as a row holds it, as JSON. */
    private fun heldJson(value: Value): String = when (value) {
        is Value.Node -> scalar(value.nid)
        is Value.Relationship -> scalar(value.eid)
        is Value.Entities -> idsJson(value.ids)
        is Value.Path -> jsonObject(listOf(PATH_NODES to idsJson(value.nids), PATH_RELATIONSHIPS to idsJson(value.eids)))
        is Value.Json, is Value.Bool -> json(value)
    }

    /** The id list [ids] as a JSON list, of the ids at the places (from 1) that [kept] passes when given; null where it is null. */
    private fun idsJson(ids: String, kept: ((String) -> String)? = null): String = shared(ids) { (list) ->
        val row = alias("x")
        val where = kept?.let { " WHERE ${it("$row.ord")}" } ?: ""
        comparable(Value.Json("CASE WHEN $list IS NOT NULL THEN (SELECT ${aggregateList(scalar("$row.id"), "$row.ord")} FROM ${idRows(list, row)}$where) END", ordered = true))
    }

    /** What the JSON [item] holds under [name] as [kind], where that is no node or relationship to be read from its table. */
    private fun heldValue(item: String, name: String, kind: Held): Value {
        val json = propertyOf(item, name)
        return when (kind) {
            Held.NODES, Held.RELATIONSHIPS -> Value.Entities(storeIds(nullIfJsonNull(json)), kind == Held.RELATIONSHIPS)
            Held.PATH -> Value.Path(storeIds(nullIfJsonNull(propertyOf(json, PATH_NODES))), storeIds(nullIfJsonNull(propertyOf(json, PATH_RELATIONSHIPS))))
            else -> Value.Json(nullIfJsonNull(json))
        }
    }

    /** The step that holds the rows of [frame] in [list], each a map of its names. */
    private fun gathered(frame: Frame, list: String): ProcedureStep {
        // With no rows before it, a writing clause runs once over a single empty row, as CREATE
        // does at the head of a statement.
        if (frame.from.isEmpty()) return ProcedureStep.Let(list, literalJson(listOf(emptyMap<String, Any?>())))
        val row = jsonObject(frame.names.map { (name, value) -> name to heldJson(value) })
        val order = frame.order.joinToString(", ").ifEmpty { null }
        return ProcedureStep.Select(list, comparable(Value.Json(aggregateList(row, order), ordered = true)), from(frame))
    }

    /** The rows of the JSON list [list], each a map whose names hold what [held] says. */
    private fun rows(list: String, held: Map<String, Held>): Frame {
        // Nodes and relationships are joined back from their tables by id with LEFT JOIN, so one
        // deleted by an earlier clause is still named, with null columns.
        val row = alias("r")
        val item = "$row.item"
        return held.entries.fold(Frame(listOf(elements(list, row)), order = listOf("$row.item_no"))) { frame, (name, kind) ->
            val id = idOf(item, name)
            // A node or relationship that a clause before deleted, or a null, is still named by its id.
            fun joined(table: String, alias: String, columns: List<String>): Frame {
                val query = "SELECT ${columns.joinToString(", ") { "$alias.$it AS $it" }}\nFROM $table $alias WHERE $alias.${columns[0]} = $id"
                return frame.copy(from = frame.from + "LEFT JOIN ${lateral(query, alias, true, emptyList())} ON TRUE")
            }
            when (kind) {
                Held.NODE -> alias("n").let { n -> joined(nodes, n, NODE_COLUMNS).bound(name, Value.Node(id, "$n.labels", "$n.props", "$n.stamp")) }
                Held.RELATIONSHIP -> alias("r").let { r ->
                    joined(edges, r, EDGE_COLUMNS).bound(name, Value.Relationship(id, "$r.src", "$r.dst", "$r.type", "$r.props"))
                }
                else -> frame.bound(name, heldValue(item, name, kind))
            }
        }
    }

    /**
     * What [held] names in the JSON variable [row], read from it wherever a query stands: the outer variables a
     * CALL { } imports by name, which every WITH in it carries on.
     */
    private fun seed(row: String, held: Map<String, Held>): Map<String, Value> = held.mapValues { (name, kind) ->
        val id = idOf(row, name)
        // Each column is read by its own subquery, so seeded values work wherever a query stands,
        // without any join.
        fun column(table: String, key: String, column: String) = "(SELECT $column FROM $table WHERE $key = $id)"
        when (kind) {
            Held.NODE -> Value.Node(id, column(nodes, "nid", "labels"), column(nodes, "nid", "props"), column(nodes, "nid", "stamp"))
            Held.RELATIONSHIP -> Value.Relationship(id, column(edges, "eid", "src"), column(edges, "eid", "dst"), column(edges, "eid", "type"), column(edges, "eid", "props"))
            else -> heldValue(row, name, kind)
        }
    }

    /** The one row [row], a map whose names hold what [held] says. */
    private fun rowFrame(row: String, held: Map<String, Held>): Frame = rows(comparable(Value.Json(jsonArray(listOf(row)), ordered = true)), held)

    /** [frame]'s FROM and WHERE, as a [ProcedureStep.Select] ends. */
    private fun from(frame: Frame): String =
        " FROM " + frame.from.joinToString("\n") + if (frame.where.isEmpty()) "" else "\nWHERE " + frame.where.joinToString("\n  AND ")

    /** The step that sets [VALUE] to what [of] makes of [expression] in the row [row], whose names hold what [held] says. */
    private fun evaluated(expression: Expression, row: String, held: Map<String, Held>, of: (Value) -> String = ::json): ProcedureStep {
        val frame = rowFrame(row, held)
        return ProcedureStep.Select(VALUE, of(expression(expression, frame)), from(frame))
    }

    /**
     * The steps that make [patterns] in the row [ROW], whose names hold what [held] says: each node not bound yet
     * and each relationship, their ids kept in the row under their names. [merging] lets a relationship without a
     * direction leave its first node. Returns what the row then holds.
     */
    private fun created(patterns: List<Pattern>, held: Map<String, Held>, merging: Boolean, body: MutableList<ProcedureStep>): Map<String, Held> {
        var names = held
        fun properties(map: Expression?): String {
            if (map == null) return literalJson(emptyMap<String, Any?>())
            body += evaluated(map, ROW, names)
            // Null properties are not stored.
            return stripNulls(VALUE)
        }
        fun kept(name: String) {
            body += ProcedureStep.Let(ROW, withEntries(ROW, listOf(name to scalar(ID))))
        }
        for (pattern in patterns) {
            if (pattern.shortest != null) throw CompilerException("CREATE and MERGE make no shortest path, as in Cypher.")
            // The key each node's id is kept under in the row: its name, or one of its own.
            val ends = pattern.nodes.map { node ->
                val name = node.variable
                // A node the row already holds is reused, not made again; it must hold a node.
                if (name != null && name in names) {
                    if (names[name] != Held.NODE) throw CompilerException("$name holds a value here, and a pattern takes it as a node.")
                    return@map name
                }
                val props = properties(node.properties)
                // Each new node's labels are written without repeats.
                body += ProcedureStep.Execute("INSERT INTO $nodes (labels, props) VALUES (${literalJson(node.labels.distinct())}, $props) RETURNING nid", ID)
                // Naming the node at once lets later nodes of these patterns refer to it instead
                // of making another.
                name?.let { names = names + (it to Held.NODE) }
                (name ?: "#${alias("n")}").also(::kept)
            }
            // The key each relationship's id is kept under, where a name or a path needs it.
            val kept = pattern.relationships.mapIndexed { i, relationship ->
                val type = relationship.types.singleOrNull()
                // MERGE may leave out the direction; CREATE may not.
                if (type == null || relationship.range != null || relationship.group != null || !merging && relationship.direction == Direction.EITHER) {
                    throw CompilerException("A relationship that CREATE or MERGE makes has one type and one hop, and CREATE gives it a direction, as in Cypher.")
                }
                // INCOMING swaps the ends. A relationship without a direction, which only MERGE
                // allows, goes from its first node to its second.
                val (src, dst) = if (relationship.direction == Direction.INCOMING) ends[i + 1] to ends[i] else ends[i] to ends[i + 1]
                val props = properties(relationship.properties)
                body += ProcedureStep.Execute(
                    "INSERT INTO $edges (src, dst, type, props) VALUES (${idOf(ROW, src)}, ${idOf(ROW, dst)}, ${literal(type)}, $props) RETURNING eid",
                    ID,
                )
                relationship.variable?.let { names = names + (it to Held.RELATIONSHIP) }
                // A path keeps its relationships' ids too.
                (relationship.variable ?: if (pattern.variable != null) "#${alias("r")}" else null)?.also(::kept)
            }
            pattern.variable?.let { path ->
                val (nids, eids) = listOf(ends, kept.filterNotNull()).map { keys -> jsonArray(keys.map { propertyOf(ROW, it) }) }
                body += ProcedureStep.Let(ROW, withEntries(ROW, listOf(path to jsonObject(listOf(PATH_NODES to nids, PATH_RELATIONSHIPS to eids)))))
                names = names + (path to Held.PATH)
            }
        }
        return names
    }

    /** MERGE: each match of its pattern in the row, set as ON MATCH says; else the pattern made, set as ON CREATE says. */
    private fun merge(merge: Clause.Merge, held: Map<String, Held>, out: String): Written {
        // The pattern is matched from the row alone, so MERGE sees the row's bindings and nothing
        // else.
        val matched = patterns(rowFrame(ROW, held), Clause.Match(false, listOf(merge.pattern), null))
        val made = matched.names.filterKeys { it !in held }
        val after = held + made.mapValues { (_, value) -> heldAs(value) }
        val row = withEntries(ROW, made.map { (name, value) -> name to heldJson(value) })
        val item = "$MATCHED.item"
        val creating = mutableListOf<ProcedureStep>()
        // Creation is built against the row as it came in, before any of the match's bindings.
        created(listOf(merge.pattern), held, true, creating)
        // Each match keeps a row after running ON MATCH, so MERGE hands on one row per match. When
        // nothing matched, the pattern is made once and ON CREATE runs.
        return Written(
            listOf(
                ProcedureStep.Let(FOUND, "FALSE"),
                ProcedureStep.Loop(
                    MATCHED,
                    select(matched, listOf(row to "item")),
                    true,
                    listOf(ProcedureStep.Let(FOUND, "TRUE")) + merge.onMatch.flatMap { setting(it, item, after) } + ProcedureStep.Keep(out, item),
                ),
                ProcedureStep.If("NOT $FOUND", creating + merge.onCreate.flatMap { setting(it, ROW, after) } + ProcedureStep.Keep(out, ROW)),
            ),
            after,
        )
    }

    /** The table and id column of what [name] holds, a node or, unless [labels] are written, a relationship. */
    private fun target(name: String, held: Map<String, Held>, labels: Boolean): Pair<String, String> = when (held[name]) {
        Held.NODE -> nodes to "nid"
        Held.RELATIONSHIP -> if (!labels) edges to "eid" else throw CompilerException("$name is a relationship, which has a type and no labels, as in Cypher.")
        Held.NODES, Held.RELATIONSHIPS, Held.PATH, Held.VALUE -> throw CompilerException("$name holds no node or relationship here, and SET and REMOVE write to nodes and relationships.")
        null -> throw CompilerException("$name is not defined: a variable is bound by a pattern, a WITH or an UNWIND before it is used.")
    }

    /** The statement that sets [column] to [value] in the row of what [name] holds in the row [row]. */
    private fun update(name: String, row: String, held: Map<String, Held>, column: String, value: String): ProcedureStep {
        // Only a label change refuses a relationship as its target.
        val (table, key) = target(name, held, column == "labels")
        return ProcedureStep.Execute("UPDATE $table SET $column = $value WHERE $key = ${idOf(row, name)}", null)
    }

    /** The steps of the SET item [item] in the row [row], whose names hold what [held] says. */
    private fun setting(item: SetItem, row: String, held: Map<String, Held>): List<ProcedureStep> {
        // A node or a relationship gives its properties.
        fun props(value: Value) = when (value) {
            is Value.Node -> value.props
            is Value.Relationship -> value.props
            else -> json(value)
        }
        // A single property is merged, so setting it to null removes it. = replaces every
        // property, dropping nulls. += merges, with null removing a key.
        return when (item) {
            is SetItem.Property -> listOf(evaluated(item.value, row, held), update(item.variable, row, held, "props", merged("props", jsonObject(listOf(item.key to VALUE)))))
            is SetItem.Replace -> listOf(evaluated(item.value, row, held, ::props), update(item.variable, row, held, "props", stripNulls(VALUE)))
            is SetItem.Add -> listOf(evaluated(item.value, row, held, ::props), update(item.variable, row, held, "props", merged("props", VALUE)))
            is SetItem.Labels -> item.labels.map { label ->
                update(item.variable, row, held, "labels", "CASE WHEN ${hasLabel("labels", label)} THEN labels ELSE ${appended("labels", literalJson(label))} END")
            }
        }
    }

    /** The steps of the REMOVE item [item] in the row [ROW]. */
    private fun removing(item: RemoveItem, held: Map<String, Held>): List<ProcedureStep> = when (item) {
        is RemoveItem.Property -> listOf(update(item.variable, ROW, held, "props", merged("props", jsonObject(listOf(item.key to literalJson(null))))))
        is RemoveItem.Labels -> item.labels.map { update(item.variable, ROW, held, "labels", withoutLabel("labels", it)) }
    }

    /**
     * DELETE: relationships go at once, and so do the nodes of DETACH DELETE with theirs; the other nodes go after
     * the clause's last row, and the statement fails if one still has relationships.
     */
    private fun deleting(delete: Clause.Delete, held: Map<String, Held>, depth: Int, out: String): Written {
        // Each depth keeps its own list of pending nodes, so a DELETE inside FOREACH or CALL { }
        // does not mix its nodes with those of a DELETE around it.
        val gone = "cy_deleted$depth"
        val ids = storeIds(VALUE)
        val body = delete.expressions.flatMap { expression ->
            val frame = rowFrame(ROW, held)
            fun one(id: String) = comparable(Value.Json(jsonArray(listOf(scalar(id))), ordered = true))
            // The ids of the nodes and of the relationships that go, as JSON lists.
            val (nodeIds, edgeIds) = when (val value = expression(expression, frame)) {
                is Value.Node -> one(value.nid) to null
                is Value.Relationship -> null to one(value.eid)
                is Value.Path -> idsJson(value.nids) to idsJson(value.eids)
                is Value.Entities -> if (value.relationships) null to idsJson(value.ids) else idsJson(value.ids) to null
                is Value.Json, is Value.Bool -> throw CompilerException("DELETE removes nodes, relationships and paths, as in Cypher.")
            }
            // Relationships go at once, inside the row's loop, so the count after the last row
            // already leaves them out.
            val edgeSteps = edgeIds?.let { listOf(ProcedureStep.Select(VALUE, it, from(frame)), ProcedureStep.Execute("DELETE FROM $edges WHERE ${idIn("eid", ids)}", null)) }
            val nodeSteps = nodeIds?.let {
                listOf(
                    ProcedureStep.Select(VALUE, it, from(frame)),
                    if (delete.detach) ProcedureStep.Execute("DELETE FROM $nodes WHERE ${idIn("nid", ids)}", null) else ProcedureStep.Keep(gone, VALUE),
                )
            }
            edgeSteps.orEmpty() + nodeSteps.orEmpty()
        } + ProcedureStep.Keep(out, ROW)
        // With DETACH nothing waits for the last row, so there are no steps before or after the
        // rows.
        if (delete.detach) return Written(body, held)
        // Nodes deleted without DETACH wait for the clause's last row. Their edges are counted
        // only then, so a relationship that a later row of the same clause deletes no longer holds
        // the node back.
        val (lists, items) = alias("e") to alias("e")
        return Written(
            body,
            held,
            before = listOf(ProcedureStep.Kept(gone)),
            after = listOf(
                ProcedureStep.Select(
                    VALUE,
                    comparable(Value.Json(aggregateList("$items.item", null), ordered = true)),
                    " FROM ${elements(keptRows(gone), lists)} CROSS JOIN ${elements("$lists.item", items)}",
                ),
                ProcedureStep.Select(COUNT, "count(*)", " FROM $edges WHERE ${idIn("src", ids)} OR ${idIn("dst", ids)}"),
                ProcedureStep.If("$COUNT > 0", listOf(ProcedureStep.Raise(STILL_RELATED))),
                ProcedureStep.Execute("DELETE FROM $nodes WHERE ${idIn("nid", ids)}", null),
            ),
        )
    }

    /** FOREACH: its clauses run over the row with each item of the list in turn, and the row goes on as it was. */
    private fun foreach(foreach: Clause.Foreach, held: Map<String, Held>, depth: Int, out: String): Written {
        nested(depth)
        // The caller's row is saved before the loop and put back after it, so what the FOREACH
        // body does to ROW never reaches the clauses after it. The row goes on once, as it came.
        val caller = "cy_caller$depth"
        val list = "cy_gathered$depth"
        val frame = rowFrame(ROW, held)
        val items = alias("e")
        // The members of collected nodes or relationships stay nodes or relationships.
        val (each, kind) = when (val list = expression(foreach.list, frame)) {
            is Value.Entities -> Triple(idRows(list.ids, items), scalar("$items.id"), "$items.ord") to if (list.relationships) Held.RELATIONSHIP else Held.NODE
            else -> Triple(elements(json(list), items), "$items.item", "$items.item_no") to Held.VALUE
        }
        val (rows, item, place) = each
        val query = select(frame.joined(rows), listOf(withEntries(ROW, listOf(foreach.variable to item)) to "item")) + "\nORDER BY $place"
        val body = mutableListOf<ProcedureStep>(ProcedureStep.Let(list, comparable(Value.Json(jsonArray(listOf("$RECORD.item")), ordered = true))))
        // The body's clauses see the FOREACH variable as a node or relationship when the list is
        // collected ones, else as a value read from the row.
        pipeline(foreach.clauses, rows(list, held + (foreach.variable to kind)), depth, body)
        return Written(
            listOf(ProcedureStep.Let(caller, ROW), ProcedureStep.Loop(RECORD, query, true, body), ProcedureStep.Let(ROW, caller), ProcedureStep.Keep(out, ROW)),
            held,
        )
    }

    /** CALL { }: its clauses run over the row's imports, and the row goes on once with each row it returns, or once. */
    private fun calling(call: Clause.Call, held: Map<String, Held>, depth: Int, out: String): Written {
        nested(depth)
        if (call.query.unions.isNotEmpty()) throw CompilerException("A CALL { … } that joins parts with UNION in a statement that writes is not compiled to SQL yet.")
        val caller = "cy_caller$depth"
        val list = "cy_gathered$depth"
        val clauses = call.query.clauses
        // Only the variables the body imports are passed into it.
        val imported = VariableKinds.imports(call, clauses, held.keys).let { names -> held.filterKeys { it in names } }
        val returning = clauses.lastOrNull() as? Clause.Return
        // The body starts from a list of the one calling row. The caller is saved so each returned
        // row can be laid over it.
        val body = mutableListOf<ProcedureStep>(ProcedureStep.Let(caller, ROW), ProcedureStep.Let(list, comparable(Value.Json(jsonArray(listOf(ROW)), ordered = true))))
        // Variables imported by name stay visible past the body's WITH clauses.
        val start = rows(list, imported).let { if (call.imports != null || call.importsAll) it.copy(seed = seed(caller, imported)) else it }
        val frame = pipeline(if (returning == null) clauses else clauses.dropLast(1), start, depth, body)
        // Without RETURN the calling row goes on exactly once and unchanged, whatever the body did
        // or however many rows it produced.
        if (returning == null) return Written(body + ProcedureStep.Keep(out, caller), held)
        val done = with(frame, Clause.With(returning.projection, null))
        val returned = held(done)
        val row = alias("e")
        body += gathered(done, list)
        body += ProcedureStep.Loop(
            RECORD,
            "SELECT ${withEntries(caller, returned.keys.map { it to propertyOf("$row.item", it) })} AS item FROM ${elements(list, row)} ORDER BY $row.item_no",
            false,
            listOf(ProcedureStep.Keep(out, "$RECORD.item")),
        )
        // The count is of the rows the body returned, as gathered into the list.
        if (call.optional) {
            body += ProcedureStep.Select(COUNT, "count(*)", " FROM ${elements(list, alias("e"))}")
            // An optional call that returns no rows keeps the calling row once, with each newly
            // returned name set to null. Names the row already held keep their values.
            body += ProcedureStep.If("$COUNT = 0", listOf(ProcedureStep.Keep(out, withEntries(caller, (returned.keys - held.keys).map { it to literalJson(null) }))))
        }
        return Written(body, held + returned)
    }

    /** Refuses FOREACH and CALL { } nested deeper than the procedures' variables reach. */
    private fun nested(depth: Int) {
        // The procedures' numbered variables run from 1 to 3.
        if (depth > 3) throw CompilerException("FOREACH and CALL { … } nest at most three deep in a statement that writes.")
    }

    // ---------------------------------------------------------------------------------------------
    // CALL
    // ---------------------------------------------------------------------------------------------

    /**
     * [frame] joined, row by row, to the rows the subquery of [call] returns, its columns bound; an optional call keeps
     * a row of nulls where the subquery returns none.
     */
    private fun call(frame: Frame, call: Clause.Call): Frame {
        val parts = listOf(call.query.clauses) + call.query.unions.map { it.clauses }
        val union = parts.size > 1
        val row = alias("c")
        // Each part of a UNION works out its own imports.
        val bodies = parts.map { clauses ->
            val names = VariableKinds.imports(call, clauses, frame.names.keys).let { imported -> frame.names.filterKeys { it in imported } }
            // Variables imported by name stay visible past the body's WITH clauses.
            val scope = Frame(names = names, seed = if (call.imports != null || call.importsAll) names else emptyMap())
            var returned = emptyMap<String, Value>()
            var order = emptyList<String>()
            val sql = part(clauses, scope) { before, projection ->
                val after = with(before, Clause.With(projection, null))
                val columns = mutableListOf<Pair<String, String>>()
                val items = (if (projection.star) before.names.keys.sorted() else emptyList()) + projection.items.map { it.name }
                // The parts of a UNION hold their values in one form.
                returned = items.associateWith { carried(after.names.getValue(it), row, columns, union) }
                // The row order of a single part is kept as columns for later clauses; across a
                // UNION no order is kept.
                if (!union) order = after.order.map { expression -> "o${columns.size + 1}".also { columns += expression to it }.let { "$row.$it" } }
                select(after, columns) to emptyList()
            }.first
            Triple(sql, returned, order)
        }
        val (first, returned, order) = bodies.first()
        // Every part of a UNION must return the same names in the same order, each bound to the
        // same kind of value (node, relationship, JSON and so on), as the joined query has one set
        // of columns.
        if (bodies.any { body -> body.second.keys.toList() != returned.keys.toList() || body.second.values.map { it::class } != returned.values.map { it::class } }) {
            throw CompilerException("The parts of a UNION in CALL { … } return the same columns, each a node, a relationship or a value in every part, as in Cypher.")
        }
        if (call.query.unions.map { it.all }.distinct().size > 1) throw CompilerException("A query joins its parts with UNION or with UNION ALL, not both, as in Cypher.")
        val joiner = if (union && call.query.unions.first().all) "\nUNION ALL\n" else "\nUNION\n"
        val query = if (!union) first else bodies.joinToString(joiner) { it.first }
        val item = lateral(query, row, false, emptyList())
        val joined = when {
            // A subquery's rows join a row of their own when nothing comes before them, as a dialect's lateral may not stand first.
            !call.optional -> frame.copy(from = frame.from.ifEmpty { listOf("(SELECT 1 AS one) ${alias("u")}") }).joined(item)
            frame.from.isEmpty() -> frame.copy(from = listOf("(SELECT 1 AS one) ${alias("u")}", "LEFT JOIN $item ON TRUE"))
            else -> frame.copy(from = frame.from + "LEFT JOIN $item ON TRUE")
        }
        // A variable the row already holds keeps its binding: an optional call's missing row nulls only what it adds.
        return joined.copy(names = frame.names + (returned - frame.names.keys), order = frame.order + order)
    }

    // ---------------------------------------------------------------------------------------------
    // Expressions
    // ---------------------------------------------------------------------------------------------

    /** [value] as JSON in the comparable form. */
    private fun json(value: Value): String = when (value) {
        is Value.Json -> comparable(value)
        // A truth value that a dialect keeps as a number still becomes a JSON boolean.
        is Value.Bool -> "CASE WHEN ${value.sql} THEN ${literalJson(true)} WHEN NOT ${value.sql} THEN ${literalJson(false)} END"
        is Value.Node -> nodeJson(value)
        is Value.Relationship -> value.props
        is Value.Entities -> comparable(Value.Json(listed(value), ordered = true))
        is Value.Path -> comparable(Value.Json(listed(value), ordered = true))
    }

    /**
     * The rows of the nodes or relationships [entities] holds, each named [row]: the FROM items, the value of each,
     * and its place in the list.
     */
    private fun members(entities: Value.Entities, row: String): Triple<String, Value, String> {
        // The LEFT JOIN keeps a null id as a member whose columns are all null.
        val at = alias("m")
        val (table, value) = if (entities.relationships) {
            "$edges $row ON $row.eid = $at.id" to Value.Relationship("$row.eid", "$row.src", "$row.dst", "$row.type", "$row.props")
        } else {
            "$nodes $row ON $row.nid = $at.id" to Value.Node("$row.nid", "$row.labels", "$row.props", "$row.stamp")
        }
        // A null in a list written of nodes or relationships stays a null member.
        return Triple("${idRows(entities.ids, at)} LEFT JOIN $table", value, "$at.ord")
    }

    /** The nodes or relationships of [entities] as a JSON list; null where it is null. */
    private fun listed(entities: Value.Entities): String {
        val (from, value, place) = members(entities, alias("m"))
        // A null list gives null, not an empty list.
        return "CASE WHEN ${entities.ids} IS NOT NULL THEN (SELECT ${aggregateList(json(value), place)} FROM $from) END"
    }

    /** The nodes and relationships of [path], one after the other, as a JSON list; null where it is null. */
    private fun listed(path: Value.Path): String {
        val (nodeRows, node, nodePlace) = members(Value.Entities(path.nids, false), alias("m"))
        val (edgeRows, edge, edgePlace) = members(Value.Entities(path.eids, true), alias("m"))
        val row = alias("pa")
        // Nodes take the odd places and relationships the even ones, so the list alternates: node
        // 1 at 1, edge 1 at 2, node 2 at 3.
        val items = "SELECT ${json(node)} AS item, 2 * $nodePlace - 1 AS k FROM $nodeRows UNION ALL SELECT ${json(edge)}, 2 * $edgePlace FROM $edgeRows"
        return "CASE WHEN ${path.nids} IS NOT NULL THEN (SELECT ${aggregateList("$row.item", "$row.k")} FROM ($items) $row) END"
    }

    /** [value] as JSON, keeping a map's keys in the order written. */
    private fun raw(value: Value): String = if (value is Value.Json) value.sql else json(value)

    /** [value] as a SQL truth value. */
    private fun bool(value: Value): String = when (value) {
        is Value.Bool -> value.sql
        is Value.Json -> boolOf(comparable(value))
        else -> throw CompilerException("A node or a relationship is no truth value.")
    }

    /** What tells [value] apart from others: a node's or a relationship's id, the ids of collected ones in order, or the value itself. */
    private fun identity(value: Value): String = when (value) {
        is Value.Node -> value.nid
        is Value.Relationship -> value.eid
        is Value.Entities -> shared(value.ids) { (ids) ->
            val row = alias("x")
            "CASE WHEN $ids IS NOT NULL THEN (SELECT '[' || COALESCE(${joinedTexts("$row.id || ','", "$row.ord")}, '') FROM ${idRows(ids, row)}) END"
        }
        else -> json(value)
    }

    private fun isNull(value: Value): String = when (value) {
        is Value.Bool -> "(${value.sql} IS NULL)"
        is Value.Node -> "(${value.nid} IS NULL)"
        is Value.Relationship -> "(${value.eid} IS NULL)"
        is Value.Path -> "(${value.nids} IS NULL)"
        is Value.Entities -> "(${value.ids} IS NULL)"
        else -> isJsonNull(json(value))
    }

    /**
     * A JSON null turned into SQL NULL, as literals use it.
     */
    private val nullJson get() = nullIfJsonNull(literalJson(null))

    /** The value [expression] is known to hold before the statement runs: a constant or a parameter; [UNKNOWN] else. */
    private fun given(expression: Expression): Any? = when (expression) {
        is Expression.Literal -> expression.value
        is Expression.Parameter -> parameters.value(expression.name)
        is Expression.ListLiteral -> expression.items.map(::given).takeIf { items -> items.none { it === UNKNOWN } } ?: UNKNOWN
        is Expression.MapLiteral -> expression.entries.associate { (key, value) -> key to given(value) }.takeIf { map -> map.values.none { it === UNKNOWN } } ?: UNKNOWN
        else -> UNKNOWN
    }

    /**
     * Both UNKNOWN and a known null come back as null here, so callers cannot tell them apart.
     */
    private fun givenOrNull(expression: Expression): Any? = given(expression).takeUnless { it === UNKNOWN }

    private fun expression(expression: Expression, frame: Frame): Value {
        // A value known for the whole expression, such as an aggregate or a grouping key, wins
        // before the expression is evaluated.
        frame.known[expression]?.let { return it }
        return when (expression) {
            is Expression.Literal -> Value.Json(if (expression.value == null) nullJson else literalJson(expression.value))
            is Expression.Parameter -> Value.Json(parameters.json(expression.name), temporal = Temporal.ofValue(parameters.value(expression.name)))
            is Expression.Variable -> frame.names[expression.name]
                ?: throw CompilerException("${expression.name} is not defined: a variable is bound by a pattern, a WITH or an UNWIND before it is used.")
            is Expression.Property -> property(expression(expression.subject, frame), expression.key)
            is Expression.HasLabels -> when (val subject = expression(expression.subject, frame)) {
                is Value.Node -> Value.Bool(expression.labels.joinToString(" AND ", "(", ")") { hasLabel(subject.labels, it) })
                else -> throw CompilerException("A label test takes a node, as in Cypher.")
            }
            is Expression.ListLiteral -> expression.items.map { expression(it, frame) }.let { items ->
                // Nodes, or relationships, are the list of their ids, and stay nodes or relationships.
                val kind = items.map(::heldAs).distinct().singleOrNull()
                // A list of all nodes, or all relationships, stays a list of members. Mixed kinds
                // become plain JSON.
                if (kind == Held.NODE || kind == Held.RELATIONSHIP) return Value.Entities(joinIds(items.map { ids(identity(it)) }), kind == Held.RELATIONSHIP)
                listHolding(jsonArray(items.map(::raw)), items)
            }
            is Expression.MapLiteral -> expression.entries.map { (key, value) -> key to expression(value, frame) }.let { entries ->
                val kinds = entries.mapNotNull { (key, value) -> (value as? Value.Json)?.temporal?.let { key to it } }.toMap()
                Value.Json(jsonObject(entries.map { (key, value) -> key to raw(value) }), ordered = true, entries = kinds.ifEmpty { null })
            }
            is Expression.MapProjection -> mapProjection(expression, frame)
            is Expression.Binary -> binary(expression, frame)
            is Expression.Unary -> unary(expression, frame)
            is Expression.Index -> index(expression, frame)
            is Expression.Slice -> slice(expression, frame)
            is Expression.Function -> call(expression, frame)
            Expression.CountStar -> throw CompilerException("count(*) aggregates, and stands where no rows are grouped.")
            is Expression.Case -> case(expression, frame)
            is Expression.ListComprehension -> comprehension(expression, frame)
            is Expression.Quantifier -> quantifier(expression, frame)
            is Expression.Reduce -> reduce(expression, frame)
            is Expression.PatternComprehension -> patternComprehension(expression, frame)
            is Expression.PatternPredicate -> exists(frame, Clause.Match(false, listOf(expression.pattern), null))
            is Expression.Exists -> exists(frame, Clause.Match(false, expression.patterns, expression.where))
            is Expression.Subquery -> subquery(expression, frame)
        }
    }

    /** The frame of a subquery within [this]: its variables, which every WITH of the subquery carries on. */
    private fun Frame.scope() = Frame(names = names, seed = names)

    /** Whether [match] has a match from the row of [frame]. */
    private fun exists(frame: Frame, match: Clause.Match): Value =
        Value.Bool("EXISTS (\n${select(patterns(frame.scope(), match), emptyList()).indent()}\n)")

    /** The list of [comprehension]'s projection over the matches of its pattern from the row of [frame]. */
    private fun patternComprehension(comprehension: Expression.PatternComprehension, frame: Frame): Value {
        val matched = patterns(frame.scope(), Clause.Match(false, listOf(comprehension.pattern), comprehension.where))
        val row = alias("pc")
        val projected = select(matched, listOf(raw(expression(comprehension.projection, matched)) to "v"))
        return Value.Json("(SELECT ${aggregateList("$row.v", null)} FROM (\n${projected.indent()}\n) $row)", ordered = true)
    }

    /** Whether the query of an EXISTS subquery returns a row from the row of [frame], or how many a COUNT counts. */
    private fun subquery(subquery: Expression.Subquery, frame: Frame): Value {
        val rows = query(subquery.query, frame.scope(), reading = subquery.query.clauses.lastOrNull() !is Clause.Return).first
        return when (subquery.kind) {
            Expression.Subquery.Kind.EXISTS -> Value.Bool("EXISTS (\n${rows.indent()}\n)")
            Expression.Subquery.Kind.COUNT -> Value.Json(scalar("(SELECT count(*) FROM (\n${rows.indent()}\n) ${alias("s")})"))
        }
    }

    /** [frame] with [name] bound to [value], forgetting what was known of expressions that read another [name]. */
    private fun Frame.binding(name: String, value: Value) =
        copy(names = names + (name to value), known = known.filterKeys { !mentions(it, name) })

    /**
     * A map projection counts as reading its variable. The variables a comprehension or reduce
     * binds are not set apart here: rowReads handles those.
     */
    private fun mentions(expression: Expression, name: String): Boolean =
        expression is Expression.Variable && expression.name == name ||
            expression is Expression.MapProjection && expression.variable == name ||
            when (expression) {
                is Expression.ListComprehension -> listOfNotNull(expression.list, expression.where, expression.projection)
                is Expression.Quantifier -> listOfNotNull(expression.list, expression.where)
                is Expression.Reduce -> listOf(expression.initial, expression.list, expression.expression)
                else -> children(expression)
            }.any { mentions(it, name) }

    private fun property(subject: Value, key: String): Value = temporalField(subject, key) ?: when (subject) {
        is Value.Node -> Value.Json(propertyOf(subject.props, key))
        is Value.Relationship -> Value.Json(propertyOf(subject.props, key))
        is Value.Json -> Value.Json(nullIfJsonNull(propertyOf(comparable(subject), key)), temporal = subject.entries?.get(key))
        else -> throw CompilerException("A truth value has no property $key.")
    }

    /** The field [key] of [subject], a temporal value of a known kind; null for anything else. */
    private fun temporalField(subject: Value, key: String): Value? {
        val kind = (subject as? Value.Json)?.temporal ?: return null
        return temporals.field(text(json(subject)), kind, key)?.let { Value.Json(scalar(it.sql)) }
    }

    private fun mapProjection(projection: Expression.MapProjection, frame: Frame): Value {
        val subject = expression(Expression.Variable(projection.variable), frame)
        val map = if (subject is Value.Node) subject.props else if (subject is Value.Relationship) subject.props else json(subject)
        val entries = projection.elements.mapNotNull { element ->
            when (element) {
                is Expression.MapProjection.Element.Selected -> element.key to raw(property(subject, element.key))
                is Expression.MapProjection.Element.Entry -> element.key to raw(expression(element.value, frame))
                is Expression.MapProjection.Element.Variable -> element.name to raw(expression(Expression.Variable(element.name), frame))
                Expression.MapProjection.Element.All -> null
            }
        }
        val all = Expression.MapProjection.Element.All in projection.elements
        val projected = if (all) withEntries(map, entries) else jsonObject(entries)
        // A null subject gives null. With .* the map's own key order is not known, so the result
        // is not marked as ordered.
        return Value.Json("CASE WHEN ${isNull(subject)} THEN NULL ELSE $projected END", ordered = !all)
    }

    private fun binary(binary: Expression.Binary, frame: Frame): Value {
        val left = expression(binary.left, frame)
        val right = expression(binary.right, frame)
        // An operation in which a temporal value of a known kind takes part is decided there
        // first.
        temporal(binary.operator, left, right)?.let { return it }
        return when (binary.operator) {
            Expression.Binary.Operator.AND -> Value.Bool("(${bool(left)} AND ${bool(right)})")
            Expression.Binary.Operator.OR -> Value.Bool("(${bool(left)} OR ${bool(right)})")
            // Two truth values differ exactly when one is true; a NULL on either side gives NULL.
            Expression.Binary.Operator.XOR -> Value.Bool("(${bool(left)} <> ${bool(right)})")
            Expression.Binary.Operator.EQUALS -> Value.Bool(equality(left, right, given(binary.left), given(binary.right)))
            Expression.Binary.Operator.NOT_EQUALS -> Value.Bool("(NOT ${equality(left, right, given(binary.left), given(binary.right))})")
            Expression.Binary.Operator.LESS_THAN -> Value.Bool(comparison(left, "<", right, binary))
            Expression.Binary.Operator.GREATER_THAN -> Value.Bool(comparison(left, ">", right, binary))
            Expression.Binary.Operator.LESS_THAN_OR_EQUAL -> Value.Bool(comparison(left, "<=", right, binary))
            Expression.Binary.Operator.GREATER_THAN_OR_EQUAL -> Value.Bool(comparison(left, ">=", right, binary))
            Expression.Binary.Operator.ADD -> Value.Json(add(json(left), json(right), givenOrNull(binary.left) to givenOrNull(binary.right)))
            Expression.Binary.Operator.SUBTRACT -> Value.Json(arithmetic(json(left), json(right), "-"))
            Expression.Binary.Operator.MULTIPLY -> Value.Json(arithmetic(json(left), json(right), "*"))
            Expression.Binary.Operator.POWER -> Value.Json(arithmetic(json(left), json(right), "^"))
            Expression.Binary.Operator.MODULO -> Value.Json(remainder(json(left), json(right)))
            Expression.Binary.Operator.DIVIDE -> Value.Json(division(json(left), json(right), given(binary.left), given(binary.right)))
            Expression.Binary.Operator.IN -> Value.Bool(within(left, right, given(binary.left), given(binary.right)))
            Expression.Binary.Operator.STARTS_WITH -> Value.Bool(startsWith(text(json(left)), text(json(right))))
            Expression.Binary.Operator.ENDS_WITH -> Value.Bool(endsWith(text(json(left)), text(json(right))))
            Expression.Binary.Operator.CONTAINS -> Value.Bool(containsText(text(json(left)), text(json(right))))
            Expression.Binary.Operator.MATCHES -> Value.Bool(matches(text(json(left)), text(json(right))))
        }
    }

    /** [left] [operator] [right] where a temporal value of a known kind takes part; null where none does. */
    private fun temporal(operator: Expression.Binary.Operator, left: Value, right: Value): Value? {
        val a = (left as? Value.Json)?.temporal
        val b = (right as? Value.Json)?.temporal
        if (a == null && b == null) return null
        val duration = Temporal.DURATION
        val x = text(json(left))
        val y = text(json(right))
        fun made(sql: String, kind: Temporal?) = Value.Json(scalar(sql), temporal = kind)
        val comparison = mapOf(
            Expression.Binary.Operator.EQUALS to "=", Expression.Binary.Operator.NOT_EQUALS to "<>",
            Expression.Binary.Operator.LESS_THAN to "<", Expression.Binary.Operator.GREATER_THAN to ">",
            Expression.Binary.Operator.LESS_THAN_OR_EQUAL to "<=", Expression.Binary.Operator.GREATER_THAN_OR_EQUAL to ">=",
        )[operator]
        // Comparing two different known kinds, a date with a time say, gives NULL.
        if (comparison != null) return Value.Bool(if (a != null && b != null && a != b) NULL_BOOL else temporals.compare(x, y, a ?: b!!, comparison))
        val sign = if (operator == Expression.Binary.Operator.SUBTRACT) -1 else 1
        return when (operator) {
            Expression.Binary.Operator.ADD, Expression.Binary.Operator.SUBTRACT -> when {
                a == duration && b == duration -> made(temporals.sum(x, y, sign), duration)
                a != null && a != duration && b != null && b != duration ->
                    throw CompilerException("Two points in time do not add up or subtract, as in Cypher: duration.between() gives the time between them.")
                a != null && a != duration -> made(temporals.add(x, a, y, sign), a)
                // A point in time on the right of + is added to as on the left; the order of the
                // operands does not matter for addition.
                b != null && b != duration && sign > 0 -> made(temporals.add(y, b, x, 1), b)
                // A duration and a value of a kind not known: a point in time when it is one.
                b == duration -> made(temporals.addToAny(x, y, sign), null)
                sign > 0 -> made(temporals.addToAny(y, x, 1), null)
                else -> null
            }
            // A duration times a number works with the number on either side.
            Expression.Binary.Operator.MULTIPLY -> when (duration) {
                a -> made(temporals.times(x, number(json(right))), duration)
                b -> made(temporals.times(y, number(json(left))), duration)
                else -> null
            }
            // Dividing a duration by n multiplies it by 1 / n: dividing by 4 multiplies by 0.25.
            Expression.Binary.Operator.DIVIDE -> if (a == duration) made(temporals.times(x, "(${temporalSql.quotient("1", "CAST(${number(json(right))} AS numeric)")})"), duration) else null
            else -> null
        }
    }

    /** [a] / [b]: two integers divide into an integer, truncated; otherwise into a float. */
    private fun division(a: String, b: String, givenA: Any?, givenB: Any?): String = when {
        // Known operands decide the division while compiling; otherwise each row checks whether
        // both are integers.
        givenA is Double || givenB is Double -> arithmetic(a, b, "/")
        // Two known integers divide truncated toward zero: 7 / 2 gives 3 and -7 / 2 gives -3. A
        // known float on either side gives a float's division.
        givenA is Long && givenB is Long -> scalar("trunc(${number(a)} / ${divisor(number(b))})")
        else -> shared(a, b) { (x, y) ->
            "CASE WHEN ${integral(x)} AND ${integral(y)} THEN ${scalar("trunc(${number(x)} / ${divisor(number(y))})")} ELSE ${arithmetic(x, y, "/")} END"
        }
    }

    /** [left] = [right] in three values; [givenLeft] and [givenRight] are their values where known. */
    private fun equality(left: Value, right: Value, givenLeft: Any?, givenRight: Any?): String {
        // A side known to be null makes the comparison NULL without evaluating either side. That
        // null is a literal null or a parameter given null, which differs from UNKNOWN.
        if (givenLeft == null || givenRight == null) return NULL_BOOL
        if (left is Value.Node && right is Value.Node) return "(${left.nid} = ${right.nid})"
        if (left is Value.Relationship && right is Value.Relationship) return "(${left.eid} = ${right.eid})"
        // Collected lists hold the same members when they hold the same ids, a node's never a relationship's.
        if (left is Value.Entities && right is Value.Entities) {
            val (x, y) = listOf(left, right).map { idTokens(idsJson(it.ids), if (it.relationships) "relationship" else "node") }
            return deepEquals(x, y)
        }
        // A node or relationship equals nothing but its own kind: FALSE, or NULL when either side
        // is null.
        if (left is Value.Node || right is Value.Node || left is Value.Relationship || right is Value.Relationship) {
            return "CASE WHEN ${isNull(left)} OR ${isNull(right)} THEN $NULL_BOOL ELSE FALSE END"
        }
        if (left is Value.Bool && right is Value.Bool) return "(${left.sql} = ${right.sql})"
        val x = json(left)
        val y = json(right)
        // The right side's known value is preferred: it decides, for instance, whether a deep
        // comparison of lists or maps is needed.
        if (givenRight !== UNKNOWN) return givenEquals(x, y, givenRight)
        if (givenLeft !== UNKNOWN) return givenEquals(y, x, givenLeft)
        return deepEquals(x, y)
    }

    /** [x] = [y] in three values, for JSON values of any kind. */
    private fun deepEquals(x: String, y: String): String = shared(x, y) { (a, b) ->
        "CASE WHEN ${isJsonNull(a)} OR ${isJsonNull(b)} THEN $NULL_BOOL " +
            "WHEN ${typeOf(a)} IN ('array', 'object') AND ${typeOf(a)} = ${typeOf(b)} AND (${holdsNull(a)} OR ${holdsNull(b)}) THEN ${nullsEqual(a, b, ::jsonEquals)} " +
            "ELSE ${jsonEquals(a, b)} END"
    }

    /** [left] [operator] [right]: numbers, strings, booleans and lists order among their own kind; else NULL. */
    private fun comparison(left: Value, operator: String, right: Value, binary: Expression.Binary): String {
        val givenLeft = given(binary.left)
        val givenRight = given(binary.right)
        if (givenLeft == null || givenRight == null) return NULL_BOOL
        // A constant's kind fixes the kind the other side must have: n.x < 3 holds only where n.x
        // is a number, and is NULL elsewhere.
        val kind = (Value.Known.of(givenRight) ?: Value.Known.of(givenLeft))?.let { KINDS[it] }
        return shared(json(left), json(right)) { (x, y) ->
            if (kind != null) {
                "CASE WHEN ${typeOf(x)} = '$kind' AND ${typeOf(y)} = '$kind' THEN ${ordered(x, operator, y)} END"
            } else {
                "CASE WHEN ${typeOf(x)} = ${typeOf(y)} AND ${typeOf(x)} IN ('number', 'string', 'boolean') THEN ${ordered(x, operator, y)} " +
                    "WHEN ${typeOf(x)} = 'array' AND ${typeOf(y)} = 'array' THEN ${listOrder(x, y)} $operator 0 END"
            }
        }
    }

    /** Whether the list [list] holds [value], in three values; [givenValue] and [givenList] are their values where known. */
    private fun within(value: Value, list: Value, givenValue: Any?, givenList: Any?): String = idWithin(value, list) ?: shared(json(list)) { (items) ->
        val row = alias("e")
        // A JSON null item counts as null, so comparing with it gives NULL and not FALSE.
        val item = nullIfJsonNull("$row.item")
        val equal = equality(Value.Json(item), value, UNKNOWN, givenValue)
        val test = if (givenList is List<*>) givenItemEquals(item, json(value), "$row.item_no", givenList, equal) else equal
        "CASE WHEN ${typeOf(items)} = 'array' THEN ${anyTrue(test, elements(items, row))} END"
    }

    /** Whether the collected list [list] holds the node or relationship [value], by its id; null where they are of other kinds. */
    private fun idWithin(value: Value, list: Value): String? {
        // A node is sought only in a list of nodes, and a relationship only in a list of
        // relationships; other pairs are compared by value.
        if (list !is Value.Entities || heldAs(value) != if (list.relationships) Held.RELATIONSHIP else Held.NODE) return null
        return shared(list.ids) { (ids) -> "CASE WHEN $ids IS NOT NULL THEN ${idIn(identity(value), ids)} END" }
    }

    /** Over the rows of [from]: TRUE when [predicate] holds for one, else NULL when it is NULL for one, else FALSE. */
    private fun anyTrue(predicate: String, from: String) =
        "(SELECT CASE WHEN ${counted(predicate)} > 0 THEN TRUE WHEN ${counted("($predicate) IS NULL")} > 0 THEN $NULL_BOOL ELSE FALSE END FROM $from)"

    /**
     * sum over no rows is NULL, which is why an empty list leaves every CASE test here unmet.
     */
    private fun counted(predicate: String) = "sum(CASE WHEN $predicate THEN 1 ELSE 0 END)"

    private fun unary(unary: Expression.Unary, frame: Frame): Value {
        val operand = expression(unary.operand, frame)
        return when (unary.operator) {
            Expression.Unary.Operator.NOT -> Value.Bool("(NOT ${bool(operand)})")
            // Negation is 0 minus the operand.
            Expression.Unary.Operator.NEGATE -> Value.Json(arithmetic(literalJson(0L), json(operand), "-"))
            Expression.Unary.Operator.IS_NULL -> Value.Bool(isNull(operand))
            Expression.Unary.Operator.IS_NOT_NULL -> Value.Bool("(NOT ${isNull(operand)})")
        }
    }

    private fun index(index: Expression.Index, frame: Frame): Value {
        val subject = expression(index.subject, frame)
        // A key written in the query is read directly.
        val key = (index.index as? Expression.Literal)?.value
        // A literal null index gives null, whatever it indexes.
        if (index.index is Expression.Literal && key == null) return Value.Json(nullJson)
        if (subject is Value.Node || subject is Value.Relationship) {
            if (key is String) return property(subject, key)
            val props = if (subject is Value.Node) subject.props else (subject as Value.Relationship).props
            return Value.Json(nullIfJsonNull(keyed(props, json(expression(index.index, frame)))))
        }
        // The member of a collected list stays a node or a relationship.
        if (subject is Value.Entities) {
            val ids = idsJson(subject.ids)
            // A constant index within an Int's range reads that item directly; any other index is
            // evaluated in SQL.
            return member(subject, if (key is Long && key in Int.MIN_VALUE..Int.MAX_VALUE) itemAt(ids, key.toInt()) else element(ids, json(expression(index.index, frame))))
        }
        val json = json(subject)
        val item = nullIfJsonNull(when {
            key is Long && key in Int.MIN_VALUE..Int.MAX_VALUE -> itemAt(json, key.toInt())
            key is String -> propertyOf(json, key)
            else -> shared(json, json(expression(index.index, frame))) { (value, at) ->
                "CASE WHEN ${typeOf(at)} = 'number' THEN ${element(value, at)} WHEN ${typeOf(at)} = 'string' THEN ${keyed(value, at)} END"
            }
        })
        return if (key is String) Value.Json(item, temporal = (subject as? Value.Json)?.entries?.get(key)) else itemOf(subject, item)
    }

    private fun slice(slice: Expression.Slice, frame: Frame): Value {
        return sliced(expression(slice.subject, frame), slice.from?.let { json(expression(it, frame)) }, slice.to?.let { json(expression(it, frame)) })
    }

    /** The items of [list] from [from] up to [to], as [sliced] takes them; a collected list's stay nodes or relationships. */
    private fun sliced(list: Value, from: String?, to: String?): Value =
        if (list is Value.Entities) Value.Entities(storeIds(comparable(Value.Json(sliced(idsJson(list.ids), from, to), ordered = true))), list.relationships)
        else sliced(json(list), from, to).let { listHolding(it, listOf(itemOf(list, it))) }

    /** The items of the list [list] from [from] up to [to], either counted from the end when negative, and open when null. */
    private fun sliced(list: String, from: String?, to: String?): String = shared(*listOfNotNull(list, from, to).toTypedArray()) { values ->
        val items = values[0]
        val size = listSize(items)
        // A negative bound counts from the end: in a list of 5, -2 becomes 3.
        fun bound(json: String) = shared(number(json)) { (n) -> "CASE WHEN $n < 0 THEN $size + $n ELSE $n END" }
        val start = from?.let { bound(values[1]) }
        // values holds the list, then whichever bounds are present, so with no start the end is
        // values[1].
        val end = to?.let { bound(values[if (from == null) 1 else 2]) }
        val row = alias("e")
        // item_no counts from 1, so a start of 3 keeps items 4 and 5, and an end of 2 keeps items
        // 1 and 2.
        val conditions = listOfNotNull(start?.let { "$row.item_no > $it" }, end?.let { "$row.item_no <= $it" })
        // A null bound, or a subject that is no list, gives NULL rather than a list.
        val nulls = listOfNotNull(from?.let { "${isJsonNull(values[1])} OR " }, to?.let { "${isJsonNull(values.last())} OR " }).joinToString("")
        "CASE WHEN $nulls${typeOf(items)} <> 'array' THEN NULL ELSE (SELECT ${aggregateList("$row.item", "$row.item_no")} FROM ${elements(items, row)}" +
            (if (conditions.isEmpty()) "" else " WHERE ${conditions.joinToString(" AND ")}") + ") END"
    }

    private fun case(case: Expression.Case, frame: Frame): Value {
        val results = case.alternatives.map { expression(it.second, frame) } + listOfNotNull(case.otherwise?.let { expression(it, frame) })
        val (texts, make) = unified(results)
        fun build(tests: List<String>) = "CASE " + tests.zip(texts).joinToString(" ") { (test, result) -> "WHEN $test THEN $result" } +
            (if (case.otherwise != null) " ELSE ${texts.last()}" else "") + " END"
        val subject = case.subject ?: return make(build(case.alternatives.map { bool(expression(it.first, frame)) }))
        val value = expression(subject, frame)
        val givenSubject = given(subject)
        if (value !is Value.Json) return make(build(case.alternatives.map { equality(value, expression(it.first, frame), givenSubject, given(it.first)) }))
        // The subject is computed once and compared with each alternative.
        return make(shared(json(value)) { (shared) ->
            build(case.alternatives.map { equality(Value.Json(shared), expression(it.first, frame), givenSubject, given(it.first)) })
        })
    }

    /** [values] as texts of one SQL type, and how to read a text of that type back as a value. */
    private fun unified(values: List<Value>): Pair<List<String>, (String) -> Value> = when {
        values.all { it is Value.Bool } -> values.map { (it as Value.Bool).sql } to { sql: String -> Value.Bool(sql) }
        // When any branch is ordered JSON, every branch is turned into that form, so that CASE and
        // COALESCE see one SQL type.
        values.any { it is Value.Json && it.ordered } -> values.map { if (it is Value.Json && it.ordered) it.sql else orderedJson(json(it)) } to
            { sql: String -> Value.Json(sql, ordered = true) }
        // Values all of one temporal kind, nulls aside, keep it.
        else -> values.map(::json) to { sql: String -> Value.Json(sql, temporal = values.filter { it != Value.Json(nullJson) }.map { (it as? Value.Json)?.temporal }.distinct().singleOrNull()) }
    }

    /** [sql], an item of the list [list]: it keeps the kind [list] knows of its items, and of their entries and items. */
    private fun itemOf(list: Value, sql: String) = (list as? Value.Json).let { Value.Json(sql, temporal = it?.items, entries = it?.itemEntries, items = it?.itemItems) }

    /** The list [sql] of [items]: it keeps the kind they all share, and that of their entries and of their items. */
    private fun listHolding(sql: String, items: List<Value>) = items.map { it as? Value.Json }.let { values ->
        fun <T> common(kind: (Value.Json) -> T?) = values.map { it?.let(kind) }.distinct().singleOrNull()
        // A kind is kept only when every item shares it: mixed kinds, or no items at all, leave it
        // null.
        Value.Json(sql, ordered = true, items = common { it.temporal }, itemEntries = common { it.entries }, itemItems = common { it.items })
    }

    /**
     * [body] over the items of [list], given their FROM item, each one's value and its place; null where [list] is
     * no list. The nodes and relationships of a collected list stay nodes and relationships.
     */
    private fun items(list: Value, body: (from: String, item: Value, place: String) -> String): String {
        if (list is Value.Entities) {
            val (from, item, place) = members(list, alias("e"))
            return "CASE WHEN ${list.ids} IS NOT NULL THEN ${body(from, item, place)} END"
        }
        return shared(json(list)) { (items) ->
            val row = alias("e")
            "CASE WHEN ${typeOf(items)} = 'array' THEN ${body(elements(items, row), itemOf(list, nullIfJsonNull("$row.item")), "$row.item_no")} END"
        }
    }

    private fun comprehension(comprehension: Expression.ListComprehension, frame: Frame): Value {
        // items() runs the body exactly once while building, so projected is set before
        // listHolding reads it.
        lateinit var projected: Value
        val sql = items(expression(comprehension.list, frame)) { from, item, place ->
            val inner = frame.binding(comprehension.variable, item)
            val where = comprehension.where?.let { " WHERE ${bool(expression(it, inner))}" } ?: ""
            projected = comprehension.projection?.let { expression(it, inner) } ?: item
            "(SELECT ${aggregateList(raw(projected), place)} FROM $from$where)"
        }
        return listHolding(sql, listOf(projected))
    }

    private fun quantifier(quantifier: Expression.Quantifier, frame: Frame): Value =
        Value.Bool(items(expression(quantifier.list, frame)) { from, item, _ ->
            val inner = frame.binding(quantifier.variable, item)
            // Without a WHERE each item is its own truth value.
            val holds = quantifier.where?.let { bool(expression(it, inner)) } ?: bool(item)
            val unknown = "${counted("($holds) IS NULL")} > 0"
            when (quantifier.kind) {
                Expression.Quantifier.Kind.ANY -> anyTrue(holds, from)
                // Over an empty list nothing is false and nothing is null, so ALL gives TRUE.
                Expression.Quantifier.Kind.ALL -> "(SELECT CASE WHEN ${counted("NOT ($holds)")} > 0 THEN FALSE WHEN $unknown THEN $NULL_BOOL ELSE TRUE END FROM $from)"
                Expression.Quantifier.Kind.NONE -> "(SELECT CASE WHEN ${counted(holds)} > 0 THEN FALSE WHEN $unknown THEN $NULL_BOOL ELSE TRUE END FROM $from)"
                // COALESCE turns the NULL sum of an empty list into 0, so SINGLE over an empty
                // list gives FALSE.
                Expression.Quantifier.Kind.SINGLE ->
                    "(SELECT CASE WHEN ${counted(holds)} > 1 THEN FALSE WHEN $unknown THEN $NULL_BOOL ELSE COALESCE(${counted(holds)}, 0) = 1 END FROM $from)"
            }
        })

    private fun reduce(reduce: Expression.Reduce, frame: Frame): Value {
        // The members of a collected list, folded over their ids, stay nodes or relationships.
        val list = expression(reduce.list, frame)
        fun step(acc: String, item: String, frame: Frame) = raw(expression(
            reduce.expression,
            frame.binding(reduce.accumulator, Value.Json(acc))
                .binding(reduce.variable, if (list is Value.Entities) member(list, item) else Value.Json(nullIfJsonNull(item))),
        ))
        // What the step reads of the row travels in the context, each value under its place, and is read back from there;
        // a node, relationship or path is no JSON value, and is read from the row.
        val reads by lazy {
            // Computed only when the store's reduce asks for the context. Nodes, relationships and
            // paths are left out and read from the row.
            rowReads(reduce.expression, setOf(reduce.accumulator, reduce.variable)).distinct()
                .map { it to expression(it, frame) }.filter { (_, value) -> value is Value.Json || value is Value.Bool }
        }
        return Value.Json(reduce(
            alias("rd"),
            raw(expression(reduce.initial, frame)),
            if (list is Value.Entities) idsJson(list.ids) else json(list),
            { acc, item -> step(acc, item, frame) },
            { jsonObject(reads.mapIndexed { i, (_, value) -> "v$i" to json(value) }) },
            { field, acc, item ->
                val read = reads.mapIndexed { i, (part, value) -> part to nullIfJsonNull(propertyOf(field, "v$i")).let { (value as? Value.Json)?.copy(sql = it) ?: Value.Json(it) } }
                // The step finds each row read among the known values, with the kind that value
                // had outside, so it reads the context and not the row.
                step(acc, item, frame.copy(known = frame.known + read))
            },
        ))
    }

    /** The largest parts of [expression] that read the row and none of the variables [inner]. */
    private fun rowReads(expression: Expression, inner: Set<String>): List<Expression> = when {
        expression is Expression.Literal || expression is Expression.Parameter -> emptyList()
        // A part that reads none of the inner variables is taken whole, so each row read is passed
        // once rather than piece by piece.
        inner.none { mentions(expression, it) } -> listOf(expression)
        // A nested comprehension's own variable is no row read either.
        expression is Expression.ListComprehension ->
            rowReads(expression.list, inner) + listOfNotNull(expression.where, expression.projection).flatMap { rowReads(it, inner + expression.variable) }
        expression is Expression.Quantifier -> rowReads(expression.list, inner) + listOfNotNull(expression.where).flatMap { rowReads(it, inner + expression.variable) }
        else -> children(expression).flatMap { rowReads(it, inner) }
    }

    // ---------------------------------------------------------------------------------------------
    // Functions
    // ---------------------------------------------------------------------------------------------

    private fun call(call: Expression.Function, frame: Frame): Value {
        val name = call.name.lowercase()
        // Aggregates are compiled only by grouping; one reached here stands outside any projection
        // that groups.
        if (isAggregate(call)) throw CompilerException("${call.name}() aggregates, and stands where no rows are grouped.")
        val arguments = call.arguments.map { expression(it, frame) }
        fun arity(vararg counts: Int) {
            // The message uses the last count for its plural: arity(2, 3) says "takes 2 or 3
            // arguments".
            if (arguments.size !in counts) throw CompilerException("${call.name}() takes ${counts.joinToString(" or ")} argument${if (counts.last() == 1) "" else "s"}.")
        }
        fun argument(index: Int = 0) = json(arguments[index])
        fun json(sql: String) = Value.Json(sql)
        fun textOf(index: Int = 0) = text(argument(index))
        fun numberOf(index: Int = 0) = number(argument(index))
        fun integerOf(index: Int) = "CAST(${numberOf(index)} AS integer)"
        return when (name) {
            "id" -> {
                arity(1)
                when (val subject = arguments[0]) {
                    is Value.Node -> json(scalar(subject.nid))
                    is Value.Relationship -> json(scalar(subject.eid))
                    else -> throw CompilerException("id() takes a node or a relationship.")
                }
            }
            "type" -> {
                arity(1)
                json(scalar((arguments[0] as? Value.Relationship ?: throw CompilerException("type() takes a relationship.")).type))
            }
            "labels" -> {
                arity(1)
                json((arguments[0] as? Value.Node ?: throw CompilerException("labels() takes a node.")).labels)
            }
            "properties" -> {
                arity(1)
                when (val subject = arguments[0]) {
                    is Value.Node -> json(subject.props)
                    is Value.Relationship -> json(subject.props)
                    else -> subject
                }
            }
            "keys" -> {
                arity(1)
                val subject = arguments[0]
                val map = if (subject is Value.Node) subject.props else if (subject is Value.Relationship) subject.props else argument()
                json(function(name, map) ?: throw CompilerException("keys() is not compiled to SQL for this store yet."))
            }
            "coalesce" -> {
                if (arguments.isEmpty()) throw CompilerException("coalesce() takes at least one argument.")
                val (texts, make) = unified(arguments)
                make("COALESCE(${texts.joinToString(", ")})")
            }
            "head", "last" -> {
                arity(1)
                val entities = arguments[0] as? Value.Entities
                val list = entities?.let { idsJson(it.ids) } ?: argument()
                // last reads the item at -1, counted from the end.
                val item = nullIfJsonNull(function(name, list) ?: if (name == "head") itemAt(list, 0) else element(list, literalJson(-1L)))
                entities?.let { member(it, item) } ?: itemOf(arguments[0], item)
            }
            "tail" -> {
                arity(1)
                sliced(arguments[0], literalJson(1L), null)
            }
            "size" -> {
                arity(1)
                json(function(name, argument()) ?: shared(argument()) { (value) ->
                    "CASE ${typeOf(value)} WHEN 'array' THEN ${scalar(listSize(value))} WHEN 'string' THEN ${scalar("length(${text(value)})")} END"
                })
            }
            "range" -> {
                arity(2, 3)
                // The step defaults to 1.
                json(range(numberOf(0), numberOf(1), if (arguments.size == 3) numberOf(2) else "1"))
            }
            "reverse" -> {
                arity(1)
                json(shared(argument()) { (value) ->
                    val row = alias("e")
                    "CASE ${typeOf(value)} WHEN 'string' THEN ${scalar(reverseText(text(value)))} " +
                        "WHEN 'array' THEN ${comparable(Value.Json("(SELECT ${aggregateList("$row.item", "$row.item_no DESC")} FROM ${elements(value, row)})", ordered = true))} END"
                })
            }
            "tostring", "tointeger", "tofloat", "toupper", "tolower", "trim", "abs" -> {
                arity(1)
                json(function(name, argument()) ?: when (name) {
                    "toupper" -> scalar("upper(${textOf()})")
                    "tolower" -> scalar("lower(${textOf()})")
                    "trim" -> scalar("trim(${textOf()})")
                    "abs" -> scalar("abs(${numberOf()})")
                    else -> throw CompilerException("${call.name}() is not compiled to SQL for this store yet.")
                })
            }
            "toboolean" -> {
                arity(1)
                json(shared(argument()) { (value) ->
                    "CASE ${typeOf(value)} WHEN 'boolean' THEN $value WHEN 'string' THEN CASE lower(trim(${text(value)})) " +
                        "WHEN 'true' THEN ${literalJson(true)} WHEN 'false' THEN ${literalJson(false)} END END"
                })
            }
            "ltrim", "rtrim" -> {
                arity(1)
                json(scalar("$name(${textOf()})"))
            }
            "replace" -> {
                arity(3)
                json(scalar("replace(${textOf(0)}, ${textOf(1)}, ${textOf(2)})"))
            }
            "substring" -> {
                arity(2, 3)
                // Cypher counts from 0 and substr from 1, hence the + 1: substring('hello', 1, 3)
                // becomes substr('hello', 2, 3), which is 'ell'.
                json(scalar("substr(${textOf(0)}, ${integerOf(1)} + 1${if (arguments.size == 3) ", ${integerOf(2)}" else ""})"))
            }
            "left" -> {
                arity(2)
                json(scalar("substr(${textOf(0)}, 1, ${integerOf(1)})"))
            }
            "right" -> {
                arity(2)
                json(scalar(rightText(textOf(0), integerOf(1))))
            }
            "split" -> {
                arity(2)
                json(split(textOf(0), textOf(1)))
            }
            "sign" -> {
                arity(1)
                json(scalar(signOf(numberOf())))
            }
            "ceil", "floor" -> {
                arity(1)
                json(scalar(float("$name(${numberOf()})")))
            }
            "round" -> {
                arity(1, 2, 3)
                json(scalar(float(when (arguments.size) {
                    // Half-way values round up.
                    1 -> "floor(${numberOf()} + 0.5)"
                    2 -> roundPlaces(numberOf(0), numberOf(1))
                    else -> {
                        // The rounding mode must be known when compiling: a constant or a
                        // parameter, matched by name ignoring case.
                        val mode = givenOrNull(call.arguments[2]) as? String
                        val rounding = RoundingMode.entries.firstOrNull { it.name == mode?.uppercase() }
                            ?: throw CompilerException("round() takes a rounding mode among ${RoundingMode.entries.joinToString(", ")}, given as a constant or a parameter.")
                        roundTo(numberOf(0), numberOf(1), rounding)
                    }
                })))
            }
            "sqrt", "exp", "log", "log10", "sin", "cos", "tan", "cot", "asin", "acos", "atan", "degrees", "radians", "haversin" -> {
                arity(1)
                json(scalar(math(name, listOf(numberOf()))))
            }
            "atan2" -> {
                arity(2)
                json(scalar(math(name, listOf(numberOf(0), numberOf(1)))))
            }
            "pi" -> json(literalJson(Math.PI))
            "e" -> json(literalJson(Math.E))
            "randomuuid" -> json(scalar(uuid()))
            "nodes", "relationships" -> {
                arity(1)
                val path = arguments[0] as? Value.Path ?: throw CompilerException("${call.name}() takes a path.")
                if (name == "nodes") Value.Entities(path.nids, false) else Value.Entities(path.eids, true)
            }
            "length" -> {
                arity(1)
                json(idCount((arguments[0] as? Value.Path ?: throw CompilerException("length() takes a path.")).eids))
            }
            "startnode", "endnode" -> {
                arity(1)
                val relationship = arguments[0] as? Value.Relationship ?: throw CompilerException("${call.name}() takes a relationship.")
                nodeOf(if (name == "startnode") relationship.src else relationship.dst)
            }
            else -> temporal(name, call, arguments, frame) ?: throw CompilerException("${call.name}() is not compiled to SQL yet.")
        }
    }

    /**
     * The temporal function [name] (lower case) of [call], whose arguments are [arguments], in the row of [frame]; null
     * where it is none.
     */
    private fun temporal(name: String, call: Expression.Function, arguments: List<Value>, frame: Frame): Value? {
        // The kind comes from the name before the dot, so date.truncate is a date function.
        val kind = Temporal.ofFunction(name.substringBefore('.')) ?: return null
        fun made(sql: String, of: Temporal? = kind) = Value.Json(scalar(sql), temporal = of)
        fun textOf(value: Value) = text(json(value))
        fun entries(map: Expression.MapLiteral) = map.entries.map { (key, value) -> key to expression(value, frame) }
        fun known(value: Value) = (value as? Value.Json)?.temporal
            ?: throw CompilerException("${call.name}() takes temporal values of known kinds, as its constructors make them: wrap a stored value in one, as in date(n.day).")
        return when (name.substringAfter('.', "")) {
            "" -> {
                val argument = arguments.singleOrNull()
                val given = call.arguments.singleOrNull()?.let(::givenOrNull)
                val from = (argument as? Value.Json)?.temporal
                when {
                    arguments.size > 1 -> throw CompilerException("${call.name}() takes at most one argument.")
                    // With no argument a temporal function gives the current value; duration()
                    // requires one.
                    argument == null -> if (kind == Temporal.DURATION) throw CompilerException("duration() takes one argument.") else made(temporals.now(kind))
                    // A text written in the query is read as the statement is compiled.
                    call.arguments.single() is Expression.Literal && given is String -> Value.Json(
                        literalJson(Temporals.canonical(given, kind) ?: throw CompilerException("'$given' is no ${kind.function}, as ${call.name}() reads it.")),
                        temporal = kind,
                    )
                    call.arguments.single() is Expression.MapLiteral -> made(temporalOf(kind, entries(call.arguments.single() as Expression.MapLiteral)))
                    given is Map<*, *> -> {
                        val json = json(argument)
                        made(temporalOf(kind, given.keys.map { key -> key.toString().let { it to Value.Json(nullIfJsonNull(propertyOf(json, it))) } }))
                    }
                    // A value already of the wanted kind comes back as it is.
                    from == kind -> argument
                    kind == Temporal.DURATION -> made(temporals.duration(textOf(argument)))
                    from == Temporal.DURATION -> throw CompilerException("${call.name}() takes no duration.")
                    from != null -> made(temporals.convert(textOf(argument), from, kind))
                    else -> made(temporals.convert(textOf(argument), kind))
                }
            }
            "truncate" -> {
                if (kind == Temporal.DURATION || arguments.size !in 2..3) throw CompilerException("${call.name}() takes a unit, a temporal value and a map of fields.")
                val unit = givenOrNull(call.arguments[0]) as? String
                    ?: throw CompilerException("${call.name}() takes its unit as a constant or a parameter.")
                val fields = (call.arguments.getOrNull(2) as? Expression.MapLiteral)?.let(::entries)?.toMap()
                    ?: if (arguments.size == 3) throw CompilerException("${call.name}() takes its fields as a map written in the query.") else emptyMap()
                val overrides = Temporals.Overrides(
                    fields.filterKeys { it != "timezone" }.mapValues { number(json(it.value)) },
                    fields["timezone"]?.let(::textOf),
                )
                made(temporals.truncate(unit, textOf(arguments[1]), known(arguments[1]), kind, overrides)
                    ?: throw CompilerException("${call.name}() truncates to ${TemporalSql.UNITS.joinToString(", ")}, not $unit."))
            }
            "between", "inmonths", "indays", "inseconds" -> {
                // between, inMonths, inDays and inSeconds belong to duration only; under another
                // kind they are not temporal functions.
                if (kind != Temporal.DURATION) return null
                if (arguments.size != 2) throw CompilerException("${call.name}() takes two arguments.")
                val unit = mapOf("inmonths" to "months", "indays" to "days", "inseconds" to "seconds")[name.substringAfter('.')]
                made(temporals.between(textOf(arguments[0]), textOf(arguments[1]), known(arguments[0]), unit, known(arguments[1])))
            }
            else -> null
        }
    }

    /** A value of [kind] made of [fields]: components, a time zone, and values whose components it copies. */
    private fun temporalOf(kind: Temporal, fields: List<Pair<String, Value>>): String {
        val given = fields.toMap()
        if (kind == Temporal.DURATION) return temporals.duration(given.mapValues { number(json(it.value)) })
        fun base(key: String) = given[key]?.let { value -> Temporals.Base(text(json(value)), listOfNotNull((value as? Value.Json)?.temporal).ifEmpty { Temporal.instants }) }
        val components = given.filterKeys { it != "timezone" && it !in Temporals.SELECTORS }.mapValues { number(json(it.value)) }
        val timezone = given["timezone"]?.let { text(json(it)) }
        return when {
            // Selecting date, time or datetime fields copies components from those values, and the
            // given components override them.
            given.keys.any { it in Temporals.SELECTORS } ->
                temporals.over(base("date") ?: base("datetime"), base("time") ?: base("datetime"), components, timezone, kind)
            given.keys.any { it in Temporals.CALENDAR_FIELDS } -> temporals.ofCalendar(components, timezone, kind)
            else -> temporals.of(components, timezone, kind)
        }
    }

    companion object {
        /** The parameters' map inside a procedure. */
        private const val PARAMETERS = "cy_params"

        /** A procedure's variables: the rows, the rows a clause keeps, the row, a value, an id, a count, whether a MERGE matched and its match, and a loop's row. */
        private const val ROWS = "cy_rows"
        private const val OUT = "cy_out"
        private const val ROW = "cy_row"
        private const val VALUE = "cy_value"
        private const val ID = "cy_id"
        private const val COUNT = "cy_count"
        private const val FOUND = "cy_found"
        private const val MATCHED = "cy_matched"
        private const val RECORD = "cy_record"

        /** The keys of a path's node ids and relationship ids, as a row holds it. */
        private const val PATH_NODES = "nodes"
        private const val PATH_RELATIONSHIPS = "relationships"

        /** The columns of a node's row and of a relationship's, their ids first. */
        private val NODE_COLUMNS = listOf("nid", "labels", "props", "stamp")
        private val EDGE_COLUMNS = listOf("eid", "src", "dst", "type", "props")

        private const val STILL_RELATED =
            "DELETE removes a node that has no relationships, and this one still has some: DETACH DELETE removes them with it."

        /**
         * A typed NULL, so every CASE branch that can give it still has a boolean type.
         */
        private const val NULL_BOOL = "CAST(NULL AS boolean)"

        /** Stands for a value not known before the statement runs. */
        private val UNKNOWN = Any()

        /**
         * stdev, stdevp and the percentiles count as aggregates, so they are grouped like the
         * others, and aggregate() then refuses them.
         */
        private val AGGREGATES = setOf("count", "sum", "avg", "min", "max", "collect", "stdev", "stdevp", "percentilecont", "percentiledisc")

        /** The JSON type names of the kinds a constant may have. */
        private val KINDS = mapOf(
            Value.Known.INTEGER to "number", Value.Known.FLOAT to "number", Value.Known.TEXT to "string", Value.Known.BOOLEAN to "boolean",
        )

        /** SQL that is read as cheaply as its name: a column, a property read, a constant or a parameter. */
        private val SIMPLE = Regex(
            "[A-Za-z_][\\w]*(\\.[A-Za-z_]\\w*)?|\\([\\w.]+ -> '(?:[^']|'')*'\\)|CAST\\('(?:[^']|'')*' AS \\w+\\)|CAST\\(\\$\\w+ AS \\w+\\)|-?[0-9]+",
        )

        /** The spaces Cypher trims around a number, the grammar's whitespace, as lists of code points. */
        val CYPHER_SPACES: List<List<Int>> = listOf(
            (0x09..0x0D).toList(),
            listOf(0x20),
            (0x1C..0x1F).toList(),
            listOf(0xA0, 0x1680, 0x180E),
            (0x2000..0x200A).toList(),
            listOf(0x2028, 0x2029, 0x202F, 0x205F, 0x3000),
        )

        /**
         * The regular expression of a number, with its sign, fraction and exponent, padded by Cypher's spaces, and
         * followed by [end].
         */
        fun cypherNumberText(end: String): String {
            val space = CYPHER_SPACES.flatten().joinToString("", "[", "]") { "\\u" + it.toString(16).padStart(4, '0') }
            // Matches " -1.5e3 ", "1." and ".5", but not "." alone. The sign, the fraction and the
            // exponent are each optional.
            return "^$space*[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?$space*$end"
        }
    }
}
