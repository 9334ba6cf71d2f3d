package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

/**
 * How much recovery a failed action authorises.
 */
@QuarevioInternalApi
enum class Retry {
    /**
     * One automatic retry.
     */
    ONCE,

    /**
     * Retries under contention.
     */
    CONTENDED,
}
