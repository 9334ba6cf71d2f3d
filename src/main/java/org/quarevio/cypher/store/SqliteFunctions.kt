/*
 * Holds, as string constants, the names of the SQL functions the store registers on its SQLite
 * connections, so SQL builders such as SqliteSql can spell calls to them.
 */
package org.quarevio.cypher.store

import org.quarevio.QuarevioInternalApi

/**
 * The names of the functions Quarevio registers on its SQLite connections.
 */
@QuarevioInternalApi
object SqliteFunctions {

    /**
     * Each name except REGEXP carries the quarevio_ prefix, so none collides with a SQLite
     * built-in function of the same base name.
     */
    const val WRITE = "quarevio_write"

    const val DELETE = "quarevio_delete"

    const val LOWER_COPIES = "quarevio_lower_copies"

    const val CANONICAL = "quarevio_canonical"

    const val EQUAL = "quarevio_equal"

    const val ADD = "quarevio_add"

    const val MATH = "quarevio_math"

    const val ROUND = "quarevio_round"

    const val FAIL = "quarevio_fail"

    const val UPPER = "quarevio_upper"
    /**
     * SqliteSql.searchedText wraps the joined property text in this function, not in SQLite's
     * built-in lower.
     */
    const val LOWER = "quarevio_lower"
    const val REVERSE = "quarevio_reverse"
    const val TRUNC = "quarevio_trunc"
    const val SPLIT = "quarevio_split"
    const val SIMILARITY = "quarevio_similarity"
    const val REGEXP_COUNT = "quarevio_regexp_count"
    const val REGEX_GROUP = "quarevio_regex_group"
    const val REGEX_REPLACE = "quarevio_regexp_replace"
    const val UUID = "quarevio_uuid"
    const val CYPHER = "quarevio_cypher"
    const val FLOAT_TEXT = "quarevio_float_text"

    const val TO_CHAR = "quarevio_to_char"

    const val TEMPORAL = "quarevio_temporal"

    const val EPOCH = "quarevio_epoch"

    const val SORT_KEY = "quarevio_sort_key"

    const val LIST_ORDER = "quarevio_list_order"

    /**
     * Left unprefixed because SQLite's X REGEXP Y operator calls a user function named regexp.
     */
    const val REGEXP = "regexp"

    /** The function that reports [HOST_VERSION]. */
    const val HOST_VERSION_FUNCTION = "quarevio_host_version"

    const val HOST_VERSION = 1
}
