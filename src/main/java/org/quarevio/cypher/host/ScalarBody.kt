package org.quarevio.cypher.host

import org.quarevio.QuarevioInternalApi

/** The body of a scalar host function. */
@QuarevioInternalApi
fun interface ScalarBody {
    /**
     * count is the number of arguments actually passed to the function.
     */
    fun call(args: HostArgs, count: Int, result: HostResult)
}
