package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.ExcludedDecision
import com.ixrenex.squad.ai.planning.RankedDecision
import com.ixrenex.squad.ai.planning.Verdict

/**
 * The competition a duty was settled with: every candidate's ranked score, plus the
 * excluded ones and why. Methods communicate intent — which duty wins, how close the
 * call was — instead of making callers subtract scores.
 */
data class DutyEvaluation(
    val ranked: List<RankedDecision<DutyChoice>>,
    val excluded: List<ExcludedDecision>,
) {
    /** Formats as "best 0.82 (other 0.61; x excluded:reason)"; requires at least one ranked entry. */
    fun describe(): String {
        // Throws NoSuchElementException when ranked is empty; treats the first entry as the
        // winner, so ranked must arrive best-first.
        val best = ranked.first()
        // Excluded entries carry an "x " prefix; non-Rejected verdicts print through their own
        // toString.
        val others = ranked.drop(1).map { "${it.id} ${"%.2f".format(it.score.value)}" } +
            excluded.map {
                "x ${it.id}:${(it.verdict as? Verdict.Rejected)?.reason ?: it.verdict}"
            }
        // A lone winner prints without parentheses.
        return "${best.id} ${"%.2f".format(best.score.value)}" +
            if (others.isEmpty()) "" else " (${others.joinToString("; ")})"
    }

    /** True when the runner-up scored within [margin] of the winner — a contested call. */
    fun close(margin: Double): Boolean =
        ranked.size >= 2 && ranked[0].score.value - ranked[1].score.value < margin
}
