package org.quarevio.cypher.sql

/**
 * One step inside a procedure body.
 */
sealed interface ProcedureStep {
    /**
     * Expression and source stay raw strings here; nothing in this type parses or checks them.
     */
    data class Select(val variable: String, val expression: String, val from: String) : ProcedureStep
    data class Let(val variable: String, val expression: String) : ProcedureStep

    /**
     * Runs [body] for each row of [query], with the row bound to [record].
     */
    data class Loop(
        val record: String,
        val query: String,
        val multiline: Boolean,
        val body: List<ProcedureStep>,
    ) : ProcedureStep

    /** Runs [body] when [condition] holds. */
    data class If(val condition: String, val body: List<ProcedureStep>) : ProcedureStep

    data class Raise(val message: String) : ProcedureStep

    /**
     * Runs a Cypher [statement]; [into], when set, names the variable that receives its result.
     */
    data class Execute(
        val statement: String,
        val into: String?,
    ) : ProcedureStep

    data class Kept(val list: String) : ProcedureStep
    /**
     * Unlike Kept, this step also carries an item alongside the list, so the two compare unequal
     * even with the same list.
     */
    data class Keep(val list: String, val item: String) : ProcedureStep

    data class Return(val query: String) : ProcedureStep
}
