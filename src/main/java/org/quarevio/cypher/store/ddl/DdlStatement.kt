package org.quarevio.cypher.store.ddl

import org.quarevio.QuarevioInternalApi

/**
 * One step in a schema DDL plan: either a plain Cypher statement or a [Native] call given by
 * its arguments.
 */
@QuarevioInternalApi
sealed interface DdlStatement {
    /**
     * A plain Cypher statement.
     */
    data class Text(val statement: String) : DdlStatement

    /**
     * A substrate-native call given by its arguments.
     */
    data class Native(val args: List<String>) : DdlStatement {
        /**
         * In args the placeholder is a plain string, so an argument whose text happens to equal it
         * cannot be told apart from it.
         */
        companion object {
            /**
             * Placeholder token for the graph name in [args].
             */
            const val GRAPH_NAME = "{graphName}"
        }
    }
}
