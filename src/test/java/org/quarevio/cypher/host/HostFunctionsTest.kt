/*
 * Calls the registered quarevio_ functions through plain SELECTs on an in-memory SQLite and
 * compares what getString reads back as text. JUnit makes a new instance per test method, so each
 * test gets its own connection from the field initializer, and close drops it afterwards. rows
 * runs a query, and one wraps a SELECT that must give exactly one row.
 */
package org.quarevio.cypher.host

import java.sql.DriverManager
import java.sql.SQLException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HostFunctionsTest {
    private val connection = DriverManager.getConnection("jdbc:sqlite::memory:").also {
        SqliteHost.register(it, HostFunctions.all)
    }

    @AfterEach
    fun close() = connection.close()

    /** The first column of each row [sql] gives, as text. */
    private fun rows(sql: String): List<String?> = connection.createStatement().use { statement ->
        statement.executeQuery(sql).use { buildList { while (it.next()) add(it.getString(1)) } }
    }

    /**
     * single() fails on zero rows or on several, which is why the canonical check below adds LIMIT
     * 1 to its FROM n.
     */
    private fun one(sql: String): String? = rows("SELECT $sql").single()

    @Test
    fun `the registered functions pass the host check`() {
        HostCheck.verify(one("quarevio_host_version()")?.toLong())
        assertEquals(listOf("1"), rows(HostCheck.SQL))
    }

    @Test
    fun `values stored as JSON compare, add, and sort as Cypher values`() {
        connection.createStatement().use {
            it.execute("CREATE TABLE n (props TEXT)")
            // w is 1.0, 2 and absent in the three rows. The checks expect true, false and null for
            // equality with 1, and a float 2.0, an integer 3 and null for adding 1.
            it.execute("""INSERT INTO n VALUES ('{"v": [1, 10], "w": 1.0, "m": {"b": 1, "a": 2}}'), ('{"v": [1, 2], "w": 2}'), ('{"v": [2]}')""")
        }
        assertEquals(listOf("1", "0", null), rows("SELECT quarevio_equal(props -> '$.w', '1') FROM n"))
        assertEquals(listOf("2.0", "3", null), rows("SELECT quarevio_add(props -> '$.w', 1) FROM n"))
        assertEquals("""{"a":2,"b":1}""", one("quarevio_canonical(props -> '$.m') FROM n LIMIT 1"))
        // Lists sort element by element as numbers, so [1,2] comes before [1,10], where comparing
        // the text would put [1,10] first.
        assertEquals(listOf("[1,2]", "[1,10]", "[2]"), rows("SELECT props -> '$.v' FROM n ORDER BY quarevio_sort_key(props -> '$.v')"))
        assertEquals("-1", one("quarevio_list_order('[1, 2]', '[1, 10]')"))
    }

    @Test
    fun `numbers round by mode, print shortest, truncate, and take logarithms`() {
        // The double 2.675 lies just below 2.675, yet HALF_UP gives 2.68, so rounding works from
        // the decimal text rather than the binary value.
        assertEquals("2.68", one("quarevio_round(2.675, 2, 'HALF_UP')"))
        assertEquals("2.67", one("quarevio_round(2.675, 2, 'HALF_DOWN')"))
        assertEquals("0.1", one("quarevio_float_text(0.1)"))
        assertEquals("-2", one("quarevio_trunc(-2.7)"))
        assertEquals("1.0", one("quarevio_math('log', 2.718281828459045)"))
    }

    @Test
    fun `patterns find, capture, replace and count, the POSIX classes as PostgreSQL reads them`() {
        assertEquals("1", one("'Hello World' REGEXP '(?i)^hello'"))
        assertEquals("05", one("""quarevio_regex_group('2024-05-06', '(\d+)-(\d+)', 2)"""))
        assertEquals("a\$b\$c", one("""quarevio_regexp_replace('a-b-c', '(\w)-', '\1$')"""))
        // The full-text search's word boundaries: `ï`, `x` and `2` are word characters, where Java alone reads `[:alnum:]` as `:alnum`.
        val word = "(^|[^[:alnum:]_])naïve(?=$|[^[:alnum:]_])"
        // Two matches: the leading naïve, and NAïVE under (?i). xnaïve fails the left boundary and
        // naïve2 the right.
        assertEquals("2", one("quarevio_regexp_count('naïve, xnaïve naïve2 NAïVE', '(?i)$word')"))
    }

    @Test
    fun `temporals parse, truncate and format`() {
        assertEquals("2024-05-06T05:08:09.000000", one("quarevio_temporal('utc', '2024-05-06T07:08:09+0200', 'DATE_TIME')"))
        // A Thursday is moved back to the Monday of its week, at midnight.
        assertEquals("2024-05-06T00:00:00.000000", one("quarevio_temporal('truncate', '2024-05-09 10:11:12', 'week')"))
        assertEquals("2024-05-06 07:08", one("quarevio_to_char('2024-05-06T07:08:09', 'YYYY-MM-DD HH24:MI')"))
        assertEquals("3", one("quarevio_to_char(2.5, 'FM0')"))
    }

    @Test
    fun `text lowercases one code point at a time`() {
        // Lowering by code point maps İ to a plain i, where lowering the whole string in Java adds
        // a combining dot after it.
        assertEquals("àbçi", one("quarevio_lower('ÀBÇİ')"))
    }

    @Test
    fun `a rounding mode with no name is refused`() {
        val refused = assertThrows<SQLException> { one("quarevio_round(2.5, 0, 'HALF_ODD')") }
        assertTrue("no rounding mode is named HALF_ODD" in refused.message!!, refused.message)
    }
}
