package org.quarevio.cypher.host

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.SqliteFunctions

/**
 * The compiler's one runtime demand of a host's SQLite: quarevio_host_version() is registered and
 * reports the compiler's version.
 */
@QuarevioInternalApi
public object HostCheck {
    /**
     * The query that asks SQLite for the version of its quarevio_ functions.
     */
    public const val SQL: String = "SELECT quarevio_host_version()"

    /** @throws IllegalStateException when [reported] isn't the version this compiler was written against. */
    public fun verify(reported: Long?) {
        // Throws the same message that problem returns, so a caller that would rather report than
        // fail can call problem instead.
        problem(reported)?.let { throw IllegalStateException(it) }
    }

    /** Null when [reported] is the version this compiler's lowering was written against, a wrong answer otherwise. */
    public fun problem(reported: Long?): String? {
        val needed = SqliteFunctions.HOST_VERSION
        // A null report never equals the needed version, so it gets the "no function" message. Any
        // other mismatch names both versions.
        return if (reported == needed.toLong()) null
        else if (reported == null)
            "SQLite has no quarevio_host_version(): its quarevio_ functions are older than " +
                "version $needed, the compiler's: register the module's host functions"
        else
            "SQLite's quarevio_ functions are version $reported, the compiler needs " +
                "$needed: register the module's host functions"
    }
}
