package org.quarevio.schema

import org.quarevio.cypher.store.LowerCopies

/**
 * A declaration that Quarevio should ensure a `TEXT` index exists on
 * `(:<label>)` over a single property.
 *
 * [property] is a single property name, not a list.
 *
 * `ignoreCase`: when true, the index is built on the `_lower` copy of
 * [property] (see [made]).
 */
data class TextIndexSpec @JvmOverloads constructor(
    override val label: String,
    val property: String,
    override val name: String? = null,
    val ignoreCase: Boolean = false,
) : IndexSpec {
    init {
        requireNameNotWhitespace(name, "TextIndexSpec")
    }

    /**
     * This hidden overload keeps the three-argument copy linkable for older callers and carries
     * the current ignoreCase over.
     */
    @Deprecated("Binary compatibility with callers compiled before ignoreCase", level = DeprecationLevel.HIDDEN)
    fun copy(label: String = this.label, property: String = this.property, name: String? = this.name): TextIndexSpec =
        copy(label, property, name, ignoreCase)

    /**
     * A one-element list, so code reading properties on any SchemaItemSpec sees exactly this
     * property.
     */
    override val properties: List<String> get() = listOf(property)
    override val kind: SchemaItemKind get() = SchemaItemKind.TEXT_INDEX

    /** `<label>_<property>_text`, with `ci_` before `text` when [ignoreCase] is set. */
    override fun defaultName(): String = "${label}_${property}_${if (ignoreCase) "ci_" else ""}text"

    /** For [ignoreCase] specs, the key of the [made] form. */
    override val inventoryKey: String get() = if (ignoreCase) made().inventoryKey else super.inventoryKey

    /** Point the target property at its `_lower` copy, keeping the effective name. */
    internal fun made(): TextIndexSpec = if (ignoreCase) {
        // Passing effectiveName pins the name, because this spec's own defaultName would drop ci_
        // and use the lowered property.
        TextIndexSpec(label, LowerCopies.of(property), name = effectiveName)
    } else {
        // The made form has ignoreCase false, so calling made() on it returns it unchanged.
        this
    }
}
