package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.ddl.DdlStatement

/**
 * The closed set of effects a [SchemaPlanner] asks its runner to perform.
 *
 * A plan never touches the database — it yields these, and the caller's runner carries
 * them out, hands back a [PlanOutcome], and resumes the plan with it.
 *
 * `@QuarevioInternalApi`: this is a Quarevio seam, not a supported extension point — a plan
 * composes only these actions.
 */
@QuarevioInternalApi
sealed interface PlanAction {

    /**
     * Ask the run a question. The runner returns the rows as [PlanOutcome.Rows].
     *
     * `purpose` drives the narration a `logOnly` run prints. `delayMillis` is a pause
     * before sending.
     */
    data class Query(
        val statement: String,
        val parameters: Map<String, Any?> = emptyMap(),
        val purpose: Purpose,
        val delayMillis: Long = 0,
        /**
         * True when [statement] is a pre-compiled schema read.
         */
        val compiled: Boolean = false,
    ) : PlanAction

    /**
     * Ask the run to carry out one DDL statement — the guardrailed, retryable, audited path.
     * The runner returns [PlanOutcome.Ran], or [PlanOutcome.Failed] on a fatal error.
     */
    data class Execute(
        val statement: DdlStatement,
        val parameters: Map<String, Any?> = emptyMap(),
        val purpose: Purpose,
        /**
         * [Retry.CONTENDED] for a read-dependent mutation (an INDEX/CONSTRAINT create reading a
         * label); [Retry.ONCE] (the default) for a schema statement.
         */
        val retry: Retry = Retry.ONCE,
    ) : PlanAction

    /**
     * Ask the run to poll until an index a previous statement created comes ONLINE. The runner
     * owns the poll-and-catch loop and returns [PlanOutcome.Ran] once online, or
     * [PlanOutcome.Failed] on a timeout or a FAILED index. A no-op under `logOnly`, where nothing
     * was created.
     */
    data class AwaitIndex(
        val statement: String,
        val parameters: Map<String, Any?>,
    ) : PlanAction

    /**
     * Ask the run to read a label's property values from a read replica so it can backfill every
     * server. The runner executes the read and returns [PlanOutcome.Rows]; the plan stores them
     * per server and emits [FillLowerCopies] once a lower server has results.
     */
    data class ReadLowerCopies(
        val label: String,
        val properties: List<String>,
    ) : PlanAction

    /**
     * Ask the run to write a label's property values onto a lower server's nodes — the resumable,
     * additive-only backfill. No-op under `logOnly`.
     */
    data class FillLowerCopies(
        val label: String,
        val properties: List<String>,
    ) : PlanAction

    /**
     * Ask the run to write a pending crash-recovery marker for [scope] — a guardrailed write the
     * run prints as a comment under `logOnly` like any other statement.
     */
    data class WriteMarker(
        val scope: String,
        val statement: String,
        val parameters: Map<String, Any?>,
    ) : PlanAction
}
