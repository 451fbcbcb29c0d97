package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

/**
 * The movement half of engaging.
 *
 * Every decision is derived from shared facts. A plan names only situational
 * goals; method choice is [choose], and here that choice is a fixed priority
 * list: the first move in [ORDER] that applies.
 */
object Engage {

    /**
     * Every string from identity starts with this prefix, and isUnit tests only for it, so
     * changing it changes both.
     */
    private const val IDENTITY = "engage:"

    /** Priority, first applicable wins: safety, their own line, then fire. */
    val ORDER: List<EngageMove> = listOf(
        EngageMove.KEEP_AWAY,
        EngageMove.RETURN_TO_AREA,
        EngageMove.FOLIAGE_FIRE,
        EngageMove.SIDESTEP,
        EngageMove.RESEARCH_SPOT,
        EngageMove.OPEN_FIRE,
        EngageMove.ADVANCE_FROM_POST,
        EngageMove.CLOSE_IN,
        EngageMove.JOIN_FIRE,
        // Always wanted; the fallback when nothing above it applies.
        EngageMove.HOLD_SPOT,
    )

    /** The moves that only apply when the task allows forward moves. */
    val FORWARD: Set<EngageMove> = setOf(
        EngageMove.ADVANCE_FROM_POST,
        EngageMove.CLOSE_IN,
        EngageMove.JOIN_FIRE,
    )

    const val OPENING_WINDOW: Long = 10 * 10L

    const val SLOT_LEG_REST: Long = 10 * 10L

    const val OPENING_ROUNDS_AUTOMATIC: Int = 4

    const val LANE_DWELL_CHECKS: Int = 2

    const val CLEAR_SHOT_TICKS: Long = 4 * 10L

    const val BAND: Double = 2.0

    const val UNIT_TIMEOUT: Long = 40 * 10L

    // HOLD_SPOT's id differs from its lowercased name.
    fun methodId(move: EngageMove): String =
        if (move == EngageMove.HOLD_SPOT) "hold_firing_spot" else move.name.lowercase()

    /**
     * The application's name for one attempt -- method plus unit number plus
     * whether the sidearm or the primary serves it.
     */
    fun identity(unit: EngageUnit): String =
        "$IDENTITY${methodId(unit.move)}:${unit.number}:${if (unit.sidearm) "sidearm" else "primary"}"

    /**
     * True for any string identity produces, whatever its move, number or weapon.
     */
    fun isUnit(identity: String): Boolean = identity.startsWith(IDENTITY)

    /** A condition the move needs presently -- does NOT consider the moves above it. */
    fun wants(move: EngageMove, task: EngageTask, facts: FactView): Verdict = when (move) {
        EngageMove.KEEP_AWAY -> flag(facts, TacticalFacts.KEEP_AWAY, "no_one_too_near")

        EngageMove.RETURN_TO_AREA -> flag(facts, TacticalFacts.OUTSIDE_AREA, "inside_area")

        EngageMove.SIDESTEP -> flag(facts, TacticalFacts.LANE_BLOCKED_ALLY, "lane_clear_of_allies")

        EngageMove.RESEARCH_SPOT -> flag(facts, TacticalFacts.LANE_BLOCKED_HULL, "lane_clear_of_hulls")

        EngageMove.OPEN_FIRE -> flag(facts, TacticalFacts.OPENING_DUE, "opening_over")

        EngageMove.FOLIAGE_FIRE -> flag(facts, TacticalFacts.FOLIAGE_FIRE_DUE, "no_foliage_fire_due")

        // Unlike CLOSE_IN and JOIN_FIRE, this needs HOLDING_ORDER true, so it never competes with
        // them.
        EngageMove.ADVANCE_FROM_POST -> forward(task, facts) {
            all(
                flag(facts, TacticalFacts.HOLDING_ORDER, "not_holding"),
                flag(facts, TacticalFacts.MAY_ADVANCE, "advance_not_allowed"),
            )
        }

        EngageMove.CLOSE_IN -> forward(task, facts) {
            all(
                not(facts, TacticalFacts.HOLDING_ORDER, "holding"),
                not(facts, TacticalFacts.IN_REACH, "in_reach"),
                flag(facts, TacticalFacts.CLEAR_SHOT, "no_clear_shot"),
            )
        }

        // Differs from CLOSE_IN by needing CLEAR_SHOT false, so the two never both apply.
        EngageMove.JOIN_FIRE -> forward(task, facts) {
            all(
                not(facts, TacticalFacts.HOLDING_ORDER, "holding"),
                not(facts, TacticalFacts.IN_REACH, "in_reach"),
                not(facts, TacticalFacts.CLEAR_SHOT, "clear_shot"),
                not(facts, TacticalFacts.SLOT_LEG_BLOCKED, "no_slot_leg"),
            )
        }

        // Always allowed, but choose can still return null when a higher move is unknown, since
        // that makes this unknown too.
        EngageMove.HOLD_SPOT -> Verdict.Allowed
    }

    /** The move applies when no move above it is wanted and it is wanted itself. */
    fun applies(move: EngageMove, task: EngageTask): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict {
            // Every move is in ORDER, so this is exactly the moves ranked above it; for KEEP_AWAY
            // it is empty.
            val higher = ORDER.takeWhile { it != move }
            for (preempt in higher) {
                // A higher move whose facts are unread makes this move unknown too, rather than
                // letting it apply on a guess.
                when (val verdict = wants(preempt, task, facts)) {
                    // For example, a wanted KEEP_AWAY gives "preempted_by_keep_away".
                    Verdict.Allowed -> return Verdict.Rejected("preempted_by_${preempt.name.lowercase()}")
                    is Verdict.Unknown -> return verdict
                    is Verdict.Rejected -> Unit
                }
            }
            // Reached only when every higher move was rejected.
            return wants(move, task, facts)
        }
    }

    /** The highest-priority move that applies, or null if none does. */
    fun choose(task: EngageTask, facts: FactView): EngageMove? =
        ORDER.firstOrNull { applies(it, task).evaluate(facts) == Verdict.Allowed }

    /**
     * Rejects with "engages" when the actor has neither commanded movement nor
     * a hold order and is in contact; null otherwise.
     */
    fun standsAside(intent: PositionIntent, facts: FactView): Verdict? =
        if (!intent.commandsMovement && !intent.hold &&
            facts.value(TacticalFacts.IN_CONTACT) == true
        ) {
            // The mirror of eligible: this rejects exactly when eligible allows, and returns null
            // when contact is unread.
            Verdict.Rejected("engages")
        } else {
            null
        }

    fun eligible(intent: PositionIntent): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict {
            if (intent.commandsMovement) return Verdict.Rejected("movement_commanded")
            if (intent.hold) return Verdict.Rejected("holds_as_ordered")
            return flag(facts, TacticalFacts.IN_CONTACT, "no_contact")
        }
    }

    /**
     * What lets a chosen move keep running: contact held and no resupply under
     * way, and, for every move but FOLIAGE_FIRE, the actor still movable.
     */
    fun maintain(move: EngageMove): Condition {
        val sound = Condition.all(
            Condition.test(TacticalFacts.IN_CONTACT, "contact_lost") { it },
            Condition.test(TacticalFacts.RESUPPLYING, "resupplying") { !it },
        )
        // FOLIAGE_FIRE keeps running even when the actor is no longer movable.
        return if (move == EngageMove.FOLIAGE_FIRE) {
            sound
        } else {
            Condition.all(
                Condition.test(TacticalFacts.MOVABLE, "higher_priority_action") { it },
                sound,
            )
        }
    }

    /** One unit is over once a later unit has begun, or once the move's [EngageMove.endsOn] fact is false. */
    fun unitOver(unit: EngageUnit): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict {
            // An unread unit count makes the result unknown, not over.
            val units = facts.value(TacticalFacts.ENGAGE_UNITS)
                ?: return Verdict.Unknown(setOf(TacticalFacts.ENGAGE_UNITS.name))
            return when {
                // For example, unit 3 is over once the count reaches 4.
                units > unit.number -> Verdict.Allowed
                // Moves without endsOn end only when a later unit begins.
                unit.move.endsOn != null && facts.value(unit.move.endsOn) == false -> Verdict.Allowed
                else -> Verdict.Rejected("unit_running")
            }
        }
    }
}
