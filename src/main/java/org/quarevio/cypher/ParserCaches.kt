package org.quarevio.cypher

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.antlr.v4.kotlinruntime.Lexer
import org.antlr.v4.kotlinruntime.Parser
import org.antlr.v4.kotlinruntime.atn.ATN
import org.antlr.v4.kotlinruntime.atn.LexerATNSimulator
import org.antlr.v4.kotlinruntime.atn.ParserATNSimulator
import org.antlr.v4.kotlinruntime.atn.PredictionContextCache
import org.antlr.v4.kotlinruntime.dfa.DFA

/**
 * Process-wide ANTLR DFA and prediction-context caches that every lexer and
 * parser reads through. Once a generation holds more than [cap] DFA states it
 * is replaced with a fresh one, so the caches cannot grow without bound.
 */
object ParserCaches {

    /**
     * One generation of shared caches: a DFA per lexer and parser decision,
     * plus a prediction-context cache for each simulator.
     */
    class Set(lexerAtn: ATN, parserAtn: ATN) {
        /**
         * The DFA at index i must be built from decision state i, since the simulators look a
         * decision's DFA up by its number.
         */
        val lexer: Array<DFA> = Array(lexerAtn.numberOfDecisions) { DFA(lexerAtn.getDecisionState(it)!!, it) }
        val parser: Array<DFA> = Array(parserAtn.numberOfDecisions) { DFA(parserAtn.getDecisionState(it)!!, it) }
        /**
         * Lexer and parser get separate context caches; only their DFA arrays are split by
         * decision.
         */
        val lexerContexts: PredictionContextCache = PredictionContextCache()
        val parserContexts: PredictionContextCache = PredictionContextCache()

        /** Total DFA states across lexer+parser — the fill signal for [parsed]. */
        fun states(): Int = lexer.sumOf { it.states.size } + parser.sumOf { it.states.size }
    }

    /**
     * Null means no generation exists yet; [of] builds one on first use and after [reset].
     */
    private val current = AtomicReference<Set?>(null)
    private val renewed = AtomicInteger(0)

    /** Number of times a full generation has been discarded and rebuilt fresh. */
    internal val renewals: Int get() = renewed.get()

    /** Get the current generation, creating one from the given ATNs on first use. */
    fun of(lexerAtn: ATN, parserAtn: ATN): Set {
        return current.get() ?: run {
            val fresh = Set(lexerAtn, parserAtn)
            // On a lost race the set just built is dropped and the winner's is used, so all
            // callers share one generation.
            if (current.compareAndSet(null, fresh)) fresh else current.get()!!
        }
    }

    /** Point a lexer at the shared lexer caches of [set]. */
    fun reading(lexer: Lexer, set: Set) {
        // The simulator is per lexer but the DFA array is shared, so states one lexer learns serve
        // every lexer on the same set.
        lexer.interpreter = LexerATNSimulator(lexer, lexer.atn, set.lexer, set.lexerContexts)
    }

    /** Point a parser at the shared parser caches of [set]. */
    fun predicting(parser: Parser, set: Set) {
        parser.interpreter = ParserATNSimulator(parser, parser.atn, set.parser, set.parserContexts)
    }

    /**
     * Once [set] holds more than [cap] states, swap in a fresh generation if [set]
     * is still the current one. Callers already holding [set] keep using it; new
     * ones pick up the fresh one.
     */
    fun parsed(set: Set, lexerAtn: ATN, parserAtn: ATN) {
        // The replacement is built before the swap, so callers that lose the race discard theirs;
        // only the winner counts a renewal.
        if (set.states() > cap && current.compareAndSet(set, Set(lexerAtn, parserAtn))) renewed.addAndGet(1)
    }

    internal fun states(): Int = current.get()?.states() ?: 0  // current generation's DFA-state count

    internal fun reset() { current.set(null) } // forget the generation so the next [of] creates a new one

    /** Renew the shared caches once a generation holds more than this many DFA states. */
    @Volatile internal var cap: Int = DEFAULT_CAP
}

/** Default for [ParserCaches.cap]. */
const val DEFAULT_CAP = 5000
