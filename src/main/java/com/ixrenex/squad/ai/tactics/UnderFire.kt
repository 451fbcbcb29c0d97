package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

/**
 * Conditions for an agent that is being shot at: when to answer the fire, when to dig in,
 * and when to dig deeper, hold or leave the hole.
 */
object UnderFire {

    // digging deeper is only allowed while fewer holes than this have been dug
    const val MAX_DIGS = 2

    /** Only an intent that is neither an assault nor an order gives way to the fire. */
    private fun answers(intent: PositionIntent): Boolean =
        !intent.assault && !intent.ordered

    /** Under fire from a known sector. */
    private fun firing(facts: FactView): Boolean =
        facts.value(TacticalFacts.UNDER_FIRE) == true &&
            facts.value(TacticalFacts.FIRE_SECTOR) != null

    /**
     * A missing DIGS fact counts as zero holes, so the agent is treated as not dug in.
     */
    private fun digs(facts: FactView): Int =
        facts.value(TacticalFacts.DIGS) ?: 0

    /** The reason this intent is overridden by the fire situation, or null when it is not. */
    fun duty(intent: PositionIntent, facts: FactView): Verdict? = when {
        // already dug in
        digs(facts) > 0 -> Verdict.Rejected("in_hole")
        // Shelter takes this intent instead
        Shelter.eligible(intent).evaluate(facts) == Verdict.Allowed -> Verdict.Rejected("shelter")
        // The order sets the reason: an intent that Shelter takes reports "shelter" even while
        // under fire.
        firing(facts) && answers(intent) -> Verdict.Rejected("under_fire")
        else -> null
    }

    /** Shot at, not dug in, free to answer, and not taken by Shelter. */
    fun eligible(intent: PositionIntent): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict = when {
            digs(facts) > 0 -> Verdict.Rejected("in_hole")
            !firing(facts) -> Verdict.Rejected("not_under_fire")
            // an assault or an order keeps the agent moving
            !answers(intent) -> Verdict.Rejected("keeps_moving")
            // Shelter is asked last, so an agent that is not under fire reports "not_under_fire"
            // even if Shelter would take it.
            Shelter.eligible(intent).evaluate(facts) == Verdict.Allowed -> Verdict.Rejected("shelter")
            else -> Verdict.Allowed
        }
    }

    /** Like [duty], for an agent without an intent. */
    fun alone(facts: FactView): Verdict? = when {
        digs(facts) > 0 -> Verdict.Rejected("in_hole")
        // Without an intent nothing can give way to Shelter or keep the agent moving, so any known
        // fire sector is enough.
        firing(facts) -> Verdict.Rejected("under_fire")
        else -> null
    }

    /** Shot at and not yet dug in. */
    val firedOnAlone: Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict = when {
            digs(facts) > 0 -> Verdict.Rejected("in_hole")
            !firing(facts) -> Verdict.Rejected("not_under_fire")
            else -> Verdict.Allowed
        }
    }

    /** Dug in at least once. */
    fun inHole(): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict = when {
            digs(facts) > 0 -> Verdict.Allowed
            else -> Verdict.Rejected("no_hole")
        }
    }

    // The last cover failure was against the sector the fire now comes from.
    private fun failedHere(facts: FactView): Boolean =
        facts.value(TacticalFacts.COVER_FAILURE)?.let { it.sector == facts.value(TacticalFacts.FIRE_SECTOR) } ?: false

    /** Cover has not yet failed against the current fire sector. */
    fun coverLeft(): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict = when {
            failedHere(facts) -> Verdict.Rejected("cover_exhausted")
            else -> Verdict.Allowed
        }
    }

    /** Cover failed against the current sector, and digging is possible exactly when [dig] is set. */
    fun noCover(dig: Boolean): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict {
            if (!failedHere(facts)) return Verdict.Rejected("cover_left")
            // A missing DIG_POSSIBLE counts as false, so noCover(false) allows it and
            // noCover(true) rejects it.
            return if ((facts.value(TacticalFacts.DIG_POSSIBLE) == true) != dig) {
                Verdict.Rejected(if (dig) "cannot_dig" else "can_dig")
            } else Verdict.Allowed
        }
    }

    /** Healed, or neither under fire nor engaged any more. */
    private fun leaves(facts: FactView): Boolean =
        facts.value(TacticalFacts.HEALED) == true ||
            (!firing(facts) && facts.value(TacticalFacts.ENGAGED) != true)

    /** Staying, hit in the hole, below [MAX_DIGS] and able to dig. */
    private fun deeper(facts: FactView): Boolean =
        !leaves(facts) &&
            facts.value(TacticalFacts.HIT_IN_HOLE) == true &&
            digs(facts) < MAX_DIGS &&
            facts.value(TacticalFacts.DIG_POSSIBLE) == true

    /**
     * HEALED allows leaving even while still under fire, and a missing ENGAGED fact counts as not
     * engaged.
     */
    fun leaveHole(): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict = when {
            leaves(facts) -> Verdict.Allowed
            else -> Verdict.Rejected("still_fighting")
        }
    }

    /**
     * With MAX_DIGS at 2, a hit agent with DIGS 1 may dig again, but with DIGS 2 it is rejected.
     */
    fun digDeeper(): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict = when {
            deeper(facts) -> Verdict.Allowed
            else -> Verdict.Rejected("no_deeper")
        }
    }

    /** Something has changed in the hole: hit while in it, or time to leave. */
    fun holdOver(): Condition = object : Condition {
        // Allowed once the agent is hit in the hole or ready to leave; otherwise the agent keeps
        // holding.
        override fun evaluate(facts: FactView): Verdict = when {
            facts.value(TacticalFacts.HIT_IN_HOLE) != true && !leaves(facts) -> Verdict.Rejected("holding")
            else -> Verdict.Allowed
        }
    }

    /** Neither leaving nor digging deeper. */
    fun holdHole(): Condition = object : Condition {
        // Because deeper already requires not leaving, exactly one of leaveHole, digDeeper and
        // holdHole allows for any facts.
        override fun evaluate(facts: FactView): Verdict = when {
            !leaves(facts) && !deeper(facts) -> Verdict.Allowed
            else -> Verdict.Rejected("leaving_or_digging")
        }
    }
}
