package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

/** What the planner does next. */
@QuarevioInternalApi
sealed interface PlanStep {
    /** Execute these actions, then call again with [state] plus the outcomes. */
    data class Run(val actions: List<PlanAction>, val state: PlannerState) : PlanStep

    /** The build is finished; [report] describes what was done. */
    data class Done(val report: DatabaseReport) : PlanStep
}
