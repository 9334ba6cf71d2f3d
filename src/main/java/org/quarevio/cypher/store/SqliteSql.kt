package org.quarevio.cypher.store

import org.quarevio.QuarevioInternalApi

/**
 * SQL generation helpers for the SQLite substrate.
 *
 * Aliases are passed in as plain strings; an empty alias leaves columns bare, any other alias
 * qualifies them.
 */
@QuarevioInternalApi
object SqliteSql {

    /**
     * SQL single-quoted string literal, with embedded single quotes doubled.
     */
    fun literal(text: String): String = "'${text.replace("'", "''")}'"

    /**
     * The string wrapped in double quotes, with `\` and `"` escaped.
     */
    fun quoted(text: String): String =
        "\"${text.replace("\\", "\\\\").replace("\"", "\\\"")}\""

    /**
     * Qualify [column] with [alias] when it is non-empty; return the bare column otherwise.
     */
    fun column(alias: String, column: String): String =
        if (alias.isEmpty()) column else "$alias.$column"

    /**
     * SQL boolean expression testing whether the element bound to [alias] has a specific
     * label.
     *
     * The test searches the `labels` column for the label's double-quoted form, so a label
     * that is only a prefix of another does not match it.
     */
    fun hasLabel(alias: String, label: String): String {
        val labelsColumn = column(alias, "labels")
        // For example, label `Per` searches for `"Per"`, which `["Person"]` does not contain.
        return holdsLabel(labelsColumn, label)
    }

    /**
     * SQL boolean expression testing whether the label-list column [labels] holds a specific
     * label.
     */
    fun holdsLabel(labels: String, label: String): String =
        "instr($labels, ${literal(quoted(label))}) > 0"

    /**
     * The expression a property read yields: the unwrapped string for a JSON text value, SQL
     * `NULL` for an absent key or a JSON `null`, and the JSON value otherwise.
     */
    fun propertyText(props: String, path: String): String =
        "(CASE json_type($props, $path) " +
            "WHEN 'text' THEN $props ->> $path " +
            "WHEN 'null' THEN NULL " +
            "ELSE $props -> $path END)"

    /**
     * The literal SQL JSON path for a property key. An empty key is rejected.
     */
    fun path(key: String): String {
        // Checked here, so property and number both reject an empty key before any SQL is built.
        require(key.isNotEmpty()) {
            "A property name is empty: an empty name is no property a statement can read."
        }
        // The key is double-quoted so it forms one path step: key `a.b` gives `'$."a.b"'`, not a
        // nested path, and `o'k` gives `'$."o''k"'`.
        return literal("\$.${quoted(key)}")
    }

    /**
     * [propertyText] spelled against the element bound to [alias]; the stamp property reads the
     * `stamp` column instead.
     */
    fun property(alias: String, key: String): String {
        // The stamp has its own column rather than living in props, so this read bypasses
        // json_type; number does not make this exception.
        if (key == Stamps.PROPERTY) return column(alias, "stamp")
        val props = column(alias, "props")
        return propertyText(props, path(key))
    }

    /**
     * The lower-cased text of the named properties, joined into one string.
     */
    fun searchedText(alias: String, keys: List<String>): String =
        "${SqliteFunctions.LOWER}(${joinedText(alias, keys)})"

    /**
     * Each key's value as text, joined by one space; an absent value reads as the empty string.
     */
    fun joinedText(alias: String, keys: List<String>): String =
        keys.joinToString(" || ' ' || ") { "COALESCE(${property(alias, it)}, '')" }

    /**
     * A property's numeric value; `NULL` when the value is not an integer or real.
     */
    fun number(alias: String, key: String): String {
        val props = column(alias, "props")
        val path = path(key)
        // There is no ELSE branch, so text, booleans, objects, arrays, JSON null and an absent key
        // all yield NULL.
        return "(CASE WHEN json_type($props, $path) IN ('integer', 'real') " +
            "THEN $props ->> $path END)"
    }

    /**
     * The SQL literal of a one-label list.
     */
    fun labelArray(label: String): String = literal("[${quoted(label)}]")
}
