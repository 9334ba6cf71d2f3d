package org.quarevio.cypher.ast

/**
 * Sealed, so a `when` over Clause with no else branch must cover every subtype, and adding a
 * clause breaks such matches until handled.
 */
sealed interface Clause {
    data class Match(val optional: Boolean, val patterns: List<Pattern>, val where: Expression?) : Clause
    data class Unwind(val list: Expression, val variable: String) : Clause
    data class With(val projection: Projection, val where: Expression?) : Clause
    data class Create(val patterns: List<Pattern>) : Clause
    data class Merge(val pattern: Pattern, val onCreate: List<SetItem>, val onMatch: List<SetItem>) : Clause
    data class Set(val items: List<SetItem>) : Clause
    data class Remove(val items: List<RemoveItem>) : Clause
    data class Delete(val detach: Boolean, val expressions: List<Expression>) : Clause
    /**
     * A CALL subquery. The body is carried as a [Query], not a list of clauses.
     *
     * [imports] are the variables brought into the subquery's scope; `null`
     * means none are listed.
     */
    data class Call(
        val optional: Boolean,
        val query: Query,
        val imports: List<String>? = null,
        val importsAll: Boolean = false
    ) : Clause
    /**
     * Unlike Call, the body is a plain list of clauses rather than a Query.
     */
    data class Foreach(val variable: String, val list: Expression, val clauses: List<Clause>) : Clause
    data class Return(val projection: Projection) : Clause
}
