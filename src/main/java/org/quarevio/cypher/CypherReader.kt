/*
 * Turns a Cypher statement into the query tree of the ast package: an ANTLR lexer and parser build
 * a parse tree, and private functions walk it from the statement down to literals. read first
 * parses with SLL prediction and a bail-out strategy, and on the first error parses the same
 * tokens again with full-context prediction, where the refusing listener makes any syntax error a
 * CompilerException; readFullContext runs only that second pass. Both take one ParserCaches set
 * per call, give it to the lexer and parser before parsing, and hand it back in a finally block.
 * The walk then goes query, union, clause, pattern and expression, one function per grammar level,
 * and its checks throw CompilerException for refused constructs, bad patterns and out-of-range
 * numbers.
 */
package org.quarevio.cypher

import com.ionspin.kotlin.bignum.integer.BigInteger
import org.antlr.v4.kotlinruntime.BailErrorStrategy
import org.antlr.v4.kotlinruntime.BaseErrorListener
import org.antlr.v4.kotlinruntime.CharStreams
import org.antlr.v4.kotlinruntime.CommonTokenStream
import org.antlr.v4.kotlinruntime.RecognitionException
import org.antlr.v4.kotlinruntime.Recognizer
import org.antlr.v4.kotlinruntime.atn.PredictionMode
import org.antlr.v4.kotlinruntime.misc.ParseCancellationException
import org.antlr.v4.kotlinruntime.tree.TerminalNode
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
import org.quarevio.cypher.ast.Union
import org.quarevio.cypher.grammar.CypherLexer
import org.quarevio.cypher.grammar.CypherParser
import org.quarevio.cypher.grammar.CypherParser.*
import org.quarevio.cypher.json.jvmDoubleText
import org.quarevio.cypher.json.parseDouble
import org.quarevio.cypher.text.JavaText

/**
 * Reads a Cypher statement into a [Query]. Every updating clause
 * reads into a shape of its own.
 */
internal object CypherReader {

    /**
     * Reads [cypher] into a query. The parser first predicts in SLL mode and bails out on the
     * first error; if it does, the tokens are read again from the start by a fresh parser with
     * full-context prediction. The caches taken for the read are handed back however it ends.
     */
    fun read(cypher: String): Query {
        // The lexer carries the refusing listener, so a character it cannot match throws
        // CompilerException even during the SLL pass, and the catch below takes only
        // ParseCancellationException.
        val lexer = lexer(cypher)
        val tokens = CommonTokenStream(lexer)
        val parser = CypherParser(tokens)
        // One cache set is taken for this lexer's and this parser's ATNs, and the finally block
        // hands it back with the same two ATNs.
        val caches = ParserCaches.of(lexer.atn, parser.atn)
        // The lexer gets the cache set before any token is read, because CommonTokenStream asks
        // the lexer for tokens only as the parser consumes them.
        ParserCaches.reading(lexer, caches)
        return try {
            val tree = try {
                parser.apply {
                    // This parser gets the cache set here; the fresh parser made for the
                    // full-context pass gets the same set in fullContext.
                    ParserCaches.predicting(this, caches)
                    // With no listeners the SLL pass reports nothing itself: BailErrorStrategy
                    // throws ParseCancellationException at the first error, and any message comes
                    // from the full-context pass.
                    removeErrorListeners()
                    // SLL prediction is faster but can fail on input that full-context LL
                    // prediction accepts, so a failure here leads to a second pass rather than an
                    // error.
                    interpreter.predictionMode = PredictionMode.SLL
                    errorHandler = BailErrorStrategy()
                }.oC_Cypher()
            } catch (_: ParseCancellationException) {
                // SLL gave up: read again from the first token with full context.
                tokens.seek(0)
                // The rewound tokens are reused from the stream's buffer, and fullContext makes a
                // new parser on them, so no state of the bailed parser is carried over.
                fullContext(tokens, caches)
            }
            // The statement holds one query, which query() reads as a regular query or a
            // standalone CALL.
            query(tree.oC_Statement().oC_Query())
        } finally {
            // Runs on success and on any throw, so each call hands its cache set back exactly
            // once.
            ParserCaches.parsed(caches, lexer.atn, parser.atn)
        }
    }

    /** Turns any syntax error into a [CompilerException]. */
    private val refusing = object : BaseErrorListener() {
        // Declared to return Nothing, so it always throws and parsing stops at the first reported
        // error. ANTLR counts columns from 0, hence the +1, while lines already start at 1.
        override fun syntaxError(
            recognizer: Recognizer<*, *>, offendingSymbol: Any?, line: Int,
            charPositionInLine: Int, msg: String, e: RecognitionException?,
        ): Nothing = throw CompilerException("The statement is not Cypher, at line $line, column ${charPositionInLine + 1}: $msg")
    }

    /** Reads [cypher] with full-context prediction only, without the SLL pass first. */
    internal fun readFullContext(cypher: String): Query {
        // Same setup as read, but the parser made here is the one passed to fullContext, so the
        // parser whose ATN goes to parsed is the one that ran.
        val lexer = lexer(cypher)
        val tokens = CommonTokenStream(lexer)
        val parser = CypherParser(tokens)
        val caches = ParserCaches.of(lexer.atn, parser.atn)
        ParserCaches.reading(lexer, caches)
        return try {
            // No SLL pass and no seek are needed, since these tokens have not been read yet.
            query(fullContext(tokens, caches, parser).oC_Statement().oC_Query())
        } finally {
            ParserCaches.parsed(caches, lexer.atn, parser.atn)
        }
    }

    /**
     * Parses with the parser's default prediction mode, which in ANTLR is full-context LL, and the
     * refusing listener turns the first syntax error into a CompilerException. When no parser is
     * passed, a fresh one is made on tokens, as read does after the SLL pass fails.
     */
    private fun fullContext(
        tokens: CommonTokenStream,
        set: ParserCaches.Set,
        parser: CypherParser = CypherParser(tokens),
    ): OC_CypherContext {
        // The cache set is given before oC_Cypher starts, so every prediction of this parse uses
        // it.
        ParserCaches.predicting(parser, set)
        // Removes ANTLR's default console listener so that refusing is the only one.
        parser.removeErrorListeners()
        parser.addErrorListener(refusing)
        return parser.oC_Cypher()
    }

    /**
     * Shared by both entry points: the lexer reports only through refusing, so a lexing error
     * throws instead of printing to the console.
     */
    private fun lexer(cypher: String): CypherLexer =
        CypherLexer(CharStreams.fromString(cypher)).apply {
            removeErrorListeners()
            addErrorListener(refusing)
        }

    /**
     * When the regular query is absent the standalone call is taken with !!, as a query here is
     * one form or the other.
     */
    private fun query(context: OC_QueryContext): Query =
        context.oC_RegularQuery()?.let(::regular)
            ?: standalone(context.oC_StandaloneCall()!!)

    /**
     * A `CALL` that is the whole statement. It takes no `WHERE`; without a `YIELD` it
     * yields the procedure's field under its own name.
     */
    private fun standalone(call: OC_StandaloneCallContext): Query {
        // The procedure is named either by the explicit invocation or by the implicit one.
        val explicit = call.oC_ExplicitProcedureInvocation()
        // Only the explicit invocation has an argument list, so the implicit form reads with no
        // arguments below.
        val name = explicit?.oC_ProcedureName()
            ?: call.oC_ImplicitProcedureInvocation()!!.oC_ProcedureName()
        val procedure = procedure(name)
        val items = call.oC_YieldItems()
        // Only a WHERE is refused; the message rewrites the statement with the procedure's own
        // name and field as an example to follow.
        if (items?.oC_Where() != null)
            throw CompilerException(
                "A CALL that is the whole statement takes no WHERE, as in Cypher: follow its YIELD with WITH or RETURN, as in " +
                "CALL ${procedure.qualifiedName}() YIELD ${procedure.field} WHERE … RETURN ${procedure.field}."
            )
        // Without YIELD the procedure's field is bound under its own name; a procedure whose field
        // is x binds x to x.
        val bindings = items?.let(::yields) ?: listOf(procedure.field to procedure.field)
        // An implicit invocation has no argument list, so it passes an empty list.
        val arguments = explicit?.oC_Expression()?.map(::expression) ?: emptyList()
        return procedure.query(arguments, bindings, where = null)
    }

    /**
     * A `CALL` of a procedure within a query. Its `YIELD` is required, and the `WHERE`
     * after it filters what was yielded.
     */
    private fun inQuery(call: OC_InQueryCallContext): Clause {
        // Unlike the standalone form, only the explicit invocation is read here.
        val invocation = call.oC_ExplicitProcedureInvocation()
        val procedure = procedure(invocation.oC_ProcedureName())
        // A missing YIELD is refused with a message naming the procedure and its field, rather
        // than defaulting as the standalone form does.
        val items = call.oC_YieldItems() ?: throw CompilerException(
            "A CALL of a procedure within a query names what it yields, as in Cypher: " +
                "CALL ${procedure.qualifiedName}() YIELD ${procedure.field}."
        )
        // The WHERE is read here and passed to procedure.query alongside the yielded bindings.
        val where = items.oC_Where()?.let { expression(it.oC_Expression()) }
        val arguments = invocation.oC_Expression().map(::expression)
        val query = procedure.query(arguments, yields(items), where)
        // The call becomes a non-optional Clause.Call importing all outer variables, the same
        // shape a CALL { … } subquery reads into.
        return Clause.Call(optional = false, query, importsAll = true)
    }

    private fun procedure(name: OC_ProcedureNameContext): Procedure {
        // Each namespace part gets a trailing dot and the name is appended, so `db.labels` has
        // namespace [db] and name labels and reads as db.labels; symbolic removes any backquotes
        // first.
        val qualified = name.oC_Namespace().oC_SymbolicName()
            .joinToString("") { "${symbolic(it)}." } + symbolic(name.oC_SymbolicName())
        // Procedure.named gives null for a name it does not know, and refuse then throws.
        return Procedure.named(qualified) ?: refuse("A procedure call (CALL)")
    }

    /** Each yield item as the field it reads and the variable it binds. */
    private fun yields(items: OC_YieldItemsContext): List<Pair<String, String>> =
        items.oC_YieldItem().map { item ->
            val variable = name(item.oC_Variable())
            (item.oC_ProcedureResultField()?.oC_SymbolicName()?.let(::symbolic) ?: variable) to variable
        }

    // ========================================================================
    // Clauses
    // ========================================================================

    private fun regular(regular: OC_RegularQueryContext): Query {
        // The first single query stands alone; each UNION after it keeps its own clause list and
        // whether ALL was written, in written order.
        val first = single(regular.oC_SingleQuery())
        // The single query after UNION is taken with !!, so a union here always carries one.
        val unions = regular.oC_Union().map { union ->
            Union(
                all = union.ALL() != null,
                clauses = single(union.oC_SingleQuery()!!),
            )
        }
        return Query(first, unions)
    }

    /**
     * Flattens one single query into clauses in written order: a multi-part query's reading,
     * updating and WITH clauses first, then its closing single-part query's readings, updates and
     * RETURN.
     */
    private fun single(single: OC_SingleQueryContext): List<Clause> {
        val clauses = mutableListOf<Clause>()
        single.oC_MultiPartQuery()?.run {
            // Walking the children rather than the typed lists keeps clauses interleaved as
            // written, so MATCH, SET, WITH, MATCH stays in that order; children of other types,
            // such as keyword tokens, fall through the when.
            children!!.forEach {
                when (it) {
                    is OC_ReadingClauseContext ->
                        clauses += reading(it)
                    is OC_UpdatingClauseContext ->
                        clauses += updating(it)
                    is OC_WithContext ->
                        clauses += Clause.With(
                            projection = projection(it.oC_ProjectionBody()),
                            where = it.oC_Where()?.let { where -> expression(where.oC_Expression()) },
                        )
                }
            }
        }
        (single.oC_SinglePartQuery() ?: single.oC_MultiPartQuery()!!.oC_SinglePartQuery())
            .children!!.forEach {
                // This is the part after the last WITH, or the whole query when there is none, and
                // its RETURN, if written, is the last clause added.
                when (it) {
                    is OC_ReadingClauseContext ->
                        clauses += reading(it)
                    is OC_UpdatingClauseContext ->
                        clauses += updating(it)
                    is OC_ReturnContext ->
                        clauses += Clause.Return(projection(it.oC_ProjectionBody()))
                }
            }
        return clauses
    }

    /**
     * A writing clause: `CREATE`, `MERGE`, `SET`, `REMOVE`, a `CALL` subquery, `FOREACH`
     * or `DELETE`. A `MERGE` keeps its `ON CREATE` and `ON MATCH` set items apart.
     */
    private fun updating(context: OC_UpdatingClauseContext): Clause = when {
        // Each branch tests one alternative of the updating clause, leaving DELETE for the else.
        context.oC_Create() != null -> {
            val create = context.oC_Create()!!
            Clause.Create(patterns(create.oC_Pattern()))
        }
        context.oC_Merge() != null -> {
            val merge = context.oC_Merge()!!
            val part = merge.oC_PatternPart()
            val shapes = part.oC_AnonymousPatternPart()!!
            // Either shortest-path form in MERGE is refused, so only a plain pattern element
            // reaches Clause.Merge.
            if (shapes.oC_ShortestPathPattern() != null) refuse("A shortest path in MERGE")
            // Actions are split by their CREATE or MATCH keyword and several of one kind are
            // flattened in written order: ON CREATE SET a.x = 1 ON MATCH SET a.y = 2 ON CREATE SET
            // a.z = 3 gives onCreate for x and z and onMatch for y.
            val actions = merge.oC_MergeAction()
            Clause.Merge(
                pattern(
                    context = shapes.oC_PatternElement()!!,
                    variable = part.oC_Variable()?.let(::name),
                ),
                onCreate = actions.filter { it.CREATE() != null }.flatMap { set(it.oC_Set()!!) },
                onMatch = actions.filter { it.MATCH() != null }.flatMap { set(it.oC_Set()!!) },
            )
        }
        context.oC_Set() != null ->
            Clause.Set(set(context.oC_Set()!!))
        context.oC_Remove() != null ->
            Clause.Remove(context.oC_Remove()!!.oC_RemoveItem().map(::removeItem))
        context.oC_SubqueryCall() != null ->
            subquery(context.oC_SubqueryCall()!!)
        // Each nested updating clause goes back through updating, so a FOREACH may hold further
        // FOREACH clauses.
        context.oC_Foreach() != null -> {
            val foreach = context.oC_Foreach()!!
            Clause.Foreach(
                name(foreach.oC_Variable()),
                expression(foreach.oC_Expression()),
                foreach.oC_UpdatingClause().map(::updating),
            )
        }
        else -> {
            // DETACH is kept as a flag, and each expression after DELETE is read in order.
            val delete = context.oC_Delete()!!
            Clause.Delete(
                detach = delete.DETACH() != null,
                expressions = delete.oC_Expression().map(::expression),
            )
        }
    }

    /**
     * One set item: a property written, labels added, or an entity's properties replaced
     * (`=`) or added to (`+=`), told apart by the operator among the item's children.
     */
    private fun set(context: OC_SetContext): List<SetItem> = context.oC_SetItem().map { item ->
        when {
            // A property target is checked first: `SET n.age = 1` gives Property(n, age, 1), and a
            // nested target such as n.a.b is refused by property.
            item.oC_PropertyExpression() != null -> {
                val (entity, key) = property(item.oC_PropertyExpression()!!)
                SetItem.Property(entity, key, expression(item.oC_Expression()!!))
            }
            // `SET n:A:B` gives Labels(n, [A, B]).
            item.oC_NodeLabels() != null ->
                SetItem.Labels(name(item.oC_Variable()!!), labels(item.oC_NodeLabels()!!))
            // Both map forms have a variable and an expression, so the operator token is the only
            // difference: `SET n += {a: 1}` is Add and `SET n = {a: 1}` is Replace.
            item.children!!.any { it.text == "+=" } ->
                SetItem.Add(name(item.oC_Variable()!!), expression(item.oC_Expression()!!))
            else ->
                SetItem.Replace(name(item.oC_Variable()!!), expression(item.oC_Expression()!!))
        }
    }

    /**
     * `REMOVE n:A` gives Labels(n, [A]); any other item is a property and goes through property,
     * so `REMOVE n.a.b` is refused just as the nested SET is.
     */
    private fun removeItem(context: OC_RemoveItemContext): RemoveItem =
        if (context.oC_NodeLabels() != null)
            RemoveItem.Labels(name(context.oC_Variable()!!), labels(context.oC_NodeLabels()!!))
        else property(context.oC_PropertyExpression()!!)
            .let { (entity, key) -> RemoveItem.Property(entity, key) }

    /**
     * The variable and key a written property names. Only a variable with exactly one
     * key under it is taken; anything else is refused.
     */
    private fun property(context: OC_PropertyExpressionContext): Pair<String, String> {
        // `n.age` passes; `n.a.b` has two lookups and `f(x).a` has no variable atom, and both are
        // refused.
        val atom = context.oC_Atom()
        val variable = atom.oC_Variable()
        if (variable == null || context.oC_PropertyLookup().size != 1)
            refuse("A write to a property of anything but a variable")
        // The key is the single lookup's schema name, unquoted by name.
        return name(variable) to name(context.oC_PropertyLookup(0)!!.oC_PropertyKeyName()!!.oC_SchemaName())
    }

    private fun labels(context: OC_NodeLabelsContext): List<String> =
        context.oC_NodeLabel().map { name(it.oC_LabelName().oC_SchemaName()) }

    /**
     * A `CALL { … }` subquery. A parenthesised list after `CALL` names the variables it
     * imports, and a `*` there imports them all.
     */
    private fun subquery(call: OC_SubqueryCallContext): Clause.Call {
        // OPTIONAL before CALL is kept as a flag on the clause.
        val optional = call.OPTIONAL() != null
        val query = regular(call.oC_RegularQuery())
        // imports is null when no parenthesised list is written and the named variables when one
        // is, so `CALL (a, b) { … }` imports [a, b].
        val importing = if (call.children!!.any { it.text == "(" })
            call.oC_Variable().map(::name)
        else null
        // The `*` is looked for among the call's own children only, so `CALL (*) { … }` sets
        // importsAll while a star inside the braced query does not.
        val whole = call.children!!.any { it.text == "*" }
        return Clause.Call(
            optional = optional, query = query, imports = importing, importsAll = whole,
        )
    }

    /**
     * A CALL subquery is tested first, then MATCH and UNWIND, and an in-query procedure call is
     * what remains.
     */
    private fun reading(context: OC_ReadingClauseContext): Clause = when {
        context.oC_SubqueryCall() != null ->
            subquery(context.oC_SubqueryCall()!!)
        context.oC_Match() != null -> {
            val match = context.oC_Match()!!
            // OPTIONAL MATCH keeps the flag, and the patterns and optional WHERE travel in one
            // clause.
            Clause.Match(
                optional = match.OPTIONAL() != null,
                patterns = patterns(match.oC_Pattern()),
                where = match.oC_Where()?.let { expression(it.oC_Expression()) },
            )
        }
        context.oC_Unwind() != null -> {
            val unwind = context.oC_Unwind()!!
            // UNWIND takes the list expression first and the bound variable second.
            Clause.Unwind(expression(unwind.oC_Expression()), name(unwind.oC_Variable()))
        }
        else -> inQuery(context.oC_InQueryCall()!!)
    }

    /** The reading clauses of a subquery body, as a query of their own. */
    private fun readings(context: OC_SubqueryReadingsContext): Query =
        Query(context.oC_ReadingClause().map(::reading))

    /**
     * The body of a `WITH` or `RETURN`. An item without an alias is named by its variable,
     * by the variable of its map projection, or else by its text as written.
     */
    private fun projection(context: OC_ProjectionBodyContext): Projection {
        val items = context.oC_ProjectionItems()
        val distinct = context.DISTINCT() != null
        // A leading `*` child marks a star projection, telling `WITH *, x` from `WITH x`.
        val star = items.children!!.firstOrNull()?.text == "*"
        val projected = items.oC_ProjectionItem().map { item ->
            val expression = expression(item.oC_Expression()!!)
            // Alias order: AS name, a bare variable's name, a map projection's variable, then the
            // expression's text; `RETURN n` is named n, `RETURN n {.a}` is named n and `RETURN
            // count(n)` takes its text.
            val alias = item.oC_Variable()?.let(::name)
                ?: (expression as? Expression.Variable)?.name
                ?: (expression as? Expression.MapProjection)?.variable
                ?: item.oC_Expression()!!.text
            Projection.Item(expression, alias)
        }
        // A sort item is descending when DESC or DESCENDING is written and ascending otherwise;
        // without ORDER BY the list is empty.
        val order = context.oC_Order()?.oC_SortItem()?.map { sort ->
            Projection.SortItem(expression(sort.oC_Expression()), sort.DESC() != null || sort.DESCENDING() != null)
        } ?: emptyList()
        // SKIP and LIMIT stay expressions, null when absent, so a parameter or computed value is
        // kept as written.
        val skip = context.oC_Skip()?.let { expression(it.oC_Expression()) }
        val limit = context.oC_Limit()?.let { expression(it.oC_Expression()) }
        return Projection(distinct, star, projected, order, skip, limit)
    }

    // ========================================================================
    // Patterns
    // ========================================================================

    private fun patterns(context: OC_PatternContext): List<Pattern> =
        context.oC_PatternPart().map { part: OC_PatternPartContext ->
            val variable = part.oC_Variable()?.let(::name)
            // A named path such as `p = (a)-->(b)` passes its variable into the pattern built
            // below.
            val anonymous = part.oC_AnonymousPatternPart()!!
            // shortestPath gives Shortest.ONE and the other shortest-path form ALL; run returns
            // the copy, so the elvis reads the plain element only when there is no shortest-path
            // form.
            anonymous.oC_ShortestPathPattern()?.run {
                pattern(oC_PatternElement()!!, variable).copy(
                    shortest = if (SHORTESTPATH() != null) Pattern.Shortest.ONE else Pattern.Shortest.ALL,
                )
            } ?: pattern(anonymous.oC_PatternElement()!!, variable)
        }

    /**
     * Builds nodes and relationships so that nodes ends exactly one longer, putting an empty
     * NodePattern wherever a quantified path pattern lacks a node on a side. For `(a)-[r]->(b)`
     * the steps give [a], then r and b. For `((x)-->(y)){2} (b)` an empty node comes first, the
     * group is the one relationship, and b closes the path; without (b) an empty last node is
     * added.
     */
    private fun pattern(context: OC_PatternElementContext, variable: String?): Pattern {
        // A parenthesised element holds another element, read in its place with the outer path
        // variable.
        context.oC_PatternElement()?.let { return pattern(it, variable) }
        val nodes = mutableListOf<NodePattern>()
        val relationships = mutableListOf<RelationshipPattern>()
        context.children!!.forEach {
            when (it) {
                is OC_NodePatternContext -> {
                    // A node may not follow another node directly.
                    if (nodes.size > relationships.size)
                        throw CompilerException("Two nodes of a path are side by side: a relationship or a quantified path pattern goes between them.")
                    nodes += node(it)
                }
                is OC_PatternElementChainContext -> {
                    // A relationship may not follow a quantified path pattern directly.
                    if (nodes.size == relationships.size)
                        throw CompilerException("A relationship after a quantified path pattern has a node between them.")
                    relationships += chained(it)
                    nodes += node(it.oC_NodePattern())
                }
                is OC_QuantifiedPathPatternContext -> {
                    // A quantified path pattern with no node before it gets an empty one.
                    if (nodes.size == relationships.size)
                        nodes += NodePattern(null, emptyList(), null)
                    relationships += quantified(it)
                }
            }
        }
        // A path that ends in a quantified path pattern gets an empty last node.
        if (nodes.size == relationships.size) nodes += NodePattern(null, emptyList(), null)
        return Pattern(variable, nodes, relationships)
    }

    /**
     * A quantified path pattern, read as a relationship holding its inner pattern as a group.
     * The inner pattern holds at least one relationship, no quantified path pattern and no
     * variable-length relationship, and the quantifier's maximum is not zero.
     */
    private fun quantified(context: OC_QuantifiedPathPatternContext): RelationshipPattern {
        // The inner element goes through the same walk with no path variable, so its own
        // side-by-side checks apply first.
        val inner = pattern(context.oC_PatternElement(), null)
        if (inner.relationships.isEmpty())
            throw CompilerException("A quantified path pattern holds a relationship.")
        // A nested quantified pattern shows as a relationship with a group, and a variable-length
        // one as a relationship with a range, so each inner relationship is checked for both.
        inner.relationships.forEach {
            if (it.group != null)
                throw CompilerException("A quantified path pattern holds no quantified path pattern.")
            if (it.range != null)
                refuse("A variable-length relationship in a quantified path pattern")
        }
        val where = context.oC_Where()?.let { expression(it.oC_Expression()) }
        val spanned = RelationshipPattern.Group(inner, where)
        // The quantifier's range sits on the outer relationship: `{0}` gives max 0 and is refused,
        // while `{0,}` and `*` give no max and pass.
        val range = range(context.oC_PathQuantifier())
        if (range.max == 0)
            throw CompilerException("A quantified path pattern's quantifier has a maximum of at least 1.")
        // The group takes a relationship's place in the chain, with no variable or types and
        // OUTGOING direction, between the outer nodes that pattern adds.
        return RelationshipPattern(
            variable = null, types = emptyList(), direction = Direction.OUTGOING,
            range = range, properties = null, group = spanned,
        )
    }

    private fun pattern(context: OC_RelationshipsPatternContext, variable: String?): Pattern =
        pattern(context.oC_NodePattern(), context.oC_PatternElementChain(), variable)

    /**
     * Used for pattern comprehensions and predicates: a first node, then one relationship and one
     * node per chain link, so nodes is one longer than relationships.
     */
    private fun pattern(first: OC_NodePatternContext, chains: List<OC_PatternElementChainContext>, variable: String?): Pattern {
        val nodes = mutableListOf(node(first))
        val relationships = mutableListOf<RelationshipPattern>()
        chains.forEach { chain ->
            relationships += chained(chain)
            nodes += node(chain.oC_NodePattern())
        }
        return Pattern(variable, nodes, relationships)
    }

    /** One chain link: its relationship, with the quantifier set after it as its range. */
    private fun chained(chain: OC_PatternElementChainContext): RelationshipPattern {
        val relationship = relationship(chain.oC_RelationshipPattern())
        // Without a quantifier the relationship is returned as read, with its own range or none.
        val quantifier = chain.oC_PathQuantifier() ?: return relationship
        // `-[r*1..2]->{2}` carries two ranges and is refused, while `-[r]->{2}` takes Range(2, 2).
        if (relationship.range != null)
            refuse("A quantified relationship that has a range of its own")
        return relationship.copy(range = range(quantifier))
    }

    private fun range(context: OC_PathQuantifierContext): RelationshipPattern.Range {
        // `+` is one or more, `*` zero or more.
        val punctuation = context.text
        if (punctuation == "+") return RelationshipPattern.Range(1, null)
        if (punctuation == "*") return RelationshipPattern.Range(0, null)
        // Braced forms are told apart by the comma's place among the children: `{1,3}` gives
        // Range(1, 3), `{,3}` gives Range(0, 3) and `{2,}` gives Range(2, null).
        val children = context.children!!
        val separator = children.indexOfFirst { it.text == "," }
        if (separator < 0)
            // A bare `{2}` is `{2,2}`.
            return context.oC_IntegerLiteral().singleOrNull()?.run { integer(this).toInt() }
                ?.let { RelationshipPattern.Range(it, it) }
                ?: throw CompilerException("A quantifier in braces has a bound in them, as in {2} or {1,3}.")
        // A literal before the `,` is the least bound, one after it the greatest.
        val least = context.oC_IntegerLiteral().firstOrNull { children.indexOf(it) < separator }?.let { integer(it).toInt() }
        val most = context.oC_IntegerLiteral().firstOrNull { children.indexOf(it) > separator }?.let { integer(it).toInt() }
        // A reversed pair such as `{3,1}` is refused; equal bounds pass.
        if (least != null && most != null && least > most)
            throw CompilerException("A quantifier's least bound is at most its greatest, and $least is more than $most.")
        // A missing least bound becomes 0, while a missing greatest bound stays null.
        return RelationshipPattern.Range(least ?: 0, most)
    }

    /**
     * mapped records that a properties part was written at all, even when properties is null: `(n
     * {})` gives null properties with mapped true, since properties drops an empty map.
     */
    private fun node(context: OC_NodePatternContext): NodePattern = NodePattern(
        variable = context.oC_Variable()?.let(::name),
        labels = context.oC_NodeLabels()?.let(::labels) ?: emptyList(),
        properties = context.oC_Properties()?.let(::properties),
    ).apply { mapped = context.oC_Properties() != null }

    private fun relationship(context: OC_RelationshipPatternContext): RelationshipPattern {
        val left = context.oC_LeftArrowHead() != null
        val right = context.oC_RightArrowHead() != null
        val detail = context.oC_RelationshipDetail()
        return RelationshipPattern(
            variable = detail?.oC_Variable()?.let(::name),
            types = detail?.oC_RelationshipTypes()?.oC_RelTypeName()?.map { name(it.oC_SchemaName()) } ?: emptyList(),
            direction = when {
                // `-->` is OUTGOING and `<--` INCOMING, while `--` and `<-->` are both EITHER.
                right && !left -> Direction.OUTGOING
                left && !right -> Direction.INCOMING
                else -> Direction.EITHER
            },
            range = detail?.oC_RangeLiteral()?.let(::range),
            properties = detail?.oC_Properties()?.let(::properties),
        )
    }

    private fun range(context: OC_RangeLiteralContext): RelationshipPattern.Range {
        val bounds = context.oC_IntegerLiteral().map { integer(it).toInt() }
        val ranged = context.children!!.any { it.text == ".." }
        // `*2` is Range(2, 2), `*` is Range(null, null), `*1..3` is Range(1, 3) and `*..` is
        // Range(null, null); with a single bound the branch below decides.
        return when {
            !ranged && bounds.size == 1 -> RelationshipPattern.Range(bounds[0], bounds[0])
            !ranged -> RelationshipPattern.Range(null, null)
            bounds.size == 2 -> RelationshipPattern.Range(bounds[0], bounds[1])
            bounds.isEmpty() -> RelationshipPattern.Range(null, null)
            else -> {
                // One bound given: the side of `..` it stands on tells which bound it is.
                val dots = context.children!!.indexOfFirst { it.text == ".." }
                // `..` before the literal makes it the greatest bound, so `*..3` is Range(null, 3)
                // and `*2..` is Range(2, null).
                if (dots < context.children!!.indexOf(context.oC_IntegerLiteral(0)!!))
                    RelationshipPattern.Range(null, bounds[0])
                else
                    RelationshipPattern.Range(bounds[0], null)
            }
        }
    }

    /**
     * An empty map literal becomes null and falls to the parameter form, which is itself null when
     * a map was written, so `{}` yields no properties; `$p` reads as a Parameter.
     */
    private fun properties(context: OC_PropertiesContext): Expression? =
        context.oC_MapLiteral()?.let(::map)?.takeIf { it.entries.isNotEmpty() }
            ?: context.oC_Parameter()?.let(::parameter)

    // ========================================================================
    // Expressions, one function per level of the grammar's precedence.
    // ========================================================================

    private fun expression(context: OC_ExpressionContext): Expression = or(context.oC_OrExpression())

    /**
     * Each precedence level reads its operands from the level below and folds them left to right,
     * so `a OR b OR c` is OR(OR(a, b), c); a single operand is returned unchanged.
     */
    private fun or(context: OC_OrExpressionContext): Expression =
        context.oC_XorExpression().map { xor(it) }
            .reduce { a, b -> Expression.Binary(Expression.Binary.Operator.OR, a, b) }

    /**
     * or reads its operands through xor, so XOR binds tighter than OR and looser than AND.
     */
    private fun xor(context: OC_XorExpressionContext): Expression =
        context.oC_AndExpression().map { and(it) }
            .reduce { a, b -> Expression.Binary(Expression.Binary.Operator.XOR, a, b) }

    /**
     * AND operands are NOT expressions, so `NOT a AND b` is AND(NOT a, b).
     */
    private fun and(context: OC_AndExpressionContext): Expression =
        context.oC_NotExpression().map { not(it) }
            .reduce { a, b -> Expression.Binary(Expression.Binary.Operator.AND, a, b) }

    private fun not(context: OC_NotExpressionContext): Expression {
        // One NOT for each one written.
        var expression = comparison(context.oC_ComparisonExpression())
        // `NOT NOT x` wraps x twice; the NOT tokens are counted, not folded away.
        context.NOT().forEach {
            expression = Expression.Unary(Expression.Unary.Operator.NOT, expression)
        }
        return expression
    }

    private fun comparison(context: OC_ComparisonExpressionContext): Expression {
        // Chained comparisons resolve to ANDs of the pairwise comparisons.
        var current = predicate(context.oC_StringListNullPredicateExpression())
        var result: Expression? = null
        // `a < b <= c` gives AND(LESS_THAN(a, b), LESS_THAN_OR_EQUAL(b, c)); current moves to the
        // right operand each time, so the same expression for b sits in both comparisons, and a
        // lone a has no partials and is returned as it is.
        context.oC_PartialComparisonExpression().forEach { partial ->
            val next = predicate(partial.oC_StringListNullPredicateExpression()!!)
            // The operator is the partial's first child, and anything not matched above is taken
            // as `>=`.
            val operator = when (partial.children!!.first().text) {
                "=" -> Expression.Binary.Operator.EQUALS
                "<>" -> Expression.Binary.Operator.NOT_EQUALS
                "<" -> Expression.Binary.Operator.LESS_THAN
                ">" -> Expression.Binary.Operator.GREATER_THAN
                "<=" -> Expression.Binary.Operator.LESS_THAN_OR_EQUAL
                else -> Expression.Binary.Operator.GREATER_THAN_OR_EQUAL
            }
            val comparison = Expression.Binary(operator, current, next)
            result =
                if (result == null) comparison else Expression.Binary(Expression.Binary.Operator.AND, result!!, comparison)
            current = next
        }
        return result ?: current
    }

    private fun predicate(context: OC_StringListNullPredicateExpressionContext): Expression {
        var result = additive(context.oC_AddOrSubtractExpression())
        // Predicates after the first operand apply left to right onto the result so far, so `x
        // STARTS WITH 'a' IS NULL` is IS_NULL(STARTS_WITH(x, 'a')); a string predicate that is not
        // STARTS, ENDS or CONTAINS reads as MATCHES.
        context.children!!.drop(1).forEach { child ->
            result = when (child) {
                is OC_StringPredicateExpressionContext -> Expression.Binary(
                    when {
                        child.STARTS() != null -> Expression.Binary.Operator.STARTS_WITH
                        child.ENDS() != null -> Expression.Binary.Operator.ENDS_WITH
                        child.CONTAINS() != null -> Expression.Binary.Operator.CONTAINS
                        else -> Expression.Binary.Operator.MATCHES
                    },
                    result, additive(child.oC_AddOrSubtractExpression())
                )
                is OC_ListPredicateExpressionContext -> Expression.Binary(
                    Expression.Binary.Operator.IN, result, additive(child.oC_AddOrSubtractExpression())
                )
                is OC_NullPredicateExpressionContext -> Expression.Unary(
                    if (child.NOT() != null) Expression.Unary.Operator.IS_NOT_NULL
                    else Expression.Unary.Operator.IS_NULL,
                    result
                )
                else -> result
            }
        }
        return result
    }

    private fun additive(context: OC_AddOrSubtractExpressionContext): Expression {
        val operands = context.oC_MultiplyDivideModuloExpression().map { multiplicative(it) }
        // Operands and the `+` or `-` tokens among the children line up by position, operand i+1
        // pairing with operator i, so `a - b + c` folds to ADD(SUBTRACT(a, b), c).
        val operators = context.children!!.filter { it.text == "+" || it.text == "-" }.map { it.text }
        return operands.drop(1).zip(operators).fold(operands.first()) { result, (child, operator) ->
            Expression.Binary(
                if (operator == "+") Expression.Binary.Operator.ADD else Expression.Binary.Operator.SUBTRACT,
                result, child
            )
        }
    }

    private fun multiplicative(context: OC_MultiplyDivideModuloExpressionContext): Expression {
        val operands = context.oC_PowerOfExpression().map { power(it) }
        // Same pairing as additive with `*`, `/` and `%`, so `a / b * c` is MULTIPLY(DIVIDE(a, b),
        // c).
        val operators = context.children!!.filter { it.text == "*" || it.text == "/" || it.text == "%" }.map { it.text }
        return operands.drop(1).zip(operators).fold(operands.first()) { result, (child, operator) ->
            Expression.Binary(
                when (operator) {
                    "*" -> Expression.Binary.Operator.MULTIPLY
                    "/" -> Expression.Binary.Operator.DIVIDE
                    else -> Expression.Binary.Operator.MODULO
                },
                result, child
            )
        }
    }

    /**
     * POWER folds left like the other levels, so `2 ^ 3 ^ 2` reads as POWER(POWER(2, 3), 2).
     */
    private fun power(context: OC_PowerOfExpressionContext): Expression =
        context.oC_UnaryAddOrSubtractExpression().map { unary(it) }
            .reduce { a, b -> Expression.Binary(Expression.Binary.Operator.POWER, a, b) }

    private fun unary(context: OC_UnaryAddOrSubtractExpressionContext): Expression {
        // The sign is the first child; a `+` or no sign leaves the operand as it is.
        val negated = context.children!!.first().text == "-"
        // A negated literal is checked against the range as the negative number it writes.
        val written = context.oC_NonArithmeticOperatorExpression()!!
        // childCount 1 means the atom stands alone with no lookup or index after it, so `-5` is
        // checked here but `-x.a` is not.
        if (negated && written.childCount == 1) {
            written.oC_Atom().oC_Literal()?.oC_NumberLiteral()?.oC_IntegerLiteral()?.let {
                val magnitude = magnitude(it)
                // `-9223372036854775808` is the lowest Long, whose magnitude is past the
                // highest, so it is read whole here rather than negated below.
                if (magnitude == LONG_MIN_MAGNITUDE) return Expression.Literal(Long.MIN_VALUE)
                // A magnitude below the lowest Long's goes on to be read positive by integer and
                // wrapped in NEGATE below.
                if (magnitude > LONG_MIN_MAGNITUDE) throw outOfRange("-${it.text}")
            }
            // A negated float literal is only checked against the range of a float.
            written.oC_Atom().oC_Literal()?.oC_NumberLiteral()?.oC_DoubleLiteral()?.let {
                // The result is dropped: the call only throws when the negated text reads as
                // infinite, and the literal is then read positive and negated below.
                float("-${it.text}")
            }
        }
        // `-5` thus becomes NEGATE(Literal(5)), not Literal(-5).
        val operand = nonArithmetic(written)
        return if (negated) Expression.Unary(Expression.Unary.Operator.NEGATE, operand) else operand
    }

    private fun nonArithmetic(context: OC_NonArithmeticOperatorExpressionContext): Expression {
        var result = atom(context.oC_Atom())
        // Postfix parts after the atom wrap the result in order, so `a.b[0]` is Index(Property(a,
        // b), 0).
        context.children!!.drop(1).forEach { child ->
            result = when (child) {
                is OC_PropertyLookupContext ->
                    // Lookups, indexes, slices and label checks apply left to right.
                    Expression.Property(result, name(child.oC_PropertyKeyName()!!.oC_SchemaName()))
                is OC_NodeLabelsContext ->
                    Expression.HasLabels(result, labels(child))
                is OC_ListOperatorExpressionContext -> {
                    val children = child.children!!
                    // `..` marks a slice, with an expression before it as start and one after it
                    // as end, so `xs[1..]` is Slice(xs, 1, null) and `xs[..2]` Slice(xs, null, 2).
                    if (children.any { it.text == ".." }) {
                        val dots = children.indexOfFirst { it.text == ".." }
                        Expression.Slice(
                            result,
                            child.oC_Expression().firstOrNull { children.indexOf(it) < dots }?.let(::expression),
                            child.oC_Expression().firstOrNull { children.indexOf(it) > dots }?.let(::expression),
                        )
                    } else Expression.Index(result, expression(child.oC_Expression(0)!!))
                }
                else -> result
            }
        }
        return result
    }

    /**
     * Alternatives are tested in this order and a variable is what remains; a COUNT token directly
     * in the atom gives CountStar.
     */
    private fun atom(context: OC_AtomContext): Expression = when {
        context.oC_Literal() != null -> literal(context.oC_Literal()!!)
        context.oC_Parameter() != null -> parameter(context.oC_Parameter()!!)
        context.oC_CaseExpression() != null -> case(context.oC_CaseExpression()!!)
        context.COUNT() != null -> Expression.CountStar
        context.oC_ListComprehension() != null -> {
            // The filter gives the variable, the list and an optional WHERE, and the projection is
            // null when the comprehension has no expression of its own.
            val comprehension = context.oC_ListComprehension()!!
            val filter = comprehension.oC_FilterExpression()
            Expression.ListComprehension(
                variable = name(filter.oC_IdInColl().oC_Variable()),
                list = expression(filter.oC_IdInColl().oC_Expression()),
                where = filter.oC_Where()?.let { expression(it.oC_Expression()) },
                projection = comprehension.oC_Expression()?.let(::expression),
            )
        }
        // The pattern is read through the chain form, with the comprehension's variable as its
        // path variable.
        context.oC_PatternComprehension() != null -> {
            val comprehension = context.oC_PatternComprehension()!!
            Expression.PatternComprehension(
                pattern = pattern(comprehension.oC_RelationshipsPattern(), comprehension.oC_Variable()?.let(::name)),
                where = comprehension.oC_Where()?.let { expression(it.oC_Expression()) },
                projection = expression(comprehension.oC_Expression()),
            )
        }
        // A quantifier without ALL, ANY or NONE is SINGLE.
        context.oC_Quantifier() != null -> {
            val quantifier = context.oC_Quantifier()!!
            Expression.Quantifier(
                kind = when {
                    quantifier.ALL() != null -> Expression.Quantifier.Kind.ALL
                    quantifier.ANY() != null -> Expression.Quantifier.Kind.ANY
                    quantifier.NONE() != null -> Expression.Quantifier.Kind.NONE
                    else -> Expression.Quantifier.Kind.SINGLE
                },
                variable = name(quantifier.oC_FilterExpression()!!.oC_IdInColl().oC_Variable()),
                list = expression(quantifier.oC_FilterExpression()!!.oC_IdInColl().oC_Expression()),
                where = quantifier.oC_FilterExpression()!!.oC_Where()?.let { expression(it.oC_Expression()) },
            )
        }
        context.oC_Reduce() != null -> {
            val reduce = context.oC_Reduce()!!
            // The reduce's first expression is the initial value and its second the step applied
            // per element.
            Expression.Reduce(
                accumulator = name(reduce.oC_Variable()),
                initial = expression(reduce.oC_Expression(0)!!),
                variable = name(reduce.oC_IdInColl().oC_Variable()),
                list = expression(reduce.oC_IdInColl().oC_Expression()),
                expression = expression(reduce.oC_Expression(1)!!),
            )
        }
        context.oC_PatternPredicate() != null ->
            Expression.PatternPredicate(
                pattern(context.oC_PatternPredicate()!!.oC_RelationshipsPattern(), null)
            )
        // Parentheses only group, so the inner expression is returned with no node of its own.
        context.oC_ParenthesizedExpression() != null ->
            expression(context.oC_ParenthesizedExpression()!!.oC_Expression())
        context.oC_FunctionInvocation() != null -> {
            val invocation = context.oC_FunctionInvocation()!!
            // The function name is built like a procedure name, each namespace part followed by a
            // dot.
            Expression.Function(
                name = (invocation.oC_FunctionName().oC_Namespace().oC_SymbolicName()
                    .joinToString("") { "${symbolic(it)}." } +
                    symbolic(invocation.oC_FunctionName().oC_SymbolicName())),
                distinct = invocation.DISTINCT() != null,
                arguments = invocation.oC_Expression().map(::expression),
            )
        }
        context.oC_ExistentialSubquery() != null -> {
            val subquery = context.oC_ExistentialSubquery()!!
            // A full query and bare reading clauses both give an EXISTS Subquery; only the pattern
            // form gives an Exists node.
            when {
                subquery.oC_RegularQuery() != null ->
                    Expression.Subquery(Expression.Subquery.Kind.EXISTS, regular(subquery.oC_RegularQuery()!!))
                subquery.oC_SubqueryReadings() != null ->
                    Expression.Subquery(Expression.Subquery.Kind.EXISTS, readings(subquery.oC_SubqueryReadings()!!))
                // The pattern form, with its optional WHERE.
                else -> Expression.Exists(
                    patterns(subquery.oC_Pattern()!!), subquery.oC_Where()?.let { expression(it.oC_Expression()) }
                )
            }
        }
        // A COUNT subquery; its pattern form reads as a MATCH with its optional WHERE.
        context.oC_CountSubquery() != null -> {
            val subquery = context.oC_CountSubquery()!!
            // The pattern form is wrapped as a one-clause query of a non-optional MATCH, so all
            // three forms give a Subquery of kind COUNT.
            val query = when {
                subquery.oC_RegularQuery() != null -> regular(subquery.oC_RegularQuery()!!)
                subquery.oC_SubqueryReadings() != null -> readings(subquery.oC_SubqueryReadings()!!)
                else -> Query(
                    listOf(
                        Clause.Match(
                            optional = false, patterns = patterns(subquery.oC_Pattern()!!),
                            where = subquery.oC_Where()?.let { expression(it.oC_Expression()) },
                        )
                    )
                )
            }
            Expression.Subquery(Expression.Subquery.Kind.COUNT, query)
        }
        context.oC_MapProjection() != null -> {
            val projection = context.oC_MapProjection()!!
            Expression.MapProjection(
                variable = name(projection.oC_Variable()),
                elements = projection.oC_MapProjectionElement().map { element ->
                    when {
                        // The expression test comes first because a key: value element also has a
                        // key name; a key alone is a selected property, a variable alone an
                        // element of its own, and anything else the all-properties element.
                        element.oC_Expression() != null ->
                            Expression.MapProjection.Element.Entry(
                                name(element.oC_PropertyKeyName()!!.oC_SchemaName()),
                                expression(element.oC_Expression()!!)
                            )
                        element.oC_PropertyKeyName() != null ->
                            Expression.MapProjection.Element.Selected(name(element.oC_PropertyKeyName()!!.oC_SchemaName()))
                        element.oC_Variable() != null ->
                            Expression.MapProjection.Element.Variable(name(element.oC_Variable()!!))
                        else -> Expression.MapProjection.Element.All
                    }
                },
            )
        }
        else -> Expression.Variable(name(context.oC_Variable()!!))
    }

    private fun case(context: OC_CaseExpressionContext): Expression {
        // The subject stands before the first WHEN, the fallback after it.
        val written = context.oC_Expression()
        // The CASE's own expressions are split around its first WHEN: `CASE x WHEN 1 THEN 'a' ELSE
        // 'b' END` gives subject x and otherwise 'b', and a CASE with no subject leaves it null.
        val firstWhen = context.children!!.indexOf(context.oC_CaseAlternative(0)!!)
        return Expression.Case(
            subject = written.firstOrNull { context.children!!.indexOf(it) < firstWhen }?.let(::expression),
            otherwise = written.firstOrNull { context.children!!.indexOf(it) > firstWhen }?.let(::expression),
            alternatives = context.oC_CaseAlternative().map {
                // Each alternative pairs its WHEN expression with its THEN.
                expression(it.oC_Expression(0)!!) to expression(it.oC_Expression(1)!!)
            },
        )
    }

    // ========================================================================
    // Terminals
    // ========================================================================

    private fun literal(context: OC_LiteralContext): Expression = when {
        // A boolean literal is true only when its TRUE token is present.
        context.oC_BooleanLiteral() != null -> Expression.Literal(context.oC_BooleanLiteral()!!.TRUE() != null)
        context.NULL() != null -> Expression.Literal(null)
        context.oC_NumberLiteral() != null -> {
            val number = context.oC_NumberLiteral()!!
            // An integer literal becomes a range-checked Long through integer; otherwise the
            // double literal goes through float.
            number.oC_IntegerLiteral()?.let { Expression.Literal(integer(it)) }
                ?: Expression.Literal(float(number.oC_DoubleLiteral()!!.text))
        }
        context.StringLiteral() != null -> Expression.Literal(string(context.StringLiteral()!!))
        context.oC_ListLiteral() != null ->
            Expression.ListLiteral(context.oC_ListLiteral()!!.oC_Expression().map(::expression))
        else -> map(context.oC_MapLiteral()!!)
    }

    /**
     * Keys and values pair by position, so `{a: 1, b: 2}` gives a to 1 and b to 2, and `{}` an
     * empty list.
     */
    private fun map(context: OC_MapLiteralContext): Expression.MapLiteral =
        Expression.MapLiteral(
            context.oC_PropertyKeyName().zip(context.oC_Expression()).map { (key, value) ->
                name(key.oC_SchemaName()) to expression(value)
            }
        )

    /**
     * `$name` gives its schema name and `$1` its digits; any other form takes its second child's
     * text.
     */
    private fun parameter(context: OC_ParameterContext): Expression.Parameter =
        Expression.Parameter(
            context.oC_SchemaName()?.let(::name)
                ?: context.DecimalInteger()?.text
                ?: context.getChild(1)!!.text
        )

    /**
     * A keyword used as a variable keeps its text as written.
     */
    private fun name(context: OC_VariableContext): String =
        context.oC_SymbolicName()?.let(::symbolic) ?: context.oC_KeywordVariable()!!.text

    /**
     * A reserved word used as a label, type or key keeps its text as written.
     */
    private fun name(context: OC_SchemaNameContext): String =
        context.oC_SymbolicName()?.let(::symbolic) ?: context.oC_ReservedWord()!!.text

    /** A symbolic name with its backquotes removed and a doubled backquote read as one. */
    private fun symbolic(context: OC_SymbolicNameContext): String {
        val token = context.text
        // Only a leading backquote is checked; an unquoted name is returned as written.
        if (!token.startsWith("`")) return token
        // Drops the first and last characters, so a backquoted name whose body holds two
        // backquotes in a row gets one backquote there.
        return token.substring(1, token.length - 1).replace("``", "`")
    }

    /**
     * A whole number literal's magnitude: hexadecimal after `0x`, octal after `0o` or a
     * leading zero, decimal otherwise.
     */
    private fun magnitude(context: OC_IntegerLiteralContext): BigInteger {
        val written = context.text
        return when {
            // `0x1F` is 31, and `0o17` and `017` are both 15; a lone `0` is decimal, since the
            // leading-zero rule needs more than one character.
            written.startsWith("0x") -> BigInteger.parseString(written.substring(2), 16)
            written.startsWith("0o") -> BigInteger.parseString(written.substring(2), 8)
            written.length > 1 && written.startsWith("0") -> BigInteger.parseString(written.substring(1), 8)
            else -> BigInteger.parseString(written, 10)
        }
    }

    /** A whole number literal as a [Long], refused when its magnitude is past [Long.MAX_VALUE]. */
    private fun integer(context: OC_IntegerLiteralContext): Long {
        // The sign is a separate child read by unary, so only the magnitude is checked:
        // `9223372036854775807` passes and `9223372036854775808` is refused unless unary reads it
        // negated.
        val magnitude = magnitude(context)
        if (magnitude > LONG_MAX_MAGNITUDE) throw outOfRange(context.text)
        // The check above keeps the value within Long, so the exact conversion holds.
        return magnitude.longValue(exactRequired = true)
    }

    private fun outOfRange(written: String): CompilerException =
        CompilerException(
            "$written is past the range of a whole number, from ${Long.MIN_VALUE} to ${Long.MAX_VALUE}."
        )

    /**
     * Built once with the object and used only as bounds in the magnitude checks.
     */
    private val LONG_MAX_MAGNITUDE = BigInteger.fromLong(Long.MAX_VALUE)

    // The magnitude of Long.MIN_VALUE.
    private val LONG_MIN_MAGNITUDE = LONG_MAX_MAGNITUDE + BigInteger.ONE

    /** A float literal, refused when it reads as infinite. */
    private fun float(written: String): Double {
        val double = parseDouble(written)
        // Only an infinite result is refused; a finite one is returned as parsed.
        if (double.isInfinite()) throw floatOutOfRange(written)
        return double
    }

    private fun floatOutOfRange(written: String): CompilerException =
        CompilerException(
            "$written is past the range of a float, from -${Double.MAX_VALUE.jvmDoubleText()} " +
                "to ${Double.MAX_VALUE.jvmDoubleText()}."
        )

    /**
     * A string literal's value: its quotes removed and its backslash escapes read. A
     * backslash before any other character stands for that character.
     */
    private fun string(node: TerminalNode): String {
        val written = node.text
        // The first and last characters are dropped as the quotes.
        val body = written.substring(1, written.length - 1)
        val builder = StringBuilder()
        var index = 0
        while (index < body.length) {
            val character = body[index]
            // A backslash as the last character of the body has nothing after it, so it is kept as
            // written.
            if (character != '\\' || index == body.length - 1) {
                builder.append(character)
                index++
                continue
            }
            // An escaped character not listed below stands for itself, so a doubled backslash
            // gives one backslash.
            when (val escaped = body[index + 1]) {
                'b' -> builder.append('\b')
                'f' -> builder.append('\u000C')
                'n' -> builder.append('\n')
                'r' -> builder.append('\r')
                't' -> builder.append('\t')
                'u', 'U' -> {
                    // A code point in hexadecimal: four digits after `\u`, eight after `\U`.
                    val digits = if (escaped == 'u') 4 else 8
                    with(JavaText) {
                        appendCodePoint(builder, parseInt(substring(body, index + 2, index + 2 + digits), 16))
                    }
                    index += digits
                }
                else -> builder.append(escaped)
            }
            // Every escape consumes the backslash and the character after it together.
            index += 2
        }
        return builder.toString()
    }

    /** Refuses a Cypher construct that is not compiled to SQL yet. */
    private fun refuse(construct: String): Nothing =
        throw CompilerException("$construct is Cypher, and is not compiled to SQL yet.")
}
