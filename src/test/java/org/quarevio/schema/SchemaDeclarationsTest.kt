/*
 * Checks SchemaDeclarations.deduplicate: equal declarations collapse to one, the copy that adds
 * engine options or a node id wins, and declarations that disagree raise CompilerException.
 */
package org.quarevio.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.quarevio.cypher.CompilerException

class SchemaDeclarationsTest {

    private val vector = VectorIndexSpec("Doc", "embedding", 3)
    private val pinned = vector.copy(engineOptions = listOf(Neo4jVectorOptions(quantizationEnabled = true)))

    @Test
    fun `equal declarations merge, keeping the one that pins engine options or names a node id`() {
        val range = RangeIndexSpec("Person", listOf("name", "age"))
        val unique = UniquenessConstraintSpec("Person", "email")
        val identified = unique.copy(nodeIdProperty = "id")
        // Each survivor keeps the slot of its first equal declaration. The vector's slot ends with
        // pinned and the unique spec's slot with identified, and the repeated range is dropped.
        assertEquals(
            listOf(range, pinned, identified),
            SchemaDeclarations.deduplicate(listOf(range, vector, unique, range, pinned, identified)),
        )
    }

    @Test
    fun `declarations that disagree are refused`() {
        assertThrows<CompilerException> { SchemaDeclarations.deduplicate(listOf(vector, vector.copy(dimensions = 4))) }
        // Declarations that differ only in engine options pinned for different engines still count
        // as a conflict.
        val other = vector.copy(engineOptions = listOf(FalkorDbVectorOptions(efRuntime = 5)))
        assertThrows<CompilerException> { SchemaDeclarations.deduplicate(listOf(pinned, other)) }
    }
}
