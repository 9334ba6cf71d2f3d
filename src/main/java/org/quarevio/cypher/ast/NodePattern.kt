/*
 * Node pattern with optional variable, labels and property expression.
 */
package org.quarevio.cypher.ast

data class NodePattern(
    val variable: String?,
    val labels: List<String>,
    val properties: Expression?
) {
    /**
     * Starts true only when properties is non-null; only module code may reset it.
     */
    var mapped = properties != null
        internal set
}
