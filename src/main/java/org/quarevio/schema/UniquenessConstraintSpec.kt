package org.quarevio.schema

import org.quarevio.cypher.store.LowerCopies

/**
 * A declaration that Quarevio should ensure the values of [properties] are unique among the
 * nodes of `(:<label>)`.
 *
 * `ignoreCase`: when true, the constraint holds over the `_lower` copies of [properties] (see
 * [made]).
 */
data class UniquenessConstraintSpec @JvmOverloads constructor(
    override val label: String,
    override val properties: List<String>,
    override val name: String? = null,
    override val nodeIdProperty: String? = null,
    val ignoreCase: Boolean = false,
) : ConstraintSpec {
    init {
        requireNameNotWhitespace(name, "UniquenessConstraintSpec")
    }

    /** A constraint over the single [property]. */
    constructor(label: String, property: String) : this(label, listOf(property))

    override val kind: SchemaItemKind get() = SchemaItemKind.UNIQUENESS_CONSTRAINT

    /** `<label>_<properties joined by _>_unique`, with `ci_` before `unique` when [ignoreCase] is set. */
    override fun defaultName(): String =
        "${label}_${properties.joinToString("_")}_${if (ignoreCase) "ci_" else ""}unique"

    /** For [ignoreCase] specs, the key of the [made] form. */
    override val inventoryKey: String get() = if (ignoreCase) made().inventoryKey else super.inventoryKey

    /** Point the target properties at their `_lower` copies, keeping the effective name. */
    internal fun made(): UniquenessConstraintSpec = if (ignoreCase) {
        UniquenessConstraintSpec(label, properties.map(LowerCopies::of), effectiveName, nodeIdProperty)
    } else {
        this
    }
}
