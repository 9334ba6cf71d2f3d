package org.quarevio.cypher.store.plan

import org.junit.jupiter.api.Assertions.assertEquals

/**
 * The caller's loop that every planner test shares: plans [request] round by round, saving the state as JSON and
 * loading it back before each round runs, and runs a round's actions in order through [run] up to the first that
 * fails.
 */
internal fun drive(planner: SchemaPlanner, request: PlanRequest, run: (PlanAction) -> PlanOutcome): DatabaseReport {
    // The real clock is passed, so any build timeout is measured in wall time.
    var step = planner.start(request, System.currentTimeMillis())
    while (step is PlanStep.Run) {
        // The loaded copy, not the original, goes to resume, and the equality check shows the JSON
        // loses nothing.
        val state = PlannerState.fromJson(step.state.toJson())
        assertEquals(step.state, state)
        val outcomes = mutableListOf<PlanOutcome>()
        for (action in state.rounds.last().actions) {
            outcomes.add(run(action))
            // After a failure, outcomes is shorter than the round's actions, and the later actions
            // are never run.
            if (outcomes.last() is PlanOutcome.Failed) break
        }
        step = planner.resume(state, outcomes, System.currentTimeMillis())
    }
    // The loop ends only on a step that is not Run, which is taken to be Done.
    return (step as PlanStep.Done).report
}
