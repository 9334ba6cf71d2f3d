package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi

/** The form an item stands in on a store, judged against the form this version makes. */
@QuarevioInternalApi
sealed interface ItemForm {

    /** Of the form this version makes. */
    data object Current : ItemForm

    /** Of an older form, described as [found], where this version makes form [expected]. */
    data class Stale(val found: String, val expected: Int) : ItemForm

    /** Of form [found], made by a newer version; this version makes form [current]. */
    data class Newer(val found: Int, val current: Int) : ItemForm

    /**
     * The object [name], which this version did not make, stands where the item's object would,
     * for [reason]; [droppable] when it is an index that may be dropped to make way.
     */
    data class Mismatch(val name: String, val reason: String, val droppable: Boolean) : ItemForm

    /** Of the current form, but not recorded as such: [statement] records it. */
    data class Unrecorded(val statement: String) : ItemForm
}
