package org.quarevio.cypher.host

import org.quarevio.QuarevioInternalApi

/** SQLite's value types. */
@QuarevioInternalApi
enum class SqlType { INTEGER, FLOAT, TEXT, BLOB, NULL }
