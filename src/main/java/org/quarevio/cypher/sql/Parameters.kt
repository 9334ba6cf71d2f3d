package org.quarevio.cypher.sql

import org.quarevio.cypher.CompilerException

/**
 * Resolves a statement's parameters against the [given] values and renders their placeholders through [asJson],
 * [asCount] and [asPath]. With [inObject] all values travel together as one text under [OBJECT]; otherwise each
 * value that is used is bound under its own key in [values].
 */
class Parameters(
    private val given: Map<String, Any?>,
    private val asJson: (placeholder: String, text: String?) -> String,
    private val asCount: (placeholder: String) -> String,
    private val inObject: Boolean = false,
    private val text: (Any?) -> String,
    private val asPath: ((placeholder: String, text: String?, keys: List<String>, value: Any?) -> String)? = null,
) {

    private val bound = LinkedHashMap<String, Any?>()

    /** The values to send with the statement: all of [given] as [text] under [OBJECT], or each bound entry. */
    val values: Map<String, Any?> get() =
        if (inObject) mapOf(OBJECT to text(given)) else bound

    /** [asJson]'s placeholder, whose value was [given] under [name] and [text] here. */
    fun json(name: String): String {
        given(name)
        if (inObject) return asJson(name, null)
        val key = "_cy_$name"
        val written = given(name)?.let { text(it) }
        bound[key] = written
        return asJson("\$$key", written)
    }

    /**
     * [asPath]'s rendering of the value under [keys] in the map given as [name].
     * Null when there is no [asPath] or the path does not lead to a map.
     */
    fun json(name: String, keys: List<String>): String? {
        val path = asPath ?: return null
        var value = given(name)
        for (key in keys.dropLast(1)) value = (value as? Map<*, *>)?.get(key)
        if (value !is Map<*, *>) return null
        val leaf = value[keys.last()]
        if (inObject) return path(name, null, keys, leaf)
        val key = "_cy_$name"
        val written = text(given(name))
        bound[key] = written
        return path("\$$key", written, keys, leaf)
    }

    /** [asCount]'s placeholder, whose bound value is [given] under [name]. */
    fun count(name: String): String {
        given(name)
        if (inObject) return asCount(name)
        val key = "_cyn_$name"
        bound[key] = given(name)
        return asCount("\$$key")
    }

    /** [given] under [name], as it is. */
    fun value(name: String): Any? = given(name)

    companion object {
        const val OBJECT = "_cy_params"
    }

    private fun given(name: String): Any? {
        if (!given.containsKey(name))
            throw CompilerException("The statement has a parameter \$$name, and no value is bound to it.")
        return given[name]
    }
}

/** Replaces each `%s` with the next of [args], in order. */
fun String.formatted(vararg args: Any): String {
    var next = 0
    return "%s".toRegex().replace(this) { args[next++].toString() }
}
