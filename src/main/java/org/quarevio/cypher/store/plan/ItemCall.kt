package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

/**
 * The per-item terminal call.
 *
 * - [ENSURE]: create-if-absent.
 * - [RECREATE]: drop the declared item first, then create it.
 * - [DROP]: remove the item.
 */
@QuarevioInternalApi
enum class ItemCall { ENSURE, RECREATE, DROP }
