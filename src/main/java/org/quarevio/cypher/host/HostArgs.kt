package org.quarevio.cypher.host

import org.quarevio.QuarevioInternalApi

/**
 * A read on the live function arguments.
 */
@QuarevioInternalApi
public interface HostArgs {
    /** Argument [i]'s storage class. */
    public fun type(i: Int): SqlType

    /** Argument [i] is NULL. */
    public fun isNull(i: Int): Boolean = type(i) == SqlType.NULL

    /** Argument [i] as a signed 64-bit integer. */
    public fun long(i: Int): Long

    /** Argument [i] as a 32-bit integer. */
    public fun int(i: Int): Int

    /** Argument [i] as a 64-bit float. */
    public fun double(i: Int): Double

    /** Argument [i] as UTF-8 text, an INTEGER or REAL written out as SQLite writes it; null when it is NULL. */
    public fun text(i: Int): String?

    /** Argument [i] as UTF-16 text, null when it isn't text. */
    public fun text16(i: Int): String?

    /** Argument [i] as bytes, null when it isn't a blob. */
    public fun blob(i: Int): ByteArray?
}
