package org.quarevio.cypher.sql

import org.quarevio.cypher.CompilerException
import org.quarevio.cypher.ast.Clause
import org.quarevio.cypher.ast.Expression
import org.quarevio.cypher.ast.Pattern
import org.quarevio.cypher.ast.Projection
import org.quarevio.cypher.ast.Query
import org.quarevio.cypher.ast.RelationshipPattern
import org.quarevio.cypher.ast.SetItem

/**
 * Binds every variable of a query to an object kind — a node, a relationship, a path or a
 * value — and rejects a query that uses one name as two kinds of object, as Neo4j does.
 */
internal object VariableKinds {

    fun check(query: Query) {
        query(query, Scope())
    }

    /**
     * Checks each part of a query, its UNION branches included, in a copy of the outer scope.
     *
     * Returns, for each part, the columns it returns with their kinds.
     */
    private fun query(query: Query, outer: Scope): List<Map<String, Kind>> {
        val parts = listOf(query.clauses) + query.unions.map { it.clauses }
        return parts.map { part ->
            // The variables of the outer scope stay visible past the part's WITH clauses.
            val kept = outer.kinds.filterKeys { it !in outer.dropped }
            // Each part checks in its own copy, so a name bound in one UNION branch never reaches
            // the next; `kept` excludes names the outer scope has dropped.
            clauses(part, outer.copy(), seed = kept)
        }
    }

    /**
     * `seed` holds outer variables every WITH carries on, even when it does not name them.
     * Returns the columns of the last RETURN, or nothing when there is none.
     */
    private fun clauses(clauses: List<Clause>, scope: Scope, foreach: Boolean = false, seed: Map<String, Kind> = emptyMap()): Map<String, Kind> {
        var returned: Map<String, Kind> = emptyMap()
        for (clause in clauses) when (clause) {

            is Clause.Match -> {
                for (pattern in clause.patterns) matched(pattern, scope)
                clause.where?.let { expression(it, scope) }
            }

            is Clause.Unwind -> {
                expression(clause.list, scope)
                scope.set(clause.variable, Kind.ANY)
            }

            is Clause.With -> {
                // The seed's names are passed in so that the WHERE of this WITH does not treat
                // them as names the projection drops.
                val next = projected(clause.projection, scope, here = clause.where, seed = seed.keys)
                // An outer variable the WITH does not name is carried on as it was.
                for ((name, kind) in seed) if (next[name] == null) next[name] = kind
                // The scope is changed in place rather than replaced, because the caller holds
                // this same object; clearing comes first so that nothing below survives a WITH
                // without a star.
                scope.kinds.clear()
                scope.dropped.clear()
                scope.kinds += next.kinds
                scope.dropped += next.dropped
            }

            is Clause.Return -> returned = projected(clause.projection, scope, null).kinds

            // The names this CREATE makes, so that one relationship is not made twice.
            is Clause.Create -> {
                // One set serves all comma-separated patterns of this CREATE, so `CREATE
                // ()-[r:T]->(), ()-[r:T]->()` is rejected at its second `r`.
                val madeNames = mutableSetOf<String>()
                for (pattern in clause.patterns) made(pattern, scope, madeNames, merging = false, foreach = foreach)
            }

            is Clause.Merge -> {
                // A MERGE has one pattern, so each MERGE starts from an empty set.
                made(clause.pattern, scope, mutableSetOf(), merging = true, foreach = foreach)
                // The ON CREATE and ON MATCH items are read after the pattern has bound its names,
                // so they may use them.
                for (item in clause.onCreate + clause.onMatch) set(item, scope)
            }

            is Clause.Set -> for (item in clause.items) set(item, scope)

            // A REMOVE reads and binds nothing.
            is Clause.Remove -> Unit

            is Clause.Delete -> for (expression in clause.expressions) expression(expression, scope)

            // A CALL brings the columns its subquery returns into scope.
            is Clause.Call -> for ((name, kind) in called(clause, scope)) scope.set(name, kind)

            is Clause.Foreach -> {
                expression(clause.list, scope)
                // The iteration variable is bound in the body alone.
                val body = scope.copy()
                body.set(clause.variable, Kind.ANY)
                // The body gets no seed, and what it binds stays in its copy; nothing bound in the
                // body reaches the clauses after the FOREACH.
                clauses(clause.clauses, body, foreach = true)
            }
        }
        return returned
    }

    /**
     * The columns a CALL subquery returns, with their kinds. Each part of the subquery sees
     * only the outer variables it imports.
     */
    private fun called(call: Clause.Call, scope: Scope): Map<String, Kind> {
        val parts = listOf(call.query.clauses) + call.query.unions.map { it.clauses }
        val returned = parts.map { part ->
            val imported = imports(call, part, scope.kinds.keys)
            val kept = scope.kinds.filterKeys { it in imported }.toMutableMap()
            // A hidden variable the outer part read is hidden in the body too.
            val dropped = (scope.dropped.filter { it in imported }).toMutableSet()
            val body = Scope(kept, dropped)
            // Variables imported explicitly stay visible past the body's WITH clauses.
            val seed = if (call.imports != null || call.importsAll) kept.filterKeys { it !in dropped } else emptyMap()
            clauses(part, body, seed = seed)
        }
        // A column the union parts bind to different kinds holds any value after the UNION.
        return returned.first().mapValues { (name, kind) ->
            if (returned.all { it[name] == kind }) kind else Kind.ANY
        }
    }

    /**
     * The outer variables a CALL subquery imports: all of them when the call imports all,
     * the named ones when it names them, and otherwise those the leading `WITH` of its body
     * passes on unchanged.
     */
    fun imports(call: Clause.Call, clauses: List<Clause>, names: Collection<String>): Set<String> {
        val all = names.toSet()
        if (call.importsAll) return all
        call.imports?.let { wanted ->
            wanted.firstOrNull { it !in all }?.let { missing ->
                throw CompilerException("$missing is not defined: a variable is bound by a pattern, a WITH or an UNWIND before it is used.")
            }
            return wanted.toSet()
        }
        val with = clauses.firstOrNull() as? Clause.With ?: return emptySet()
        val leading = with.projection
        // A leading WITH without a star that names no outer variable is the body's own WITH, as in
        // `CALL { WITH 1 AS x … }`, and imports nothing.
        if (!leading.star && leading.items.none { (it.expression as? Expression.Variable)?.name in all }) return emptySet()
        // An importing WITH passes variables on under their own names and nothing more.
        val plain = leading.items.all { (it.expression as? Expression.Variable)?.name == it.name }
        if (plain && with.where == null && !leading.distinct && leading.orderBy.isEmpty() &&
            leading.skip == null && leading.limit == null) {
            // A star imports every outer variable. Otherwise only the item names that are also
            // outer names are imported.
            return if (leading.star) all else all.intersect(leading.items.map { it.name }.toSet())
        }
        throw CompilerException("The importing WITH of a CALL { … } names variables of the row alone, as in Cypher: no alias, expression, DISTINCT, WHERE, ORDER BY, SKIP or LIMIT. Import them with CALL (a, b) { … }, and work on them in a WITH after.")
    }

    /**
     * The scope after a WITH or a RETURN: its items, plus every binding below when it has a
     * star. Every item is read in the scope below.
     */
    private fun projected(projection: Projection, scope: Scope, here: Expression?, seed: Set<String> = emptySet()): Scope {
        // Only the first name found twice is reported.
        projection.items.groupBy { it.name }.entries.find { it.value.size > 1 }?.let { (name) -> throw CompilerException("Two items are named $name, as Cypher refuses: name each item of a WITH or a RETURN once, with AS.") }
        // Without a star the new scope starts empty but keeps the names already dropped, so they
        // stay out of scope.
        val columns = if (projection.star) scope.copy()
        else Scope(dropped = scope.dropped.toMutableSet())
        for (item in projection.items) {
            // Every item is read and typed in the scope below, so one item cannot see another
            // item's alias.
            expression(item.expression, scope)
            columns.set(item.name, kindOf(item.expression, scope))
        }
        // ORDER BY reads the new columns, and the variables below as plain values.
        val reading = Scope(scope.kinds.mapValuesTo(LinkedHashMap<String, Kind>()) { Kind.ANY }.apply { putAll(columns.kinds) })
        if (here != null) {
            // The WHERE reads the variables below as values, but a pattern in it may not use
            // those the projection drops.
            val shadowed = columns.dropped.toMutableSet()
            // This adds to `shadowed` every name below that is neither projected nor seeded.
            scope.kinds.keys.filterTo(shadowed) { columns.get(it) == null && it !in seed }
            // The names in `shadowed` are still keys of `kinds` here, so only the dropped check in
            // `use` stops a pattern from using them.
            expression(here, Scope(reading.kinds.toMutableMap(), shadowed))
        }
        for (item in projection.orderBy) expression(item.expression, reading)
        // SKIP and LIMIT are read in the scope below, not in the projected columns.
        projection.skip?.let { expression(it, scope) }
        projection.limit?.let { expression(it, scope) }
        return columns
    }

    private fun kindOf(expression: Expression, scope: Scope): Kind =
        when (expression) {
            is Expression.Variable -> scope[expression.name] ?: Kind.ANY
            // A literal of a known value type takes that type's kind.
            is Expression.Literal -> Value.Known.of(expression.value)?.let { Kind.valueOf(it.name) } ?: Kind.ANY
            is Expression.ListLiteral -> Kind.LIST
            is Expression.MapLiteral -> Kind.MAP
            else -> Kind.ANY
        }

    /** What a name is bound to. */
    private enum class Kind(val noun: String) {
        NODE("a node"),
        RELATIONSHIP("a relationship"),
        /** The matches of a variable-length relationship. */
        RELATIONSHIPS("a list of relationships"),
        PATH("a path"),

        INTEGER("an integer"), FLOAT("a float"), TEXT("a text"), BOOLEAN("a truth value"),
        LIST("a list"), MAP("a map"),
        ANY("a value"),
    }

    /** The variables bound at one point of a query, with their kinds. */
    private class Scope(
        val kinds: MutableMap<String, Kind> = mutableMapOf(),
        /**
         * Names out of scope: a pattern that uses one is in error rather than binding it.
         */
        val dropped: MutableSet<String> = mutableSetOf(),
    ) {
        fun copy() = Scope(kinds.toMutableMap(), dropped.toMutableSet())
        operator fun get(name: String) = kinds[name]
        operator fun set(name: String, kind: Kind) {
            kinds[name] = kind
            // Binding a dropped name brings it back into scope.
            dropped.remove(name)
        }
    }

    private fun matched(pattern: Pattern, scope: Scope, inExpression: Boolean = false) {
        // The relationship at index i joins node i to node i + 1. The last node has none, hence
        // the `continue`.
        for (index in pattern.nodes.indices) {
            val node = pattern.nodes[index]
            node.properties?.let { expression(it, scope) }
            node.variable?.let { use(it, Kind.NODE, scope) }
            val relationship = pattern.relationships.getOrNull(index) ?: continue
            relationship.properties?.let { expression(it, scope) }
            relationship.group?.let { grouped(it, scope) }
            // A relationship with a range matches a list of relationships.
            relationship.variable?.let { use(it, if (relationship.range == null) Kind.RELATIONSHIP else Kind.RELATIONSHIPS, scope) }
        }
        pattern.variable?.let {
            // A pattern alias binds the path it matched; outside an expression it must be a
            // fresh name.
            if (!inExpression && scope[it] != null) {
                throw CompilerException("$it is bound already, so a pattern binds no path to it, as in Neo4j.")
            }
            // Inside an expression the pattern works on a copied scope, so overwriting a bound
            // name with PATH stays local.
            scope[it] = Kind.PATH
        }
    }

    /** The variables of a quantified group are bound as values, unless already bound. */
    private fun grouped(group: RelationshipPattern.Group, scope: Scope) {
        for (name in group.pattern.nodes.mapNotNull { it.variable } + group.pattern.relationships.mapNotNull { it.variable })
            if (scope[name] == null) scope[name] = Kind.ANY
    }

    private fun use(variable: String, kind: Kind, scope: Scope) {
        // This check must come before the kind check, because a dropped name may still have a kind
        // in `kinds`, as in the WHERE of a projection.
        if (variable in scope.dropped) throw CompilerException("$variable is not defined: a variable is bound by a pattern, a WITH or an UNWIND before it is used.")
        val bound = scope[variable]
        if (bound == null) scope[variable] = kind
        else if (!fits(bound, kind)) throw conflict(variable, bound, kind)
    }

    /** Whether a use as `kind` agrees with the kind the name is bound to. */
    private fun fits(bound: Kind, kind: Kind) =
        bound == kind || bound == Kind.ANY
                // A list may hold the matches of a variable-length relationship.
                || kind == Kind.RELATIONSHIPS && bound == Kind.LIST

    private fun conflict(variable: String, bound: Kind, used: Kind) =
        CompilerException("$variable is ${bound.noun}, and is used as ${used.noun}: a variable is of one kind, as in Neo4j.")

    /**
     * Binds the names a CREATE or a MERGE pattern makes, and rejects one that remakes what is
     * bound already.
     *
     * `made` holds the relationships this clause has made so far.
     */
    private fun made(pattern: Pattern, scope: Scope, made: MutableSet<String>, merging: Boolean, foreach: Boolean) {
        val clause = if (merging) "MERGE" else "CREATE"
        for (node in pattern.nodes) {
            node.properties?.let { expression(it, scope) }
            val variable = node.variable ?: continue
            when (val bound = scope[variable]) {
                null -> scope[variable] = Kind.NODE
                else -> when {
                    // Inside FOREACH the first two checks are skipped. A lone bound node there is
                    // passed without any kind check.
                    !foreach && (node.labels.isNotEmpty() || node.mapped) ->
                        throw CompilerException("$variable is bound already, so a CREATE or MERGE makes no node of it with labels or properties.")
                    // A lone bound node would be no creation at all.
                    pattern.relationships.isEmpty() ->
                        if (!foreach) throw CompilerException("$variable is bound already, so a $clause makes no node of it, as in Neo4j.")
                    !fits(bound, Kind.NODE) -> throw conflict(variable, bound, Kind.NODE)
                }
            }
        }
        for (relationship in pattern.relationships) {
            relationship.properties?.let { expression(it, scope) }
            val variable = relationship.variable ?: continue
            if (foreach) {
                // Inside FOREACH a relationship is made on every iteration, so its name may
                // be met again.
                scope[variable] = scope[variable] ?: Kind.RELATIONSHIP
                continue
            }
            val bound = scope[variable]
            // Outside FOREACH a name may be reused only if it is already bound as a relationship
            // and this clause has not made it yet.
            if (bound != null && (bound != Kind.RELATIONSHIP || variable in made))
                throw CompilerException("$variable is bound already, so a $clause makes no relationship of it, as in Neo4j.")
            scope[variable] = Kind.RELATIONSHIP
            made += variable
        }
        // An alias that is already bound is left with its kind, whatever that kind is.
        pattern.variable?.let { if (scope[it] == null) scope[it] = Kind.PATH }
    }

    private fun set(item: SetItem, scope: Scope) = when (item) {
        is SetItem.Property -> expression(item.value, scope)
        is SetItem.Replace -> expression(item.value, scope)
        is SetItem.Add -> expression(item.value, scope)
        is SetItem.Labels -> Unit
    }

    private fun expression(expression: Expression, scope: Scope) {
        when (expression) {
            is Expression.Literal, is Expression.Parameter, is Expression.Variable, Expression.CountStar -> Unit
            is Expression.Property -> expression(expression.subject, scope)
            is Expression.HasLabels -> expression(expression.subject, scope)
            is Expression.ListLiteral -> expression.items.forEach { expression(it, scope) }
            is Expression.MapLiteral -> expression.entries.forEach { expression(it.second, scope) }
            // A projected map's names are no variables; only its entries' values read scope.
            is Expression.MapProjection -> expression.elements.forEach {
                if (it is Expression.MapProjection.Element.Entry) expression(it.value, scope)
            }
            is Expression.Binary -> {
                expression(expression.left, scope)
                expression(expression.right, scope)
            }
            is Expression.Unary -> expression(expression.operand, scope)
            is Expression.Index -> {
                expression(expression.subject, scope)
                expression(expression.index, scope)
            }
            is Expression.Slice -> listOfNotNull(expression.subject, expression.from, expression.to).forEach { expression(it, scope) }
            is Expression.Function -> {
                expression.arguments.forEach { expression(it, scope) }
                // The arguments are read first, so an unbound name inside `size((a)-->(b))` is
                // reported as not defined before the size() error.
                function(expression, scope)
            }
            // The subject, the default, and every branch's test and value read scope.
            is Expression.Case -> {
                listOfNotNull(expression.subject, expression.otherwise).forEach { expression(it, scope) }
                expression.alternatives.forEach { (test, value) -> expression(test, scope); expression(value, scope) }
            }
            // The list reads the outer scope; the element variable is bound only inside.
            is Expression.ListComprehension -> {
                expression(expression.list, scope)
                val inner = scope.copy()
                inner.set(expression.variable, Kind.ANY)
                listOfNotNull(expression.where, expression.projection).forEach { expression(it, inner) }
            }
            is Expression.Quantifier -> {
                expression(expression.list, scope)
                val inner = scope.copy()
                inner.set(expression.variable, Kind.ANY)
                expression.where?.let { expression(it, inner) }
            }
            is Expression.Reduce -> {
                expression(expression.initial, scope)
                expression(expression.list, scope)
                // The accumulator and the element are bound only inside.
                val inner = scope.copy()
                inner.set(expression.accumulator, Kind.ANY)
                inner.set(expression.variable, Kind.ANY)
                expression(expression.expression, inner)
            }
            is Expression.PatternComprehension -> {
                // The pattern binds its variables in a copy of the scope.
                val inner = scope.copy()
                matched(expression.pattern, inner, inExpression = true)
                expression.where?.let { expression(it, inner) }
                expression(expression.projection, inner)
            }
            is Expression.PatternPredicate -> {
                // First every name must already be bound. Then the kinds are checked in a copy, so
                // that nothing is bound in the outer scope.
                predicated(expression.pattern, scope)
                matched(expression.pattern, scope.copy(), inExpression = true)
            }
            is Expression.Exists -> {
                val inner = scope.copy()
                for (pattern in expression.patterns) matched(pattern, inner, inExpression = true)
                expression.where?.let { expression(it, inner) }
            }
            // A subquery sees the variables in scope.
            is Expression.Subquery -> query(expression.query, scope)
        }
    }

    /**
     * A pattern used as an expression binds no new variable: every variable it names must
     * be bound already.
     */
    private fun predicated(pattern: Pattern, scope: Scope) {
        val free = pattern.nodes.indices.flatMap {
            listOfNotNull(pattern.nodes[it].variable, pattern.relationships.getOrNull(it)?.variable) }
            .firstOrNull { scope[it] == null }
        if (free != null) throw CompilerException("$free is not defined: a pattern used as an expression binds no new variable, as in Neo4j. Bind it in a MATCH, or test the pattern with EXISTS { … }.")
    }

    /** Rejects size() over a pattern or over a path. */
    private fun function(function: Expression.Function, scope: Scope) {
        if (function.name.equals("size", ignoreCase = true) && function.arguments.singleOrNull() is Expression.PatternPredicate)
            throw CompilerException("size() takes a list or a text, not a pattern, as in Neo4j: COUNT { … } counts a pattern's matches.")
        // Only a single variable argument with a known kind is checked; anything else returns
        // here.
        val subject = (function.arguments.singleOrNull() as? Expression.Variable)?.let { scope[it.name] } ?: return
        if (function.name.equals("size", ignoreCase = true) && subject == Kind.PATH)
            throw CompilerException("size() takes a list or a text, not a path, as in Neo4j: length() takes a path.")
    }
}
