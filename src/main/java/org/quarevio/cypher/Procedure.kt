package org.quarevio.cypher

import org.quarevio.cypher.ast.Clause
import org.quarevio.cypher.ast.Expression
import org.quarevio.cypher.ast.NodePattern
import org.quarevio.cypher.ast.Pattern
import org.quarevio.cypher.ast.Projection
import org.quarevio.cypher.ast.Query
import org.quarevio.cypher.ast.RelationshipPattern

/**
 * The schema-introspection procedures `db.labels` and `db.relationshipTypes`,
 * compiled into an ordinary read query.
 *
 * Each procedure compiles to a template: the reading clauses, then either a
 * distinct `RETURN` of the procedure's value under each yielded name, or, when
 * a YIELD `WHERE` is given, a distinct `WITH … WHERE` followed by a `RETURN`
 * of the yielded variables. Variable names starting `#` are unparseable, so
 * they cannot clash with user variables.
 */
enum class Procedure(val qualifiedName: String, val field: String) {
    LABELS("db.labels", "label") {
        // One row per label per node, e.g. nodes labelled [A, B] and [A] give A, B, A, which the
        // DISTINCT return cuts to A, B.
        override fun reading(): List<Clause> = listOf(
            Clause.Match(
                optional = false,
                patterns = listOf(Pattern(
                    variable = null,
                    nodes = listOf(NodePattern(ROW, emptyList(), null)),
                    relationships = emptyList(),
                )),
                null,
            ),
            Clause.Unwind(
                list = Expression.Function("labels", distinct = false, arguments = listOf(Expression.Variable(ROW))),
                variable = VALUE,
            ),
        )

        override val value: Expression get() = Expression.Variable(VALUE)
    },
    RELATIONSHIP_TYPES("db.relationshipTypes", "relationshipType") {
        // An undirected match would find each relationship twice; the outgoing direction finds it
        // once.
        override fun reading(): List<Clause> = listOf(
            Clause.Match(
                optional = false,
                patterns = listOf(Pattern(
                    variable = null,
                    nodes = listOf(
                        NodePattern(null, emptyList(), null),
                        NodePattern(null, emptyList(), null),
                    ),
                    relationships = listOf(RelationshipPattern(
                        variable = ROW,
                        types = emptyList(),
                        direction = RelationshipPattern.Direction.OUTGOING,
                        range = null,
                        properties = null,
                    )),
                )),
                null,
            ),
        )

        override val value: Expression get() = Expression.Function("type", distinct = false, arguments = listOf(Expression.Variable(ROW)))
    },
    ;

    protected abstract fun reading(): List<Clause>
    protected abstract val value: Expression

    fun query(arguments: List<Expression>, yields: List<Pair<String, String>>, where: Expression?): Query {
        fun projection(distinct: Boolean, items: List<Projection.Item>) =
            Projection(distinct, false, items, emptyList(), null, null)

        if (arguments.isNotEmpty()) throw CompilerException("$qualifiedName() takes no argument.")
        // Only the procedure's one field may be yielded, though several times under different
        // aliases. With no yields the projection has no items.
        yields.forEach { (yielded, _) ->
            if (yielded != field) throw CompilerException("$qualifiedName() yields $field, not $yielded.")
        }
        val aliases = yields.map { (_, alias) -> alias }
        // Every alias gets the same value, e.g. YIELD label AS a, label AS b returns a and b equal
        // on each row.
        val renamed = projection(true, aliases.map { Projection.Item(value, it) })
        // WHERE refers to the aliases, which exist only once WITH binds them. The final RETURN
        // needs no DISTINCT because WITH already removed duplicates.
        val clauses = if (where == null) {
            reading() + Clause.Return(renamed)
        } else {
            // Filter the distinct values first, then return the yielded variables.
            reading() + Clause.With(renamed, where) +
                Clause.Return(projection(false, aliases.map { Projection.Item(Expression.Variable(it), it) }))
        }
        return Query(clauses)
    }

    companion object {
        private const val ROW = "#procedure"
        private const val VALUE = "#procedureValue"

        /**
         * Matching is exact and case-sensitive; an unknown name gives null.
         */
        fun named(name: String): Procedure? = entries.firstOrNull { it.qualifiedName == name }
    }
}
