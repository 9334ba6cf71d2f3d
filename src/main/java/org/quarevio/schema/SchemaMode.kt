package org.quarevio.schema

/**
 * The outcome policy when schema validation finds a gap.
 */
enum class SchemaMode {
    /**
     * Any schema gap fails.
     */
    FAIL_FAST,

    /**
     * Any schema gap is reported as a warning rather than failing.
     */
    WARN,
}
