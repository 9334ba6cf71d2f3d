package org.quarevio.cypher.host

import org.quarevio.QuarevioInternalApi

/** Receives the result of a host function call. */
@QuarevioInternalApi
interface HostResult {
    fun nullValue()
    fun long(value: Long)
    fun int(value: Int)
    fun double(value: Double)

    /**
     * The functions in HostFunctions return strings only through text, never text16.
     */
    fun text(value: String)
    fun text16(value: String)
    fun blob(value: ByteArray)

    fun error(message: String)
}
