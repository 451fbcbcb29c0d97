/*
 * Ranks candidates by checking each one's eligibility against the facts and scoring only those
 * that pass, while the rest are kept with their verdict. One tracking wrapper is shared by every
 * check and score, and its collected dependencies are returned with the result.
 */
package com.ixrenex.squad.ai.planning

object UtilityEvaluation {
    fun <T : Any> rank(facts: FactSnapshot, candidates: List<DecisionCandidate<T>>): DecisionEvaluation<T> {
        // Duplicate ids are rejected with IllegalArgumentException, because ids break ties in the
        // sort.
        require(candidates.map(DecisionCandidate<T>::id).distinct().size == candidates.size)
        val tracked = TrackingFacts(facts, facts, emptySet())
        val ranked = mutableListOf<RankedDecision<T>>()
        val excluded = mutableListOf<ExcludedDecision>()
        candidates.forEach { candidate ->
            when (val verdict = candidate.eligibility.evaluate(tracked)) {
                // The score is computed only for Allowed; both Rejected and Unknown go to
                // excluded.
                Verdict.Allowed -> ranked += RankedDecision(candidate.id, candidate.value, candidate.score(tracked))
                else -> excluded += ExcludedDecision(candidate.id, verdict)
            }
        }
        return DecisionEvaluation(
            // Highest score first; equal scores are ordered by id.
            ranked = ranked
                .sortedWith(compareByDescending<RankedDecision<T>> { it.score.value }.thenBy(RankedDecision<T>::id)),
            excluded = excluded,
            dependencies = tracked.dependencies.values.toList(),
        )
    }
}
