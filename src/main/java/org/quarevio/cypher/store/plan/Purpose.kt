package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

/** The reason a requirement was raised. */
@QuarevioInternalApi
enum class Purpose { PREPARE, MARKER, SCOPES, LISTING, DDL, ALIASES, STATE, SAMPLE }
