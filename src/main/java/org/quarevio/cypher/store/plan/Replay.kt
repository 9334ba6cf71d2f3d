package org.quarevio.cypher.store.plan

/**
 * Replays a completed [PlanRound] sequence to a state that is asking for the next action.
 *
 * The replay verifies as it goes: the n-th action the state asks for must be the n-th recorded
 * action.
 *
 * When the recorded rounds are exhausted, [ask] suspends.
 */
internal class Replay(rounds: List<PlanRound>, private val now: Long) {

    // One row per recorded outcome, with the action it answered, the clock it ran under and the
    // round it was recorded in.
    private val actions = mutableListOf<PlanAction>()
    private val outcomes = mutableListOf<PlanOutcome>()
    private val nows = mutableListOf<Long>()
    private val roundOf = mutableListOf<Int>()
    private var cursor = 0

    private val pendingActions = mutableListOf<PlanAction>()

    /**
     * The actions this segment asked for beyond the recorded rounds.
     */
    val pending: List<PlanAction> get() = pendingActions

    /**
     * The round of the last recorded outcome this replay consumed. `-1` until the replay consumes
     * one.
     */
    var lastRound: Int = -1
        private set

    init {
        for ((round, planRound) in rounds.withIndex()) {
            // Only actions with a recorded outcome become rows; each round needs at least as many
            // actions as outcomes, or this lookup throws.
            planRound.outcomes.forEachIndexed { index, outcome ->
                actions.add(planRound.actions[index])
                outcomes.add(outcome)
                nows.add(planRound.now)
                roundOf.add(round)
            }
        }
    }

    /**
     * The clock the next recorded outcome ran under, or [now] once an action is pending or the
     * recorded outcomes are exhausted.
     */
    fun clock(): Long = if (pendingActions.isEmpty() && cursor < outcomes.size) nows[cursor] else now

    private fun next(action: PlanAction): PlanOutcome? {
        // Once any action is pending, later calls never consume recorded outcomes, even if some
        // remain, so pending actions always follow the recorded ones in request order.
        if (pendingActions.isNotEmpty() || cursor >= outcomes.size) return null
        // A mismatch throws IllegalStateException before cursor or lastRound moves.
        check(actions[cursor] == action) {
            "The state does not match its request: it ran ${actions[cursor]} where the plan is at $action"
        }
        lastRound = roundOf[cursor]
        return outcomes[cursor++]
    }

    /**
     * The outcome of the next recorded action, or suspends past the recorded rounds.
     */
    fun ask(action: PlanAction): PlanOutcome = next(action)
        ?: run {
            // The action is recorded before Suspend is thrown, so pending ends with the action
            // that suspended.
            pendingActions.add(action)
            throw Suspend()
        }

    /**
     * The outcome of the next recorded action, or [PlanOutcome.Ran] after recording [action] as
     * pending.
     */
    fun run(action: PlanAction): PlanOutcome = next(action)
        ?: PlanOutcome.Ran.also { pendingActions.add(action) }

    /**
     * The outcome of the next recorded action if one exists, or null after recording [action] as
     * pending.
     *
     * Unlike [ask], it does not suspend, so every action past the recorded rounds is recorded.
     */
    fun prefetch(action: PlanAction): PlanOutcome? = next(action)
        ?: null.also { pendingActions.add(action) }

    /**
     * Suspends if the pre-fetch pass left actions pending.
     */
    fun endPrefetch() {
        if (pendingActions.isNotEmpty()) throw Suspend()
    }
}
