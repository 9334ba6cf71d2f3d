package org.quarevio.cypher.store.plan

/**
 * A build's timeout and any index not yet built.
 */
internal class Build(
    val timeoutMillis: Long,
    val unbuilt: MutableList<UnbuiltIndex>?,
) {
    /** [timeoutMillis] rounded up to whole seconds. */
    val timeoutSeconds: Long
        get() = timeoutMillis / 1000 + if (timeoutMillis % 1000 > 0) 1 else 0
}
