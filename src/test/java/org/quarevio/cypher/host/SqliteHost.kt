/*
 * Registers each HostFunction on a sqlite-jdbc connection as a scalar function. Its ScalarBody is
 * wrapped in a Call that exposes the driver's per-call argument and result accessors as HostArgs
 * and HostResult. Each flag is OR-ed in only when the function declares that property.
 */
package org.quarevio.cypher.host

import java.sql.Connection
import org.sqlite.Function

/** The caller's part: each [HostFunction] registered on an `org.xerial:sqlite-jdbc` connection. */
object SqliteHost {
    fun register(connection: Connection, functions: List<HostFunction>) = functions.forEach { f ->
        val flags = (if (f.isDeterministic) Function.FLAG_DETERMINISTIC else 0) or
            (if (f.directOnly) 0x80000 else 0) or (if (f.innocuous) 0x200000 else 0)
        Function.create(connection, f.name, Call(f.body), f.arity, flags)
    }

    private class Call(private val body: ScalarBody) : Function() {
        override fun xFunc() = body.call(args, args(), result)

        private val args = object : HostArgs {
            // value_type's codes start at 1, so SqlType's entries must follow the driver's code
            // order for the shifted index to pick the right one.
            override fun type(i: Int) = SqlType.entries[value_type(i) - 1]
            override fun long(i: Int) = value_long(i)
            override fun int(i: Int) = value_int(i)
            override fun double(i: Int) = value_double(i)
            override fun text(i: Int): String? = value_text(i)
            override fun text16(i: Int): String? = value_text(i)
            override fun blob(i: Int): ByteArray? = value_blob(i)
        }

        private val result = object : HostResult {
            override fun nullValue() = result()
            override fun long(value: Long) = result(value)
            override fun int(value: Int) = result(value)
            override fun double(value: Double) = result(value)
            override fun text(value: String) = result(value)
            override fun text16(value: String) = result(value)
            override fun blob(value: ByteArray) = result(value)
            // Routes to the driver's error, so the SQL call fails; HostFunctionsTest sees this as
            // an SQLException carrying the message.
            override fun error(message: String) = this@Call.error(message)
        }
    }
}
