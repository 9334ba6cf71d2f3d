package org.quarevio.cypher.search

/** Indents every line after the first by four spaces, for nesting. */
internal fun String.under() = replace("\n", "\n    ")
