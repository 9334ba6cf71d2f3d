package org.quarevio.cypher.sql

import org.quarevio.cypher.CompilerException
import org.quarevio.cypher.ast.Clause
import org.quarevio.cypher.ast.Expression
import org.quarevio.cypher.ast.NodePattern
import org.quarevio.cypher.ast.Pattern
import org.quarevio.cypher.ast.Projection
import org.quarevio.cypher.ast.Query
import org.quarevio.cypher.ast.RelationshipPattern
import org.quarevio.cypher.ast.SetItem
import org.quarevio.cypher.ast.Union

/**
 * Where Neo4j refuses an aggregate.
 *
 * Walks a query and refuses an aggregate in a `WHERE` unless its `WITH` aggregates, and in an `ORDER BY` unless its
 * `WITH` or `RETURN` aggregates or is `DISTINCT`. Which functions aggregate is decided by `isAggregate`.
 */
class Aggregates(private val isAggregate: (Expression) -> Boolean, private val children: (Expression) -> List<Expression>) {

  fun check(query: Query) = query(query)

  private fun query(query: Query) {
    // The main clauses and each union's clauses are checked as separate lists, so a WITH in one
    // branch never licenses an aggregate in another.
    listOf(query.clauses)
      .plus(query.unions.map { it.clauses })
      .forEach { clauses(it) }
  }

  private fun clauses(clauses: List<Clause>) {
    clauses.forEach { clause ->
      when (clause) {
        is Clause.Match -> {
          clause.patterns.forEach { pattern(it) }
          where(clause.where)
        }
        is Clause.Unwind -> expression(clause.list)
        is Clause.With -> {
          projection(clause.projection)
          // Only a grouping WITH lets its WHERE hold aggregates; otherwise the WHERE is checked
          // like a MATCH's.
          if (groups(clause.projection)) having(clause.where) else where(clause.where)
        }
        is Clause.Create -> clause.patterns.forEach { pattern(it) }
        is Clause.Merge -> {
          pattern(clause.pattern)
          (clause.onCreate + clause.onMatch).forEach { setItem(it) }
        }
        is Clause.Set -> clause.items.forEach { setItem(it) }
        is Clause.Remove -> {}
        is Clause.Delete -> clause.expressions.forEach { expression(it) }
        is Clause.Call -> query(clause.query)
        is Clause.Foreach -> {
          expression(clause.list)
          clauses(clause.clauses)
        }
        is Clause.Return -> projection(clause.projection)
      }
    }
  }

  /** Walks the value a `SET` item stores; setting labels holds no expression. */
  private fun setItem(item: SetItem) {
    when (item) {
      is SetItem.Property -> expression(item.value)
      is SetItem.Replace -> expression(item.value)
      is SetItem.Add -> expression(item.value)
      is SetItem.Labels -> {}
    }
  }

  private fun projection(projection: Projection) {
    projection.items.forEach { expression(it.expression) }
    // Only the first aggregate in ORDER BY is reported, and only when the projection neither
    // aggregates nor is DISTINCT. The check runs before the ORDER BY is walked, so this message
    // wins over a WHERE refusal nested there.
    if (!groups(projection)) projection.orderBy.firstNotNullOfOrNull { grouped(it.expression) }?.also { refuseInOrder(it) }
    projection.orderBy.forEach { expression(it.expression) }
    expression(projection.skip)
    expression(projection.limit)
  }

  /** A projection that groups - `RETURN DISTINCT` among them - may order by anything in what it gives, so an aggregate stands there too. */
  private fun groups(projection: Projection) = projection.distinct || projection.items.any { grouped(it.expression) != null }

  private fun pattern(pattern: Pattern) {
    pattern.nodes.forEach { expression(it.properties) }
    pattern.relationships.forEach {
      expression(it.properties)
      val group = it.group
      if (group != null) {
        pattern(group.pattern)
        where(group.where)
      }
    }
  }

  private fun where(where: Expression?) {
    where ?: return
    // Refusal first, then the walk, so nested comprehension and pattern WHEREs are checked too.
    aggregateIn(where)?.also { refuse(it) }
    expression(where)
  }

  /**
   * The `WHERE` of an aggregating `WITH`: aggregates reached through `children` are allowed, but one held in any other
   * part of an expression is refused.
   */
  private fun having(where: Expression?) {
    where ?: return
    // As in `where`, the whole expression is still walked afterwards for nested WHEREs and
    // subqueries.
    beyondGroups(where)?.also { refuse(it) }
    expression(where)
  }

  private fun refuseInOrder(aggregate: Expression): Nothing =
    throw CompilerException(
      "${named(aggregate)} aggregates, and an ORDER BY holds no aggregate unless its WITH or RETURN aggregates or is DISTINCT, as in Neo4j: give the aggregate as an item, and order by its name, as in RETURN x, count(*) AS c ORDER BY c.",
    )

  private fun refuse(aggregate: Expression): Nothing =
    throw CompilerException(
      "${named(aggregate)} aggregates, and a WHERE holds no aggregate unless its WITH aggregates, as in Neo4j: aggregate in a WITH first, and filter what it gives in that WITH's WHERE, as in WITH x, count(*) AS c WHERE c > 1.",
    )

  /** The first aggregate found by following `children`, or null. */
  private fun grouped(expression: Expression): Expression? {
    // Stops at the first aggregate and does not look inside its arguments.
    if (isAggregate(expression)) return expression
    return children(expression).firstNotNullOfOrNull { grouped(it) }
  }

  /** An aggregate held in a part of an expression that `children` does not reach, or null. */
  private fun beyondGroups(expression: Expression): Expression? {
    // An aggregate reached only through `children` is allowed, so the search stops here.
    if (isAggregate(expression)) return null
    val near = children(expression)
    return near.firstNotNullOfOrNull { beyondGroups(it) }
      ?: (parts(expression) - near.toSet()).firstNotNullOfOrNull { aggregateIn(it) }
  }

  /**
   * Holds only when `isAggregate` accepts nothing but `count(*)` and functions; any other
   * aggregate fails the cast.
   */
  private fun named(aggregate: Expression) = if (aggregate == Expression.CountStar) "count(*)" else (aggregate as Expression.Function).name + "()"

  /** The first aggregate in an expression, not looking into subqueries, or null. */
  private fun aggregateIn(expression: Expression?): Expression? {
    if (expression == null) return null
    if (isAggregate(expression)) return expression
    // A subquery's own clauses are checked by `query` when `expression` walks it, not against the
    // enclosing WHERE.
    if (expression is Expression.Subquery) return null
    return parts(expression).firstNotNullOfOrNull { aggregateIn(it) }
  }

  private fun expression(expression: Expression?) {
    expression ?: return
    when (expression) {
      is Expression.Subquery -> query(expression.query)
      is Expression.ListComprehension -> {
        expression(expression.list)
        where(expression.where)
        expression(expression.projection)
      }
      is Expression.Quantifier -> {
        expression(expression.list)
        where(expression.where)
      }
      is Expression.PatternComprehension -> {
        pattern(expression.pattern)
        where(expression.where)
        expression(expression.projection)
      }
      is Expression.Exists -> {
        expression.patterns.forEach { pattern(it) }
        where(expression.where)
      }
      is Expression.PatternPredicate -> pattern(expression.pattern)
      else -> parts(expression).forEach { expression(it) }
    }
  }

  /**
   * The expressions an expression holds, including those inside its patterns, comprehensions and `EXISTS`; a subquery
   * holds none here.
   */
  private fun parts(expression: Expression): List<Expression> =
    when (expression) {
      is Expression.ListComprehension -> listOfNotNull(expression.list, expression.where, expression.projection)
      is Expression.Quantifier -> listOfNotNull(expression.list, expression.where)
      is Expression.Reduce -> listOf(expression.initial, expression.list, expression.expression)
      is Expression.PatternComprehension -> patternParts(expression.pattern) + listOfNotNull(expression.where, expression.projection)
      is Expression.PatternPredicate -> patternParts(expression.pattern)
      is Expression.Exists -> expression.patterns.flatMap { patternParts(it) } + listOfNotNull(expression.where)
      is Expression.Subquery -> emptyList()
      else -> children(expression)
    }

  private fun patternParts(pattern: Pattern): List<Expression> =
    pattern.nodes.mapNotNull { it.properties } + pattern.relationships.flatMap {
      // Group patterns nest, so their properties and WHERE are gathered recursively.
      listOfNotNull(it.properties) + it.group?.let { group -> patternParts(group.pattern) + listOfNotNull(group.where) }.orEmpty()
    }
}
