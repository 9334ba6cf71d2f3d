package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.ddl.DdlStatement
import org.quarevio.cypher.store.ddl.SqlStoreDdl
import org.quarevio.schema.SchemaItemInfo
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.SimilarityFunction

/**
 * The schema of a [sql store][SqlStoreDdl]: reads catalog rows back as schema items and
 * compares the objects standing on the store with what this schema makes for a spec.
 */
@QuarevioInternalApi
abstract class SqlStoreSchema : StoreSchema {

    abstract override val ddl: SqlStoreDdl

    override val supportsIfNotExists: Boolean = true

    override val supportsNamedItems: Boolean = true

    /** Whether index rows carry a `status` column worth reading. */
    protected open val readsStatus: Boolean get() = false

    /**
     * Whether indexes are named apart from other objects, so that a standing object
     * which is not an index does not count against a made index of the same name.
     */
    protected open val indexesNamedApart: Boolean get() = false

    // Rows carrying an OBJECT key describe store objects, not schema items.
    override fun parseIndexRows(rows: List<*>): List<SchemaItemInfo> = rows.mapNotNull {
        when {
            // Rows that are not maps are skipped, not rejected.
            it !is Map<*, *> -> null
            OBJECT in it -> null
            else -> {
                val details = it["details"] as? Map<*, *>
                // Kind, label and properties are required, so a row missing one, or with an
                // unknown kind, throws.
                SchemaItemInfo(
                    kind = SchemaItemKind.valueOf(it["kind"] as String),
                    label = it["label"] as String,
                    properties = (it["properties"] as List<*>).map { p -> p.toString() },
                    name = it["name"] as? String,
                    dimensions = (details?.get("dimensions") as? Number)?.toInt(),
                    similarity = (details?.get("similarity") as? String)?.let { SimilarityFunction.valueOf(it) },
                    analyzer = details?.get("analyzer") as? String,
                    status = if (readsStatus) it["status"] as? String else null,
                )
            }
        }
    }

    override fun parseConstraintRows(rows: List<*>): List<SchemaItemInfo> = parseIndexRows(rows)

    /**
     * The form the item [spec] describes stands in, judged from the catalog [rows]: a
     * standing object that differs comes first, then the form recorded for the item.
     */
    override fun formOf(spec: SchemaItemSpec, rows: List<*>): ItemForm {
        val objects = StoreObject.read(rows)
        val item = recordOf(spec, rows)
        val recorded = formRecorded(item)
        // A recorded form above 1 is newer than the current form, so only kind, table, uniqueness
        // and method are compared, and opclasses and columns are left alone.
        val structureOnly = recorded != null && recorded > 1
        // Standing objects are checked before the recorded form, so a conflicting object wins even
        // over a record that reads as current.
        objectMismatches(spec, objects, structureOnly).firstOrNull()?.let { return it }
        otherMismatch(spec, objects, structureOnly)?.let { return it }
        // With no catalog record, only a Stale verdict from unrecordedForm is kept, and anything
        // else counts as current.
        if (item == null) return unrecordedForm(spec, null, objects).takeIf { it is ItemForm.Stale } ?: ItemForm.Current
        return when {
            recorded == 1L -> ItemForm.Current
            recorded == null -> unrecordedForm(spec, item, objects)
            recorded in 2..Long.MAX_VALUE -> ItemForm.Newer(recorded.toInt(), SqlStoreDdl.CURRENT_FORM)
            else -> ItemForm.Stale("form $recorded", SqlStoreDdl.CURRENT_FORM)
        }
    }

    /** The standing objects that differ from what [spec] makes, read from [rows]. */
    fun mismatchesOf(spec: SchemaItemSpec, rows: List<*>): List<ItemForm.Mismatch> =
        objectMismatches(
            spec, StoreObject.read(rows),
            recordOf(spec, rows)?.let(::formRecorded)
                ?.let { it > 1 } ?: false)

    private fun objectMismatches(
        spec: SchemaItemSpec,
        objects: StoreObjects,
        structureOnly: Boolean,
    ): List<ItemForm.Mismatch> = madeAs(spec).mapNotNull { made ->
        when (val there = objects[made.name]) {
            null -> null
            else -> when {
                // Where indexes are named apart, a table or other non-index under the same name
                // does not clash with the made index.
                !there.isIndex && indexesNamedApart -> null
                else ->
                    mismatchOf(made, there, structureOnly)
                        ?.let { ItemForm.Mismatch(there.name, it, there.isIndex) }
            }
        }
    }

    /**
     * Whether the object standing under [temporary] is a unique index matching what
     * [spec] makes under [name], while no index stands under [name] or [recorded].
     */
    fun cutOff(
        spec: SchemaItemSpec,
        rows: List<*>,
        name: String,
        temporary: String,
        recorded: String? = null,
    ): Boolean {
        val objects = StoreObject.read(rows)
        // An index under the target name, or any object there when names are shared, means the
        // cut-off cannot be taken.
        objects[name]?.let { if (it.isIndex || !indexesNamedApart) return false }
        if (recorded != null && objects[recorded]?.isIndex == true) return false
        // The temporary object must be an index known to be unique, and an unknown uniqueness is
        // rejected.
        val there = objects[temporary]?.takeIf { it.isIndex && it.unique == true } ?: return false
        val made = madeAs(spec).firstOrNull { it.name.equals(name, true) } ?: return false
        // This runs the full check, not the structure-only one.
        return mismatchOf(made.copy(name = temporary), there, false) == null
    }

    /** The catalog row recording the item [spec] describes, if any. */
    private fun recordOf(spec: SchemaItemSpec, rows: List<*>): Map<*, *>? = rows.filterIsInstance<Map<*, *>>().firstOrNull {
        // Only a map row without an OBJECT key can record the item, and it must parse to exactly
        // one item matching the spec's identity.
        OBJECT !in it && parseIndexRows(listOf(it)).singleOrNull()?.let { item -> matchesIdentity(item, spec) } == true
    }

    /**
     * The form is read from details.form, and a missing or non-numeric value gives null.
     */
    private fun formRecorded(item: Map<*, *>?): Long? = ((item?.get("details") as? Map<*, *>)?.get("form") as? Number)?.toLong()

    /** The form of an item no form is recorded for; current by default. */
    protected open fun unrecordedForm(spec: SchemaItemSpec, item: Map<*, *>?, objects: StoreObjects): ItemForm = ItemForm.Current

    /** Drops the mismatched object [name] as an index. */
    override fun dropMismatched(name: String): List<DdlStatement> = listOf(DdlStatement.Text(ddl.droppedIndex(name)))

    /** A mismatch this schema finds beyond the objects [madeAs] lists; none by default. */
    protected open fun otherMismatch(
        spec: SchemaItemSpec,
        objects: StoreObjects,
        structureOnly: Boolean,
    ): ItemForm.Mismatch? = null

    /** The objects this schema makes on the store for [spec]. */
    protected abstract fun madeAs(spec: SchemaItemSpec): List<MadeObject>

    /**
     * How the standing object [there] differs from [made], or null where it matches;
     * [structureOnly] stops after the checks on kind, table, uniqueness and method.
     */
    private fun mismatchOf(made: MadeObject, there: StoreObject, structureOnly: Boolean): String? {
        // For example, types ["TABLE", "VIEW"] read "a table and a view, not an index".
        if (!there.isIndex) return there.types.joinToString(" and ") { article(it.lowercase()) } + ", not an index"
        // The table name is compared case-insensitively, and an unknown table is not held against
        // the index.
        if (there.table != null && !there.table.equals(ddl.nodes, true)) return "an index on ${there.table}"
        there.unique?.let { unique ->
            if (unique != made.unique) return if (unique) "a unique index" else "an index that is not unique"
        }
        if (made.method != null && there.method != null && !there.method.equals(made.method, true)) return "an index by ${there.method}"
        if (structureOnly) return null
        if (made.opclasses != null && there.opclasses.isNotEmpty() && there.opclasses != made.opclasses) return "an index with ${there.opclasses.joinToString(", ")}"
        // An object this schema cannot read back counts as matching.
        val shape = shapeOf(there) ?: return null
        // A column that could not be read back is not held against the index.
        made.properties?.let { saw ->
            if (shape.columns.size != saw.size || shape.columns.zip(saw).any { (has, wants) -> has != null && has != Read.Property(wants) })
                return "an index over ${shape.columns.joinToString(prefix = "[", postfix = "]") { it?.toString() ?: "?" }}"
        }
        if (made.keys != null && shape.keys != made.keys) return "an index over ${shape.keys}"
        if (made.dimensions != null && shape.dimensions != null && shape.dimensions != made.dimensions) return "an index over vectors of ${shape.dimensions} dimensions"
        // An empty label list also matches.
        if (shape.labels.all { it == made.label }) return null
        // A null label stands for an index not limited to one label.
        return shape.labels.first { it != made.label }?.let { "an index over the nodes of $it" } ?: "an index over every node"
    }

    /** What a found object stands over, where this schema knows how to read it back. */
    protected abstract fun shapeOf(there: StoreObject): Shape?

    /** An object this schema makes on the store for a spec. */
    protected data class MadeObject(
        val name: String,
        val unique: Boolean,
        val properties: List<String>?,
        val label: String?,
        val keys: List<String>? = null,
        val method: String? = null,
        val opclasses: List<String>? = null,
        val dimensions: Int? = null,
    )

    /** One member of [Shape.columns]: a property read directly, or any other expression. */
    protected sealed interface Read {
        data class Property(val key: String) : Read { override fun toString() = key }
        data class Other(val text: String) : Read { override fun toString() = text }
    }

    /** What a catalog reads back of a found object: its columns, labels, keys and dimensions. */
    protected data class Shape(
        val columns: List<Read?>,
        val labels: List<String?>,
        val keys: List<String> = emptyList(),
        val dimensions: Int? = null,
    )

    companion object {
        /**
         * Only lowercase vowels get "an", and an empty type throws.
         */
        private fun article(type: String) = if (type.first() in "aeiou") "an $type" else "a $type"

        const val OBJECT = "object"
    }
}
