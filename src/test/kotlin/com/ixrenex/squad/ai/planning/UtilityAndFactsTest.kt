/*
 * Checks utility ranking over fact snapshots. UtilityEvaluation.rank sorts candidates by their
 * eligibility Condition and scores only the eligible ones through a read view of the FactSnapshot.
 * It returns them ranked, along with the excluded ones and every fact that was read. The tests
 * also pin down when a fact record can be read, when a recorded read still holds after new
 * observations, how UtilityScore.product compensates its factors and how Condition.all merges
 * verdicts.
 */
package com.ixrenex.squad.ai.planning

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class UtilityAndFactsTest {
    private val AMMO = FactKey("ammo", Double::class.javaObjectType)
    private val ENEMIES = FactKey("enemies", Int::class.javaObjectType)
    private val SEEN = FactKey("seen", Boolean::class.javaObjectType)
    /**
     * Taken at time 50 with ammo 0.2 and three enemies. SEEN is never observed, so any test on it
     * comes back unknown.
     */
    private val facts = FactSnapshot(Tiny.agent, 50).observe(AMMO, 0.2).observe(ENEMIES, 3)
    /**
     * With three enemies this rejects with the reason too_many.
     */
    private val few = Condition.test(ENEMIES, "too_many") { it < 2 }

    private fun fixed(id: String, score: Double, eligibility: Condition = Condition.ALWAYS) =
        DecisionCandidate(id, id, eligibility) { UtilityScore(score) }

    @Test
    fun `ranking scores the eligible decisions from facts, best first, and records what it read`() {
        val reload = DecisionCandidate("reload", "reload", Condition.ALWAYS) { view ->
            UtilityScore.product(0.9, listOf(Consideration("ammo", view.value(AMMO), ResponseCurve.linear(1.0, 0.0))))
        }

        // Candidates are checked in list order. So the dependencies come out as ENEMIES from
        // charge's condition, AMMO from reload's score, then SEEN from scout's condition.
        val result = UtilityEvaluation.rank(facts, listOf(fixed("charge", 0.9, few), reload, fixed("hold", 0.5),
            fixed("scout", 0.8, Condition.test(SEEN, "unseen") { it })))

        assertEquals(listOf("reload", "hold"), result.ranked.map { it.id })
        // 0.72 is the 0.9 weight times 0.8, which is what the ammo consideration gives at 0.2.
        assertEquals(0.72, result.ranked[0].score.value, 1e-9)
        assertEquals(listOf(ExcludedDecision("charge", Verdict.Rejected("too_many")),
            ExcludedDecision("scout", Verdict.Unknown(setOf("seen")))), result.excluded)
        assertEquals(listOf(ENEMIES, AMMO, SEEN), result.dependencies.map { it.key })
    }

    @Test
    fun `equal scores rank by id, excluded candidates are never scored and ids must be unique`() {
        val never = DecisionCandidate("z", "z", Condition { Verdict.Rejected("no") }) { fail("scored an excluded candidate") }

        // b and a tie at 0.5, so they fall back to id order. z would fail the test if its scorer
        // ever ran.
        val result = UtilityEvaluation.rank(facts, listOf(fixed("b", 0.5), never, fixed("a", 0.5), fixed("c", 0.6)))

        assertEquals(listOf("c", "a", "b"), result.ranked.map { it.id })
        assertEquals(listOf("z"), result.excluded.map { it.id })
        assertThrows(IllegalArgumentException::class.java) { UtilityEvaluation.rank(facts, listOf(fixed("a", 0.1), fixed("a", 0.2))) }
    }

    @Test
    fun `fact records not usable at now read as absent`() {
        val window = FactSnapshot(Tiny.agent, 0).observe(SEEN, true, observedAt = 10, availableAt = 12, expiresAt = 20)

        // 11 is before availableAt, 12 is its inclusive start, and 20 meets the exclusive expiry.
        assertEquals(listOf(null, true, true, null), listOf(11L, 12L, 19L, 20L).map { window.at(it).value(SEEN) })
        assertNull(window.at(20).record(SEEN))
    }

    @Test
    fun `value reads survive re-observing an equal value, record reads and expiry do not`() {
        val reading = DecisionCandidate("x", "x", Condition.ALWAYS) { view -> view.value(AMMO); view.record(ENEMIES); UtilityScore.NEUTRAL }
        val deps = UtilityEvaluation.rank(facts, listOf(reading)).dependencies.associateBy { it.key }
        // Observes equal values again at time 60: a value dependency still holds, but a record
        // dependency does not.
        val later = facts.at(60).observe(AMMO, 0.2).observe(ENEMIES, 3)

        assertTrue(deps.getValue(AMMO).unchanged(later))
        assertFalse(deps.getValue(ENEMIES).unchanged(later))
        // An observation that expires at 55, read at 55, no longer yields the value read earlier.
        assertFalse(deps.getValue(AMMO).unchanged(facts.observe(AMMO, 0.2, expiresAt = 55).at(55)))
    }

    @Test
    fun `a product score softens each factor by the number of considerations and reads missing input as neutral`() {
        val linear = ResponseCurve.linear(0.0, 1.0)
        val score = UtilityScore.product(0.8, listOf(Consideration("a", 0.5, linear), Consideration("b", null, linear),
            Consideration("c", 3.0, linear), Consideration("d", 1.0) { 1.7 }))

        // four considerations give a compensation of 0.75, so 0.5 counts as 0.5 + 0.5 * 0.75 * 0.5
        assertEquals(0.8 * 0.6875, score.value, 1e-9)
        // The factors list the 0.8 weight first, then each input as read: 3.0 and 1.7 are clamped
        // to 1.0, and the missing b reads as 1.0 and is flagged unknown.
        assertEquals(listOf(0.8, 0.5, 1.0, 1.0, 1.0), score.factors.map { it.value })
        assertTrue(score.factors[2].unknown)
    }

    @Test
    fun `all-of conditions let a rejection outrank unknowns and otherwise merge the unknown facts`() {
        val unseen = Condition.test(SEEN, "unseen") { it }
        val other = Condition { Verdict.Unknown(setOf("other")) }

        // unseen and other are both unknown, but few rejects, and a rejection wins.
        assertEquals(Verdict.Rejected("too_many"), Condition.all(unseen, few, other).evaluate(facts))
        // With no rejection the unknown keys are merged in order; ALWAYS adds nothing.
        assertEquals(Verdict.Unknown(setOf("seen", "other")), Condition.all(unseen, Condition.ALWAYS, other).evaluate(facts))
    }
}
