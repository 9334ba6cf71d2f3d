package org.quarevio.cypher.store.ddl

import java.util.Locale
import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.VectorIndexSpec

/**
 * The statements of a store that keeps a graph's nodes, edges and schema catalog in SQL tables.
 */
@QuarevioInternalApi
public abstract class SqlStoreDdl(

    /** The name the caller gave, and every object's prefix. */
    public val name: String,

    /** The store, as the error messages name it. */
    public final override val engine: String,

    /** The longest name the engine will have it under. */
    private val maxObjectName: Int,

) : StoreDdl {

    init {
        refusal(name, engine, maxObjectName)?.let { throw IllegalArgumentException(it) }
    }

    public val nodes: String = "${name}_node"
    public val edges: String = "${name}_edge"
    public val catalog: String = "${name}_schema"

    public fun texts(label: String, properties: List<String>): String = objectName("t", listOf(label) + properties)

    public fun vectors(label: String, property: String): String = objectName("v", listOf(label, property))

    /**
     * The graph's name, the kind, the letters and digits of the parts and a hash of the parts,
     * with the readable middle cut so that the whole fits the engine's limit.
     */
    public fun objectName(kind: String, parts: List<String>): String {
        // The parts are joined with NUL, so ["ab","c"] and ["a","bc"] hash differently. The hash
        // goes through toUInt so the hex has no minus sign and is at most 8 digits.
        val hash = javaHashCode(parts.joinToString("\u0000")).toUInt().toString(16)
        val fixed = "${name}_${kind}__$hash".length + 2
        // The readable part is capped at 40 and never negative. For name "g", kind "t" and an
        // 8-digit hash, fixed is 15, so a limit of 63 leaves 48, capped to 40.
        val readable = parts.joinToString("") { it.replace(NOT_READABLE, "") }.take((maxObjectName - fixed).coerceIn(0, 40))
        return "${name}_${kind}_${readable}_$hash"
    }

    /** A JSON array of the values as strings. */
    protected fun json(values: List<String>): String =
        values.joinToString(",", "[", "]") { "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" }

    /**
     * Removing the brackets of a one-element array leaves the quoted, escaped analyzer.
     */
    protected fun analyzerDetails(analyzer: String?): String =
        analyzer?.let { "{\"analyzer\": " + json(listOf(it)).removeSurrounding("[", "]") + "}" } ?: "{}"

    protected fun vectorDetails(spec: VectorIndexSpec): String =
        "{\"dimensions\": ${spec.dimensions}, \"similarity\": \"${spec.similarity.name}\"}"

    /** A JSON array of the aliases, with backslashes, quotes and control characters escaped. */
    protected fun aliasesJson(aliases: List<String>): String =
        aliases.joinToString(",", "[", "]") { alias ->
            alias.map { c ->
                when {
                    c == '\\' -> "\\\\"
                    c == '"' -> "\\\""
                    c.code < 32 -> "\\u" + c.code.toString(16).padStart(4, '0')
                    else -> c.toString()
                }
            }.joinToString("", "\"", "\"")
        }

    /** The details object with the current form added in front. */
    protected fun formed(details: String): String {
        val body = details.trim().removePrefix("{").removeSuffix("}").trim()
        return if (body.isEmpty()) "{\"$FORM\": $CURRENT_FORM}" else "{\"$FORM\": $CURRENT_FORM, $body}"
    }

    /** A condition that the column starts with the graph's prefix for any of the kinds. */
    protected fun namedAs(column: String, kinds: List<String>, upper: Boolean): String =
        kinds.joinToString(" OR ") { kind ->
            val prefix = "${name}_${kind}_".let { if (upper) it.uppercase(Locale.ROOT) else it.lowercase(Locale.ROOT) }
            "$column LIKE ${literal(prefix.replace("_", "\\_") + "%")} ESCAPE '\\'"
        }

    protected fun literal(text: String): String = "'" + text.replace("'", "''") + "'"

    /**
     * Properties are matched as JSON text, so their order and escaping must equal the stored
     * record's.
     */
    protected fun recordOf(item: CatalogItem): String = "kind = ${literal(item.kind.name)} AND label = ${literal(item.label)} AND properties = ${literal(json(item.properties))}"

    public abstract fun aliased(item: CatalogItem, aliases: List<String>): String

    public abstract fun formRecorded(item: CatalogItem): String

    public fun droppedIndex(name: String): String = "DROP INDEX IF EXISTS $name"

    /**
     * The name is cut by the length of TEMPORARY so the result stays within the limit.
     */
    public fun temporaryName(name: String): String = name.take(maxObjectName - 2) + TEMPORARY

    public abstract fun recreation(spec: ConstraintSpec): UniqueRecreation

    public abstract fun remade(item: CatalogItem, objectName: String): String

    public companion object {
        public const val ALIASES: String = "aliases"
        public const val FORM: String = "form"
        public const val CURRENT_FORM: Int = 1
        private const val BESIDE: String = "_t"
        public const val TEMPORARY: String = "_r"
        private val NOT_READABLE = Regex("[^A-Za-z0-9]")

        /** The same hash as String.hashCode. */
        public fun javaHashCode(text: String): Int {
            // Int overflow wraps as in Java, so names stay the same across runs.
            var h = 0
            for (c in text) {
                h = 31 * h + c.code
            }
            return h
        }

        /** Why [name] cannot name a graph on [engine], or null when it can. */
        public fun refusal(name: String, engine: String, maxObjectName: Int): String? {
            val longest = maxObjectName - 14
            // One letter plus at most longest - 1 more characters allows exactly longest
            // characters. The 14 covers the four underscores and one-letter kind of objectName, 8
            // hex digits and its 2 spare characters.
            if (Regex("[A-Za-z][A-Za-z0-9_]{0,${longest - 1}}").matches(name)) return null
            return "'$name' cannot name a graph on $engine: it names tables, so it is letters, digits and underscores, begins with a letter, and is at most $longest long, so that what it names fits in $engine's $maxObjectName."
        }
    }
}
