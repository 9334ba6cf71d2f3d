package org.quarevio.schema

/**
 * The kinds of schema item Quarevio declares:
 *
 * - [IndexSpec] — declares an index.
 * - [ConstraintSpec] — declares a constraint.
 *
 * Sealed so callers can switch on the variant; unknown variants can't be added.
 */
sealed interface SchemaItemSpec {

    val label: String
    /**
     * Joined in order into inventoryKey, so [a, b] and [b, a] give different keys.
     */
    val properties: List<String>
    /**
     * Null or blank falls back to defaultName(); e.g. TextIndexSpec("Person", "name") keys as
     * TEXT_INDEX:Person:name:Person_name_text.
     */
    val name: String?
    val kind: SchemaItemKind

    /**
     * The caller-declared name when present and non-blank, otherwise the name
     * derived from the declaration (`defaultName()`).
     */
    val effectiveName: String
        get() = name?.takeIf { it.isNotBlank() } ?: defaultName()

    /**
     * The name used for this index/constraint when none is declared.
     */
    fun defaultName(): String

    /**
     * A key identifying the underlying DB object of this declaration:
     * kind, label, properties (joined with `,`) and effective name.
     */
    val inventoryKey: String
        get() = "${kind}:$label:${properties.joinToString(",")}:$effectiveName"
}
