package org.quarevio.cypher.host

import org.quarevio.QuarevioInternalApi

/**
 * One registered function: SQL name, arity, the flags the registration is made with, and the body a host
 * runs for each row.
 */
@QuarevioInternalApi
public class HostFunction(
    public val name: String,
    public val arity: Int,
    public val isDeterministic: Boolean,
    /** Safe to call from a schema parsed out of untrusted text. */
    public val innocuous: Boolean = isDeterministic,
    /** Registered as direct-only. */
    public val directOnly: Boolean = false,
    /** Its args and text result are text in this encoding. */
    public val encoding: TextEncoding = TextEncoding.UTF8,
    public val body: ScalarBody,
) {
    init {
        // The two flags exclude each other. Since innocuous defaults to isDeterministic, a
        // deterministic function marked directOnly must also pass innocuous = false, or
        // construction throws.
        require(!(innocuous && directOnly)) { "$name can't be both innocuous and direct-only." }
    }
}
