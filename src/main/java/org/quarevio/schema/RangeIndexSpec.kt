package org.quarevio.schema

import org.quarevio.cypher.store.LowerCopies

/**
 * A declaration that Quarevio should ensure a range index exists on `(:<label>)` over
 * [properties].
 *
 * `ignoreCase`: when true, the index is built on the `_lower` copies of [properties] (see
 * [made]).
 */
data class RangeIndexSpec @JvmOverloads constructor(
    override val label: String,
    override val properties: List<String>,
    override val name: String? = null,
    val ignoreCase: Boolean = false,
) : IndexSpec {
    init {
        requireNameNotWhitespace(name, "RangeIndexSpec")
    }

    override val kind: SchemaItemKind get() = SchemaItemKind.RANGE_INDEX

    /** `<label>_<properties joined by _>_range`, with `ci_` before `range` when [ignoreCase] is set. */
    override fun defaultName(): String =
        "${label}_${properties.joinToString("_")}_${if (ignoreCase) "ci_" else ""}range"

    /** For [ignoreCase] specs, the key of the [made] form. */
    override val inventoryKey: String get() = if (ignoreCase) made().inventoryKey else super.inventoryKey

    /** Point the target properties at their `_lower` copies, keeping the effective name. */
    internal fun made(): RangeIndexSpec = if (ignoreCase) {
        RangeIndexSpec(label, properties.map(LowerCopies::of), name = effectiveName)
    } else {
        this
    }
}
