package org.quarevio.schema

/**
 * A declaration that Quarevio should ensure a full-text index exists on `(:<label>)` over
 * [properties], tokenized by [analyzer] where the engine takes one.
 */
data class FullTextIndexSpec @JvmOverloads constructor(
    override val label: String,
    override val properties: List<String>,
    override val name: String? = null,
    val analyzer: String? = null,
) : IndexSpec {
    init {
        requireNameNotWhitespace(name, "FullTextIndexSpec")
    }

    override val kind: SchemaItemKind get() = SchemaItemKind.FULLTEXT_INDEX

    /** `<label>_<properties joined by _>_fulltext`. */
    override fun defaultName(): String = "${label}_${properties.joinToString("_")}_fulltext"
}
