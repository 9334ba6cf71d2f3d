package org.quarevio.cypher.sql

/**
 * A stand-in, for the build only, for the companion of the Oracle compiler that issue 11 writes in
 * `src/main/java/.../sql/OracleCypherCompiler.kt`: the names and statements `OracleDdl` reads, so
 * that the store DDL, read-back and marker files compile before it. The statements are no
 * function: Oracle refuses them, so nothing is made from them. This file and its source root in
 * `pom.xml` go when the real class joins the build.
 */
internal class OracleCypherCompiler private constructor() {
    companion object {
        fun nullsEqualName(graph: String): String = "${graph}_nulls_equal"
        fun eraName(graph: String): String = "${graph}_era"
        fun eraDateName(graph: String): String = "${graph}_era_date"
        fun nullsEqualFunction(name: String): String = pending(name)
        fun eraFunction(name: String): String = pending(name)
        fun eraDateFunction(name: String): String = pending(name)

        private fun pending(name: String) = "$name is written by the Oracle compiler, which is not built yet"
    }
}
