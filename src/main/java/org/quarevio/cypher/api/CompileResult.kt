package org.quarevio.cypher.api

/**
 * The result of compiling a Cypher statement: either a [Compiled] query or a [Refusal]
 * explaining why the statement cannot be compiled.
 */
sealed interface CompileResult
