/*
 * Holds the Cypher queries that the PostgreSQL and SQLite suites both run, each paired with the
 * rows expected as JSON text, grouped into lists by feature. case() wraps vararg rows into a
 * CypherCase. Beside the lists, TYPED and COLLECTED are queries whose column kinds and values are
 * spelled out in typedColumns, typedValues and collectedValues. read turns one JSON row into
 * Kotlin values according to each column's kind, so a suite can compare them with those maps.
 */
package org.quarevio.cypher.api

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.ZoneOffset
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.sql.ColumnKind
import org.quarevio.cypher.sql.ResultColumn

/** A query over the tests' graph, the rows it gives (in any order unless [ordered]) and its [parameters]. */
data class CypherCase(val cypher: String, val rows: List<String>, val parameters: Map<String, Any> = emptyMap(), val ordered: Boolean = true)

/**
 * The queries that every SQL store answers alike, each row as PostgreSQL writes it, run by the PostgreSQL and the SQLite
 * tests over the same graph: Ann (30) knows Bob (25), Bob knows Cid (41.5, an Admin), Ann and Cid live in Oslo.
 */
object CypherCases {
    /**
     * Rows are passed as vararg JSON strings. ordered stays true unless a case sets it, and only
     * the two listings of labels and relationship types set it to false.
     */
    private fun case(cypher: String, vararg rows: String, parameters: Map<String, Any> = emptyMap(), ordered: Boolean = true) =
        CypherCase(cypher, rows.toList(), parameters, ordered)

    /**
     * Traced on the graph: Cid has no outgoing KNOWS, so EXISTS drops him. near counts KNOWS edges
     * in either direction, 1 for Ann and 2 for Bob. reach counts the distinct rows of the UNION:
     * Bob plus 'x' for Ann, and Ann, Cid plus 'x' for Bob. In the last case d counts every
     * relationship: Ann's KNOWS and LIVES_IN, and Bob's two KNOWS. Cid's age of 41.5 fails age <
     * 40.
     */
    val subqueries = listOf(
        case(
            "MATCH (p:Person) WHERE EXISTS { MATCH (p)-[:KNOWS]->(q) WHERE q.age > 20 } RETURN p.name AS p, COUNT { (p)-[:KNOWS]-() } AS near, " +
                "COUNT { MATCH (p)-[:KNOWS]-(q) RETURN q.name AS q UNION RETURN 'x' AS q } AS reach, [(p)-[:KNOWS]->(q) | q.name] AS knows, " +
                "(p)-[:LIVES_IN]->(:City) AS lives, EXISTS { MATCH (c:City) WITH c WHERE (p)-[:LIVES_IN]->(c) RETURN c } AS oslo ORDER BY p",
            """{"p":"Ann","near":1,"reach":2,"knows":["Bob"],"lives":true,"oslo":true}""", """{"p":"Bob","near":2,"reach":3,"knows":["Cid"],"lives":false,"oslo":false}""",
        ),
        case("MATCH (p:Person) WHERE EXISTS { (p)-[:KNOWS]->(q) WHERE q.name = 'Bob' } RETURN p.name AS p", """{"p":"Ann"}"""),
        case("MATCH (p:Person) WITH p, COUNT { MATCH (p)--() } AS d WHERE p.age < 40 RETURN p.name AS p, d ORDER BY p", """{"p":"Ann","d":2}""", """{"p":"Bob","d":2}"""),
    )

    /**
     * A CALL that yields nothing for a row drops that row, so Bob, who lives nowhere, is missing
     * from the first case, where a is age + 1 (31 and 42.5). OPTIONAL CALL keeps such rows with q
     * null. Ann's only neighbour, Bob, is 25 and not over 26, while Bob has Ann (30) and Cid
     * (41.5): ORDER BY and LIMIT 1 cut these to Ann, and without them both stay. The unioned
     * subquery imports nothing, so each UNWIND row gets both Oslo and the Admin Cid.
     */
    val calls = listOf(
        case(
            "MATCH (p:Person) CALL (p) { MATCH (p)-[:LIVES_IN]->(c) RETURN c } CALL (*) { MATCH (p)-[:KNOWS]-(q) RETURN count(q) AS n } " +
                "CALL { WITH p RETURN p.age + 1 AS a } RETURN p.name AS p, c.name AS c, n, a ORDER BY p",
            """{"p":"Ann","c":"Oslo","n":1,"a":31}""", """{"p":"Cid","c":"Oslo","n":1,"a":42.5}""",
        ),
        case(
            "MATCH (p:Person) OPTIONAL CALL (p) { MATCH (p)-[:KNOWS]-(q) WHERE q.age > 26 RETURN q ORDER BY q.name LIMIT 1 } RETURN p.name AS p, q.name AS q ORDER BY p",
            """{"p":"Ann","q":null}""", """{"p":"Bob","q":"Ann"}""", """{"p":"Cid","q":null}""",
        ),
        case(
            "MATCH (p:Person) OPTIONAL CALL (p) { MATCH (p)-[:KNOWS]-(q) WHERE q.age > 26 RETURN * } RETURN p.name AS p, q.name AS q ORDER BY p, q",
            """{"p":"Ann","q":null}""", """{"p":"Bob","q":"Ann"}""", """{"p":"Bob","q":"Cid"}""", """{"p":"Cid","q":null}""",
        ),
        case(
            "UNWIND [1, 2] AS i CALL { MATCH (c:City) RETURN c.name AS n UNION MATCH (p:Admin) RETURN p.name AS n } RETURN i, n ORDER BY i, n",
            """{"i":1,"n":"Cid"}""", """{"i":1,"n":"Oslo"}""", """{"i":2,"n":"Cid"}""", """{"i":2,"n":"Oslo"}""",
        ),
    )

    /**
     * The procedures name their columns label and relationshipType and list them in no fixed
     * order. After a MATCH, the call runs once per row, here Ann's, and YIELD with WHERE filters
     * what it yields.
     */
    val procedures = listOf(
        case("CALL db.labels()", """{"label":"Admin"}""", """{"label":"City"}""", """{"label":"Person"}""", ordered = false),
        case("CALL db.relationshipTypes()", """{"relationshipType":"KNOWS"}""", """{"relationshipType":"LIVES_IN"}""", ordered = false),
        case("CALL db.relationshipTypes() YIELD relationshipType AS t WHERE t STARTS WITH 'L' RETURN t", """{"t":"LIVES_IN"}"""),
        case(
            "MATCH (p {name: 'Ann'}) CALL db.labels() YIELD label WHERE label <> 'Admin' RETURN p.name AS p, label ORDER BY label",
            """{"p":"Ann","label":"City"}""", """{"p":"Ann","label":"Person"}""",
        ),
    )

    /**
     * A variable-length r binds the list of relationships walked, so from Ann it holds since 2010
     * for Bob and 2010, 2015 for Cid. *0..1 includes the walk of length zero, so Ann herself joins
     * Bob and Oslo. A list that is already bound, rs or [k, l], used as [rs*] matches only the
     * walk those relationships form, Ann to Bob to Cid.
     */
    val walks = listOf(
        case(
            "MATCH (a {name: 'Ann'})-[r:KNOWS*]->(b) RETURN b.name AS b, [x IN r | x.since] AS r, [x IN r | type(x)] AS t ORDER BY b",
            """{"b":"Bob","r":[2010],"t":["KNOWS"]}""", """{"b":"Cid","r":[2010,2015],"t":["KNOWS","KNOWS"]}""",
        ),
        case("MATCH ({name: 'Ann'})-[*0..1]->(b) WITH b ORDER BY b.name RETURN collect(b.name) AS b", """{"b":["Ann","Bob","Oslo"]}"""),
        // Bob reaches Oslo in two steps through Ann and through Cid; no walk uses a relationship twice.
        case("MATCH (a)-[*2]-({name: 'Oslo'}) RETURN a.name AS a, count(*) AS n", """{"a":"Bob","n":2}"""),
        case(
            "MATCH (b {name: 'Cid'}) MATCH p = (a)-[:KNOWS*1..2]->(b) RETURN a.name AS a, [n IN nodes(p) | n.name] AS ns ORDER BY a",
            """{"a":"Ann","ns":["Ann","Bob","Cid"]}""", """{"a":"Bob","ns":["Bob","Cid"]}""",
        ),
        case("MATCH ({name: 'Ann'})-[rs:KNOWS*1..2]->({name: 'Cid'}) WITH rs MATCH (s)-[rs*1..2]->(t) RETURN s.name AS s, t.name AS t", """{"s":"Ann","t":"Cid"}"""),
        // A list written of nodes, or of relationships, holds them.
        case(
            "MATCH (a {name: 'Ann'})-[k]->(b {name: 'Bob'})-[l]->() OPTIONAL MATCH (z)-->(a) WITH [a, b] AS ns, [k, l] AS rs, [z, a] AS za " +
                "MATCH (s)-[rs*]->(t) RETURN [n IN ns | labels(n)] AS l, s.name AS s, t.name AS t, [n IN za | n.name] AS za",
            """{"l":[["Person"],["Person"]],"s":"Ann","t":"Cid","za":[null,"Ann"]}""",
        ),
    )

    /**
     * A path is written as alternating node and relationship property maps. With nothing named
     * Zed, OPTIONAL MATCH gives one row of nulls. In the collected case Ann has one label and Cid
     * two, so the reduce gives 1 + 2 = 3. near holds Bob and Oslo, and ks holds Ann's two outgoing
     * relationships: both of Ann's rows are own, Cid's LIVES_IN is not, and Bob is in near.
     * Sorted, ps is Ann, Bob, Cid: tail drops Ann, and ps[-1..] keeps only Cid.
     */
    val paths = listOf(
        case(
            "MATCH p = (a {name: 'Ann'})-[k:KNOWS]->(b) RETURN p, length(p) AS l, [x IN nodes(p) | x.name] AS n, relationships(p) AS r, " +
                "startNode(k).name AS s, endNode(k).name AS e, all(x IN nodes(p) WHERE x:Person) AS people",
            """{"p":[{"age":30,"name":"Ann"},{"since":2010},{"age":25,"name":"Bob"}],"l":1,"n":["Ann","Bob"],"r":[{"since":2010}],"s":"Ann","e":"Bob","people":true}""",
        ),
        case("MATCH p = ({name: 'Ann'})-[:KNOWS*]->() WITH p ORDER BY length(p) DESC LIMIT 1 UNWIND nodes(p) AS n RETURN length(p) AS l, collect(n.name) AS u", """{"l":2,"u":["Ann","Bob","Cid"]}"""),
        case("OPTIONAL MATCH p = ({name: 'Zed'})-[*]->() RETURN p, length(p) AS l", """{"p":null,"l":null}"""),
        case(
            "MATCH (n:Person)-[r:LIVES_IN]->() WITH collect(n) AS ns, collect(r) AS rs UNWIND ns AS m RETURN m.name AS m, labels(m) AS l, [x IN rs | type(x)] AS t, " +
                "any(x IN ns WHERE x:Admin) AS a, labels(last(ns)) AS z, reduce(s = 0, x IN ns | s + size(labels(x))) AS k, ns = ns AS e ORDER BY m",
            """{"m":"Ann","l":["Person"],"t":["LIVES_IN","LIVES_IN"],"a":true,"z":["Person","Admin"],"k":3,"e":true}""",
            """{"m":"Cid","l":["Person","Admin"],"t":["LIVES_IN","LIVES_IN"],"a":true,"z":["Person","Admin"],"k":3,"e":true}""",
        ),
        case("MATCH (n:Person) WITH collect(n) AS ns UNWIND ns AS m MATCH (m)-[:KNOWS]->(x) RETURN m.name AS m, x.name AS x ORDER BY m", """{"m":"Ann","x":"Bob"}""", """{"m":"Bob","x":"Cid"}"""),
        case(
            "MATCH ({name: 'Ann'})-[k]->(y) WITH collect(y) AS near, collect(k) AS ks MATCH (t)-[s]->() WHERE NOT t IN near RETURN t.name AS t, s IN ks AS own ORDER BY t",
            """{"t":"Ann","own":true}""", """{"t":"Ann","own":true}""", """{"t":"Cid","own":false}""",
        ),
        case(
            "MATCH (p:Person) WITH p ORDER BY p.name WITH collect(p) AS ps RETURN [x IN tail(ps) | labels(x)] AS t, [x IN ps[-1..] | labels(x)] AS s",
            """{"t":[["Person"],["Person","Admin"]],"s":[["Person","Admin"]]}""",
        ),
    )

    /**
     * Variables inside a group become lists with one entry per repetition, and {0,3} admits zero
     * repetitions, so Ann herself comes first with ys empty. {2,} needs two KNOWS hops, which only
     * reach Cid. In the + case, a second round would need Oslo to be a Person. With {2} ending at
     * Cid, Ann qualifies because Bob, at 25, is under 30 in both hops. The last case loops from
     * Ann through Bob, Cid and Oslo in either turn, so r holds two relationships.
     */
    val quantified = listOf(
        case(
            "MATCH p = ({name: 'Ann'})((x:Person)-[r:KNOWS]->(y) WHERE r.since > 2000 AND y.age > 20){0,3}(b) RETURN b.name AS b, [n IN y | n.name] AS ys ORDER BY length(p)",
            """{"b":"Ann","ys":[]}""", """{"b":"Bob","ys":["Bob"]}""", """{"b":"Cid","ys":["Bob","Cid"]}""",
        ),
        case("MATCH ({name: 'Ann'})(()-[:KNOWS]->()){2,}(b) RETURN b.name AS b", """{"b":"Cid"}"""),
        case("MATCH ({name: 'Bob'})((:Person)-[:KNOWS]->(:Admin)-[:LIVES_IN]->(:City))+(b) RETURN b.name AS b", """{"b":"Oslo"}"""),
        case("MATCH (b {name: 'Cid'}) MATCH (a)((x)-[:KNOWS]->(y) WHERE x.age < 30 OR y.age < 30){2}(b) RETURN a.name AS a", """{"a":"Ann"}"""),
        case(
            "MATCH ({name: 'Ann'})((u)-[r]-(v)--(w)){2}() RETURN [x IN u | x.name] AS u, [x IN v | x.name] AS v, [x IN w | x.name] AS w, size(r) AS n ORDER BY v",
            """{"u":["Ann","Cid"],"v":["Bob","Oslo"],"w":["Cid","Ann"],"n":2}""", """{"u":["Ann","Cid"],"v":["Oslo","Bob"],"w":["Cid","Ann"],"n":2}""",
        ),
    )

    /**
     * Ann reaches Cid in two hops, through Bob or through Oslo, so allShortestPaths gives both.
     * The WHERE on shortestPath shapes the search itself: the direct edge between Ann and Bob
     * passes no City, so the row is the path Ann, Oslo, Cid, Bob, of length 3.
     */
    val shortest = listOf(
        case("MATCH p = allShortestPaths(({name: 'Ann'})-[*]-({name: 'Cid'})) RETURN [n IN nodes(p) | n.name] AS ns ORDER BY ns", """{"ns":["Ann","Bob","Cid"]}""", """{"ns":["Ann","Oslo","Cid"]}"""),
        case("MATCH (a {name: 'Ann'}), (c {name: 'Cid'}) MATCH p = shortestPath((a)-[*]-(c)) RETURN length(p) AS l", """{"l":2}"""),
        case(
            "MATCH p = shortestPath((a:Person)-[:KNOWS*]->(b:Person)) RETURN a.name AS a, b.name AS b, length(p) AS l ORDER BY a, b",
            """{"a":"Ann","b":"Bob","l":1}""", """{"a":"Ann","b":"Cid","l":2}""", """{"a":"Bob","b":"Cid","l":1}""",
        ),
        case("MATCH p = shortestPath(({name: 'Ann'})-[*]-({name: 'Bob'})) WHERE any(n IN nodes(p) WHERE n:City) RETURN length(p) AS l", """{"l":3}"""),
    )

    /**
     * Week dates are ISO, so week 10, day 2 is 2024-03-05, and a datetime built without a timezone
     * is written in Z. Adding P1M to 2024-01-31 clamps to 2024-02-29. From 2024-01-01 to
     * 2024-03-15 is P2M14D, or 31 + 29 + 14 = 74 days. Dividing a duration spills into smaller
     * units: P1D / 3 is PT8H. A date compared with a localdatetime gives null. Truncating -0005 to
     * its decade gives -0010, and {nanosecond: 2000} keeps 678 ms and makes the rest 002.
     */
    val temporals = listOf(
        case(
            "RETURN date('2024-02-29') AS d, time('12:30+01:00') AS t, datetime('2024-01-02T03:04:05+02:00') AS dt, duration('P1Y2M3DT4H') AS du, date({year: 2024, month: 3, day: 15}) AS m, " +
                "date({year: 2024, week: 10, dayOfWeek: 2}) AS w, datetime({year: 2024, month: 1, day: 2, hour: 10, timezone: '+01:00'}) AS z, duration({days: 3, hours: 12}) AS md, " +
                "date(datetime('2024-01-02T03:04:05+02:00')) AS c, datetime({date: \$d, hour: 5}) AS p, date() IS NOT NULL AS now",
            """{"d":"2024-02-29","t":"12:30:00+01:00","dt":"2024-01-02T03:04:05+02:00","du":"P1Y2M3DT4H","m":"2024-03-15","w":"2024-03-05","z":"2024-01-02T10:00:00+01:00","md":"P3DT12H",""" +
                """"c":"2024-01-02","p":"2024-02-29T05:00:00Z","now":true}""",
            parameters = mapOf("d" to LocalDate.of(2024, 2, 29)),
        ),
        case(
            "WITH date('2024-02-29') AS d, datetime('2024-01-02T03:04:05.123+02:00') AS dt RETURN d.year AS y, d.dayOfWeek AS w, dt.millisecond AS ms, dt.offset AS o, duration('PT90M').minutes AS mi, " +
                "date('2024-01-31') + duration('P1M') AS a, date('2024-03-01') - duration('P1D') AS b, duration('P1D') + duration('PT12H') AS c, duration('P1D') * 2 AS x, " +
                "d < date('2024-03-01') AS lt, d = date({year: 2024, month: 2, day: 29}) AS eq, d = localdatetime('2024-02-29T00:00') AS ne, date.truncate('month', d) AS tm, " +
                "datetime.truncate('hour', dt) AS th, duration.between(date('2024-01-01'), date('2024-03-15')) AS bt, duration.inDays(date('2024-01-01'), date('2024-03-15')) AS bd, duration('PT1H') / 2 AS dv, duration('P1D') / 3 AS dt, duration('PT1M') / 3 * 3 / 2 AS dn",
            """{"y":2024,"w":4,"ms":123,"o":"+02:00","mi":90,"a":"2024-02-29","b":"2024-02-29","c":"P1DT12H","x":"P2D","lt":true,"eq":true,"ne":null,"tm":"2024-02-01","th":"2024-01-02T03:00:00+02:00","bt":"P2M14D","bd":"P74D","dv":"PT30M","dt":"PT8H","dn":"PT30S"}""",
        ),
        case("UNWIND ['2024-01-05', '2023-12-31'] AS s WITH date(s) AS d ORDER BY d RETURN d, d.year AS y", """{"d":"2023-12-31","y":2023}""", """{"d":"2024-01-05","y":2024}"""),
        // 10:00+02:00 is 08:00Z, the earlier instant.
        case(
            "UNWIND [datetime('2024-01-01T10:00+02:00'), datetime('2024-01-01T09:00Z')] AS d WITH d ORDER BY d RETURN collect(d) AS o, min(d) AS m, max(d) AS x",
            """{"o":["2024-01-01T10:00:00+02:00","2024-01-01T09:00:00Z"],"m":"2024-01-01T10:00:00+02:00","x":"2024-01-01T09:00:00Z"}""",
        ),
        case(
            "UNWIND [date('2024-01-01')] AS d WITH d, [d] AS l RETURN d.year AS y, l[0].year AS i, {d: d}.d.year AS m, collect(d)[0].year AS c",
            """{"y":2024,"i":2024,"m":2024,"c":2024}""",
        ),
        case(
            "WITH [date('2024-03-04'), date('2025-06-07')] AS ds RETURN [d IN ds | d.year] AS ys, [d IN ds WHERE d.month = 3][0].day AS w, [d IN ds | d + duration('P1D')][1].day AS p",
            """{"ys":[2024,2025],"w":4,"p":8}""",
        ),
        case("RETURN coalesce(null, date('2024-03-04')).month AS m, CASE WHEN 1 = 1 THEN date('2024-03-04') END.day AS d", """{"m":3,"d":4}"""),
        case(
            "WITH [date('2024-03-04'), date('2025-06-07')] AS ds RETURN ds[1..][0].year AS s, last(ds).year AS l, head(ds).year AS h, tail(ds)[0].year AS t",
            """{"s":2025,"l":2025,"h":2024,"t":2025}""",
        ),
        case(
            "WITH localdatetime('2024-01-02T03:04:05.678901') AS t RETURN date.truncate('decade', date('-0005-06-01')) AS dc, " +
                "localdatetime.truncate('millisecond', t, {millisecond: 5, microsecond: 7}) AS mu, localdatetime.truncate('millisecond', t, {nanosecond: 2000}) AS ns",
            """{"dc":"-0010-01-01","mu":"2024-01-02T03:04:05.005007","ns":"2024-01-02T03:04:05.678002"}""",
        ),
        case(
            "WITH [{d: date('2024-03-04')}] AS ms, [[date('2024-03-04')]] AS xs UNWIND ms AS m RETURN ms[0].d.year AS y, m.d.year AS u, xs[0][0].month AS x",
            """{"y":2024,"u":2024,"x":3}""",
        ),
    )

    /** A long chain of `+` and a deep nesting, each operand computed once rather than copied into every use. */
    val expressions = listOf(
        case(
            "MATCH (p:Person) RETURN p.name + ' is ' + p.age + ', ' + p.name + ' is ' + p.age + '.' AS s, toString(toFloat(toString(toFloat(toString(toFloat(toString(p.age))))))) AS t ORDER BY s",
            """{"s":"Ann is 30, Ann is 30.","t":"30.0"}""", """{"s":"Bob is 25, Bob is 25.","t":"25.0"}""", """{"s":"Cid is 41.5, Cid is 41.5.","t":"41.5"}""",
        ),
    )

    /** A typed query whose columns hold each kind. */
    const val TYPED = "MATCH p = (a {name: 'Ann'})-[k:KNOWS]->()-[r:KNOWS*]->(c) RETURN a, k, r, nodes(p) AS ns, c.name AS name, date('2024-02-29') AS d, " +
        "datetime('2024-01-02T03:04:05+02:00') AS dt, localdatetime('2024-01-02T03:04') AS ldt, time('10:00+01:00') AS t, localtime('12:30:15.5') AS lt, duration('PT1H30M') AS du"

    /** The name and kind of each column of [TYPED]. */
    val typedColumns = listOf(
        "a" to ColumnKind.NODE, "k" to ColumnKind.RELATIONSHIP, "r" to ColumnKind.RELATIONSHIPS, "ns" to ColumnKind.NODES, "name" to ColumnKind.VALUE, "d" to ColumnKind.DATE,
        "dt" to ColumnKind.DATE_TIME, "ldt" to ColumnKind.LOCAL_DATE_TIME, "t" to ColumnKind.TIME, "lt" to ColumnKind.LOCAL_TIME, "du" to ColumnKind.DURATION,
    )

    /** A typed query whose columns collect nodes and relationships, and what the caller reads from its row through [read]. */
    const val COLLECTED = "MATCH (a)-[k:KNOWS]->() RETURN collect(a) AS ns, collect(k) AS ks"
    /**
     * COLLECTED matches each KNOWS edge, Ann to Bob since 2010 and Bob to Cid since 2015, so ns
     * collects the start nodes and ks their since values, in matching order.
     */
    val collectedValues = mapOf("ns" to listOf("Ann", "Bob"), "ks" to listOf(2010L, 2015L))

    /** What the caller reads from [TYPED]'s row through [read]. */
    val typedValues = mapOf(
        "a" to "Ann", "k" to 2010L, "r" to listOf(2015L), "ns" to listOf("Ann", "Bob", "Cid"), "name" to "Cid", "d" to LocalDate.of(2024, 2, 29),
        "dt" to OffsetDateTime.of(2024, 1, 2, 3, 4, 5, 0, ZoneOffset.ofHours(2)), "ldt" to LocalDateTime.of(2024, 1, 2, 3, 4), "t" to OffsetTime.of(10, 0, 0, 0, ZoneOffset.ofHours(1)),
        "lt" to LocalTime.of(12, 30, 15, 500_000_000), "du" to Duration.ofMinutes(90),
    )

    /** Each of [columns] read from [row] as its kind tells the caller: a node or relationship by its name or its year. */
    fun read(columns: List<ResultColumn>, row: String): Map<String, Any?> {
        val json = CypherJson.readTree(row)
        // associate keeps the columns in their order, and !! throws when the row has no key for a
        // column.
        return columns.associate { column ->
            val value = json[column.name]!!
            // The when is used as a value, so it must cover every ColumnKind; a new kind needs a
            // branch here.
            column.name to when (column.kind) {
                // Nodes are told apart by name. The relationships of this graph carry no name, so
                // they fall back to since as a Long, giving 2010 for k in typedValues.
                ColumnKind.NODE, ColumnKind.RELATIONSHIP -> value["name"]?.textValue() ?: value["since"]!!.longValue()
                // Lists map each element the same way, so nodes(p) becomes Ann, Bob, Cid and r
                // becomes the single 2015.
                ColumnKind.NODES, ColumnKind.RELATIONSHIPS -> value.map { it["name"]?.textValue() ?: it["since"]!!.longValue() }
                // Temporal columns arrive as ISO text and are parsed by the matching java.time
                // type, so the offset of a datetime or time stays as written.
                ColumnKind.DATE -> LocalDate.parse(value.textValue())
                ColumnKind.DATE_TIME -> OffsetDateTime.parse(value.textValue())
                ColumnKind.LOCAL_DATE_TIME -> LocalDateTime.parse(value.textValue())
                ColumnKind.TIME -> OffsetTime.parse(value.textValue())
                ColumnKind.LOCAL_TIME -> LocalTime.parse(value.textValue())
                // java.time.Duration parses only days and smaller units, which covers PT1H30M,
                // read as 90 minutes.
                ColumnKind.DURATION -> Duration.parse(value.textValue())
                // Plain values are read as text, which fits c.name, the only VALUE column of
                // TYPED.
                ColumnKind.VALUE -> value.textValue()
            }
        }
    }
}
