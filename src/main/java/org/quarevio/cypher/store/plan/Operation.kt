package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.SchemaItemSpec

/**
 * Surface verbs against the schema registry. Items are
 * [SchemaItemSpec] across every variant.
 *
 * - [Enforce]: ensure the declared items of the selected [Owners]
 *   (default [Owners.All]).
 * - [RecreateAll]: drop and re-create the declared items of the
 *   selected [Owners] (default [Owners.All]).
 * - [Ensure]: ensure one batch of items under an optional owner.
 * - [Remove]: drop one batch of items under an optional owner.
 * - [Item]: apply a single [ItemCall] to one item.
 */
@QuarevioInternalApi
sealed interface Operation {
    data class Enforce(val owners: Owners = Owners.All) : Operation
    data class RecreateAll(val owners: Owners = Owners.All) : Operation
    /**
     * Ensure and Remove have the same fields; only the variant type decides whether the batch is
     * created or dropped.
     */
    data class Ensure(val owner: String?, val items: List<SchemaItemSpec>) : Operation
    data class Remove(val owner: String?, val items: List<SchemaItemSpec>) : Operation
    /**
     * Carries no owner, unlike the batch verbs; only the call selects ensure, recreate or drop.
     */
    data class Item(val call: ItemCall, val spec: SchemaItemSpec) : Operation
}
