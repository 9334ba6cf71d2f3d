package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

/**
 * A plan that is in progress, in a form that can be written down.
 *
 * Together with the outcomes of the round just executed, this is what the planner resumes from.
 */
@QuarevioInternalApi
data class PlannerState(
    val request: PlanRequest,
    val rounds: List<PlanRound>,
) {
    /**
     * The counterpart of fromJson: this text is the form in which an in-progress plan is written
     * down.
     */
    fun toJson(): String = PlanJson.write(this)

    companion object {
        fun fromJson(text: String): PlannerState = PlanJson.readState(text)
    }
}
