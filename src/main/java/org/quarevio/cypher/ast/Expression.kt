package org.quarevio.cypher.ast

/** A Cypher expression. */
sealed interface Expression {

    /** Literal value: null, boolean, number, string. */
    data class Literal(val value: Any?) : Expression

    /** A `$name` parameter reference. */
    data class Parameter(val name: String) : Expression

    /** A bare variable reference. */
    data class Variable(val name: String) : Expression

    /** Property access — `subject.key`. */
    data class Property(val subject: Expression, val key: String) : Expression

    /** Label predicate — `subject:Label1:Label2`. */
    data class HasLabels(val subject: Expression, val labels: List<String>) : Expression

    /** List literal — `[a, b, c]`. */
    data class ListLiteral(val items: List<Expression>) : Expression

    /** Map literal — `{key: value, ...}`. */
    data class MapLiteral(val entries: List<Pair<String, Expression>>) : Expression

    /**
     * Map projection — `variable{...}`. Elements select properties or literal entries. `.*` (all
     * properties) and `variable` (a variable in scope) appear as [All] and [Variable].
     */
    data class MapProjection(val variable: String, val elements: List<Element>) : Expression {
        /**
         * Each element contributes entries to the projected map. Inside this type, `Variable`
         * means Element.Variable, not Expression.Variable, so code elsewhere must qualify it.
         */
        sealed interface Element {
            /**
             * Selects one property of the projected variable by its key.
             */
            data class Selected(val key: String) : Element

            /**
             * Adds a key whose value is computed from an arbitrary expression rather than read
             * from the variable.
             */
            data class Entry(val key: String, val value: Expression) : Element

            /**
             * Stands for `.*`, which pulls in every property of the projected variable.
             */
            data object All : Element

            data class Variable(val name: String) : Element
        }
    }

    /** A binary operation. */
    data class Binary(val operator: Operator, val left: Expression, val right: Expression) : Expression {
        /**
         * Grouped by family: boolean, equality, ordering, arithmetic, list membership, then string
         * tests.
         */
        enum class Operator {
            OR, XOR, AND,
            EQUALS, NOT_EQUALS,
            LESS_THAN, GREATER_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL,
            ADD, SUBTRACT, MULTIPLY, DIVIDE, MODULO, POWER,
            IN,
            STARTS_WITH, ENDS_WITH, CONTAINS,
            MATCHES,
        }
    }

    /** A unary operation. */
    data class Unary(val operator: Operator, val operand: Expression) : Expression {
        /**
         * IS_NULL and IS_NOT_NULL are postfix in Cypher syntax but are still held as one-operand
         * operations here.
         */
        enum class Operator { NOT, NEGATE, IS_NULL, IS_NOT_NULL }
    }

    /** Subscript — `subject[index]`. */
    data class Index(val subject: Expression, val index: Expression) : Expression

    /** Slice — `subject[from..to]` (either bound may be null for an open range). */
    data class Slice(val subject: Expression, val from: Expression?, val to: Expression?) : Expression

    /** Function call — `name(args)` or `name(DISTINCT args)`. */
    data class Function(
        val name: String,
        val distinct: Boolean,
        val arguments: List<Expression>,
    ) : Expression

    /** The `count(*)` form. */
    data object CountStar : Expression

    /** A `CASE` expression — simple or searched form. */
    data class Case(
        val subject: Expression?,
        val alternatives: List<Pair<Expression, Expression>>,
        val otherwise: Expression?,
    ) : Expression

    /** A list comprehension — `[variable IN list WHERE where | projection]`. */
    data class ListComprehension(
        val variable: String,
        val list: Expression,
        val where: Expression?,
        val projection: Expression?,
    ) : Expression

    /** `reduce(accumulator = initial, variable IN list | expression)`. */
    data class Reduce(
        val accumulator: String,
        val initial: Expression,
        val variable: String,
        val list: Expression,
        val expression: Expression,
    ) : Expression

    /** A pattern comprehension — `[pattern WHERE where | projection]`. */
    data class PatternComprehension(
        val pattern: Pattern,
        val where: Expression?,
        val projection: Expression,
    ) : Expression

    /** A pattern used as a boolean predicate — `(a)-[:R]->(b)`. */
    data class PatternPredicate(val pattern: Pattern) : Expression

    /** `exists(pattern)` / `exists{ ... }` / a comma-separated pattern list. */
    data class Exists(val patterns: List<Pattern>, val where: Expression?) : Expression

    /** `EXISTS { ... }` / `COUNT { ... }` subquery. */
    data class Subquery(val kind: Kind, val query: Query) : Expression {
        /**
         * EXISTS yields a boolean and COUNT yields the number of rows the subquery returns.
         */
        enum class Kind { EXISTS, COUNT }
    }

    /** `ALL`/`ANY`/`NONE`/`SINGLE (variable IN list WHERE condition)`. */
    data class Quantifier(
        val kind: Kind,
        val variable: String,
        val list: Expression,
        val where: Expression?,
    ) : Expression {
        /**
         * ALL needs every element to pass, ANY at least one, NONE zero, and SINGLE exactly one.
         */
        enum class Kind { ALL, ANY, NONE, SINGLE }
    }

}
