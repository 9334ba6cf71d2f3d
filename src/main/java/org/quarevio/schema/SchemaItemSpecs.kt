@file:JvmName("SchemaItemSpecKt")

package org.quarevio.schema

import org.quarevio.QuarevioInternalApi

/**
 * Validates [name]: `null` and the empty string mean "no name — derive one from
 * the label and properties" and are allowed; a name that is non-empty but blank
 * (e.g. `" "`) is rejected.
 */
internal fun requireNameNotWhitespace(name: String?, specType: String) {
    // The isNotEmpty check lets "" through even though it is blank; only names like " " or "\t"
    // fail.
    if (name != null && name.isNotEmpty() && name.isBlank()) {
        // Rejecting here means no spec holds such a name; effectiveName would otherwise quietly
        // swap it for defaultName().
        throw IllegalArgumentException(
            "$specType name must not be whitespace-only (got \"$name\"). Use null or \"\" to derive a name from the label and properties."
        )
    }
}

/**
 * For specs that support `ignoreCase`, returns the spec's own `made()` form
 * (its properties pointed at their `_lower` copies when `ignoreCase` is set);
 * any other spec is returned unchanged.
 */
@QuarevioInternalApi
internal fun SchemaItemSpec.made(): SchemaItemSpec = when (this) {
    is RangeIndexSpec -> made()
    is TextIndexSpec -> made()
    is UniquenessConstraintSpec -> made()
    else -> this
}

/**
 * [SchemaItemSpec.made], type-preserved: an [IndexSpec] in yields an
 * [IndexSpec] out.
 */
@QuarevioInternalApi
internal fun IndexSpec.made(): IndexSpec = (this as SchemaItemSpec).made() as IndexSpec

/** [SchemaItemSpec.made], type-preserved for [ConstraintSpec] — see [IndexSpec.made]. */
@QuarevioInternalApi
internal fun ConstraintSpec.made(): ConstraintSpec = (this as SchemaItemSpec).made() as ConstraintSpec

/**
 * The declared property names whose value should carry a `_lower` copy
 * (empty when the spec doesn't opt into `ignoreCase`).
 */
@QuarevioInternalApi
internal val SchemaItemSpec.lowercased: List<String>
    get() = when (this) {
        is RangeIndexSpec -> if (ignoreCase) properties else emptyList()
        is TextIndexSpec -> if (ignoreCase) listOf(property) else emptyList()
        is UniquenessConstraintSpec -> if (ignoreCase) properties else emptyList()
        else -> emptyList()
    }
