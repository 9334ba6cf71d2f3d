package org.quarevio.cypher.store

import org.quarevio.QuarevioInternalApi

/**
 * Names the lower-cased copies of properties: each copy's name is the property's name under
 * [PREFIX].
 */
@QuarevioInternalApi
object LowerCopies {

    const val PREFIX = "__quarevio.lower."

    /**
     * For example, of("name") gives "__quarevio.lower.name".
     */
    fun of(property: String): String = PREFIX + property
}
