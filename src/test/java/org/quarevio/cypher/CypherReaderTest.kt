/*
 * Checks that CypherReader.read turns Cypher text into the ast classes by comparing parts of its
 * result with trees built by hand, and that malformed input raises CompilerException. Each test
 * reads one long query and then indexes into its clauses, patterns or projected expressions by
 * position, so those positions follow the order of the query text. The last test changes the
 * global ParserCaches cap and puts it back in a finally block, because other tests share that
 * state.
 */
package org.quarevio.cypher

import com.ionspin.kotlin.bignum.integer.BigInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.quarevio.cypher.ast.Clause
import org.quarevio.cypher.ast.Expression
import org.quarevio.cypher.ast.Expression.Binary
import org.quarevio.cypher.ast.NodePattern
import org.quarevio.cypher.ast.Pattern
import org.quarevio.cypher.ast.Projection
import org.quarevio.cypher.ast.RelationshipPattern
import org.quarevio.cypher.ast.RelationshipPattern.Direction
import org.quarevio.cypher.ast.RemoveItem
import org.quarevio.cypher.ast.SetItem

class CypherReaderTest {
    private fun v(name: String) = Expression.Variable(name)
    /**
     * Integer literals read as Long, so expected literals must be written as 30L or 1L; an Int
     * would not compare equal.
     */
    private fun lit(value: Any?) = Expression.Literal(value)

    @Test
    fun `reading clauses, projections and unions read into their clauses`() {
        // The right side of UNION ALL is kept in query.unions, not in clauses, so clauses holds
        // MATCH, WITH, UNWIND and RETURN at positions 0 to 3.
        val query = CypherReader.read(
            "OPTIONAL MATCH (a:Person {name: \$who})<-[r:KNOWS|LIKES*1..3]-(b) WHERE a.age > 30 " +
                "WITH DISTINCT a, count(*) AS c WHERE c > 1 UNWIND [1, 2] AS x " +
                "RETURN a.name, x ORDER BY x DESC SKIP 1 LIMIT 2 UNION ALL RETURN 1 AS x",
        )
        val match = query.clauses[0] as Clause.Match
        assertTrue(match.optional)
        val pattern = match.patterns.single()
        // The inline property map reads as a MapLiteral of name and expression pairs, and the
        // arrow pointing at a gives Direction.INCOMING.
        assertEquals(NodePattern("a", listOf("Person"), Expression.MapLiteral(listOf("name" to Expression.Parameter("who")))), pattern.nodes[0])
        assertEquals(RelationshipPattern("r", listOf("KNOWS", "LIKES"), Direction.INCOMING, RelationshipPattern.Range(1, 3), null), pattern.relationships[0])
        assertEquals(Binary(Binary.Operator.GREATER_THAN, Expression.Property(v("a"), "age"), lit(30L)), match.where)
        // count(*) reads as the CountStar node rather than as a function call, and the WITH's own
        // WHERE is stored beside its projection, not as a separate clause.
        assertEquals(
            Clause.With(Projection(true, false, listOf(Projection.Item(v("a"), "a"), Projection.Item(Expression.CountStar, "c")), emptyList(), null, null),
                Binary(Binary.Operator.GREATER_THAN, v("c"), lit(1L))),
            query.clauses[1],
        )
        assertEquals(Clause.Unwind(Expression.ListLiteral(listOf(lit(1L), lit(2L))), "x"), query.clauses[2])
        val projection = (query.clauses[3] as Clause.Return).projection
        assertEquals(listOf("a.name", "x"), projection.items.map { it.name })
        // The true flag marks the DESC ordering; SKIP and LIMIT on the next line stay expressions,
        // not numbers.
        assertEquals(listOf(Projection.SortItem(v("x"), true)), projection.orderBy)
        assertEquals(lit(1L) to lit(2L), projection.skip to projection.limit)
        assertTrue(query.unions.single().all)
    }

    @Test
    fun `updating clauses, subqueries and procedure calls read into their clauses`() {
        // Positions in clauses are MERGE 1, SET 2, REMOVE 3, DELETE 4, FOREACH 5, WITH 6, CALL (n)
        // 7 and OPTIONAL CALL (*) 8; the ON CREATE and ON MATCH sets belong to the Merge and are
        // not clauses of their own.
        val clauses = CypherReader.read(
            "MATCH (n) MERGE (n)-[:R]->(m:M) ON CREATE SET m.x = 1 ON MATCH SET m += {y: 2} " +
                "SET n:A, n = {} REMOVE n:B, n.z DETACH DELETE m " +
                "FOREACH (i IN [1] | CREATE (:C {i: i})) WITH n CALL (n) { MATCH (n)-->(o) RETURN o } " +
                "OPTIONAL CALL (*) { RETURN 1 AS one } RETURN n",
        ).clauses
        val merge = clauses[1] as Clause.Merge
        assertEquals(listOf(SetItem.Property("m", "x", lit(1L))), merge.onCreate)
        // The += form reads as SetItem.Add, while n = {} on the next check reads as
        // SetItem.Replace with an empty map.
        assertEquals(listOf(SetItem.Add("m", Expression.MapLiteral(listOf("y" to lit(2L))))), merge.onMatch)
        assertEquals(Clause.Set(listOf(SetItem.Labels("n", listOf("A")), SetItem.Replace("n", Expression.MapLiteral(emptyList())))), clauses[2])
        assertEquals(Clause.Remove(listOf(RemoveItem.Labels("n", listOf("B")), RemoveItem.Property("n", "z"))), clauses[3])
        assertEquals(Clause.Delete(true, listOf(v("m"))), clauses[4])
        assertTrue((clauses[5] as Clause.Foreach).clauses.single() is Clause.Create)
        // A scoped CALL lists its imported variables and leaves importsAll false; CALL (*) sets
        // importsAll instead.
        val call = clauses[7] as Clause.Call
        assertEquals(listOf("n") to false, call.imports to call.importsAll)
        val optional = clauses[8] as Clause.Call
        assertTrue(optional.optional && optional.importsAll)

        // A known procedure with YIELD reads into a Call whose inner query holds an Unwind. A
        // YIELD with WHERE and nothing after it is rejected, and so is a procedure the reader does
        // not know.
        val labels = CypherReader.read("CALL db.labels() YIELD label AS l WHERE l <> 'X' RETURN l").clauses.first() as Clause.Call
        assertTrue(labels.query.clauses.any { it is Clause.Unwind })
        assertThrows<CompilerException> { CypherReader.read("CALL db.labels() YIELD label WHERE label = 'x'") }
        assertThrows<CompilerException> { CypherReader.read("CALL db.nothing()") }
    }

    @Test
    fun `paths read as patterns with quantifiers, shortest paths and empty end nodes`() {
        val patterns = (CypherReader.read(
            "MATCH p = (x) ((a)-[r]->(b) WHERE r.w > 1){2,} (y), q = shortestPath((x)-[*]-(y)), (z)-[s]->+() RETURN p",
        ).clauses[0] as Clause.Match).patterns
        // The parenthesised group reads as one relationship whose group field holds the inner
        // pattern and whose range is the {2,} quantifier, with no upper bound.
        val group = patterns[0].relationships.single()
        assertEquals("p", patterns[0].variable)
        assertEquals(RelationshipPattern.Range(2, null), group.range)
        assertEquals(1, group.group!!.pattern.relationships.size)
        assertEquals(Pattern.Shortest.ONE, patterns[1].shortest)
        // A bare * leaves both bounds null, while + gives a lower bound of 1 and no upper bound.
        assertEquals(RelationshipPattern.Range(null, null), patterns[1].relationships.single().range)
        assertEquals(RelationshipPattern.Range(1, null), patterns[2].relationships.single().range)
        // A group repeated zero times is rejected, and so is a range whose lower bound is above
        // its upper bound.
        assertThrows<CompilerException> { CypherReader.read("MATCH ((a)-[r]->(b)){0} RETURN a") }
        assertThrows<CompilerException> { CypherReader.read("MATCH ((a)-[r]->(b)){3,1} RETURN a") }
    }

    @Test
    fun `expressions read into their forms, literals decoded`() {
        // Items are checked by their position in the RETURN list: eight literals, then a slice, a
        // label test, IS NOT NULL, the OR and AND chains, seven comprehension-like forms, two
        // subqueries, a DISTINCT aggregate, a numbered parameter and an addition.
        val items = (CypherReader.read(
            "RETURN 0x1f, 0o17, 017, 1e3, .5, '\\u0041\\U0001F600\\n', true, null, " +
                "a.b[0][1..], n:A:B, x IS NOT NULL, s STARTS WITH 't' AND s =~ 'a.*' OR NOT y XOR z, " +
                "x IN [1] AND 2 ^ 3 % 4 = -1, CASE WHEN a THEN 1 ELSE 2 END, [i IN l WHERE i > 0 | i * 2], " +
                "all(i IN l WHERE i > 0), reduce(acc = 0, i IN l | acc + i), n {.name, .*, k: 1, v}, " +
                "[(a)-->(b) | b.name], (a)-->(), EXISTS { MATCH (a)-->(b) }, COUNT { (a)-->(b) WHERE b.x }, " +
                "count(DISTINCT a), \$0, shortestPath.x + reduce",
        ).clauses.single() as Clause.Return).projection.items.map { it.expression }
        // 0x1f is 31, both 0o17 and the leading-zero 017 are octal 15, 1e3 and .5 become Doubles,
        // and the eight-digit \U escape becomes a surrogate pair.
        assertEquals(listOf(31L, 15L, 15L, 1000.0, 0.5, "A\uD83D\uDE00\n", true, null), items.take(8).map { (it as Expression.Literal).value })
        assertTrue(items[8] is Expression.Slice)
        assertEquals(Expression.HasLabels(v("n"), listOf("A", "B")), items[9])
        assertEquals(Expression.Unary(Expression.Unary.Operator.IS_NOT_NULL, v("x")), items[10])
        // OR binds loosest, so it heads the chain even with XOR and NOT to its right; in the next
        // item AND heads, above =, ^ and %.
        assertEquals(Binary.Operator.OR, (items[11] as Binary).operator)
        assertEquals(Binary.Operator.AND, (items[12] as Binary).operator)
        val kinds = listOf(Expression.Case::class, Expression.ListComprehension::class, Expression.Quantifier::class,
            Expression.Reduce::class, Expression.MapProjection::class, Expression.PatternComprehension::class,
            Expression.PatternPredicate::class)
        kinds.forEachIndexed { i, kind -> assertTrue(kind.isInstance(items[13 + i]), "${items[13 + i]}") }
        assertEquals(Expression.Subquery.Kind.EXISTS, (items[20] as Expression.Subquery).kind)
        assertEquals(Expression.Subquery.Kind.COUNT, (items[21] as Expression.Subquery).kind)
        assertTrue((items[22] as Expression.Function).distinct)
        // An integer literal beyond the range of Long fails to read; it is not widened.
        assertThrows<CompilerException> { CypherReader.read("RETURN 99999999999999999999") }
        assertEquals(Expression.Parameter("0"), items[23])
        // shortestPath and reduce, when no call follows them, read as plain variable names, so the
        // last item is an addition.
        assertEquals(Binary.Operator.ADD, (items[24] as Binary).operator)
    }

    @Test
    fun `a syntax error names its line and column`() {
        val error = assertThrows<CompilerException> { CypherReader.read("MATCH (n)\nRETURN n +") }
        assertTrue(error.message!!.contains("line 2, column"), error.message)
        assertThrows<CompilerException> { CypherReader.read("MATCH (n) RETURN '\\U0041'") }
    }

    @Test
    fun `the parser caches renew past their cap`() {
        // With the cap set to 1, one read of this query must renew the caches exactly once and
        // leave at most one state. renewals is compared with its own value before the read, so the
        // check does not depend on what reset leaves in it.
        val cap = ParserCaches.cap
        try {
            ParserCaches.reset()
            ParserCaches.cap = 1
            val before = ParserCaches.renewals
            CypherReader.read("MATCH (a)-[:R]->(b) WHERE a.x = 1 RETURN b")
            assertEquals(before + 1, ParserCaches.renewals)
            assertTrue(ParserCaches.states() <= 1)
        } finally {
            ParserCaches.cap = cap
        }
    }
}
