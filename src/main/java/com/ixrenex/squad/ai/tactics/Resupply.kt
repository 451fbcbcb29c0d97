package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.ActionKey
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.PrimitiveSpec
import com.ixrenex.squad.ai.planning.PrimitiveTask
import com.ixrenex.squad.ai.planning.ResourceKey
import com.ixrenex.squad.ai.planning.TaskContract
import com.ixrenex.squad.ai.planning.TaskKey
import com.ixrenex.squad.ai.planning.TaskNetwork
import com.ixrenex.squad.ai.planning.UtilityScore
import com.ixrenex.squad.ai.planning.Verdict
import java.util.UUID

/**
 * Resupply tactics:
 *
 * - the **resupply trip** to an assigned supply point;
 * - the **ammo-dry withdrawal** for a unit that is out of ammunition and has
 *   no trip assigned;
 * - the **turn cap** ([cap]/[pick]) limiting how many may go at once.
 */
object Resupply {

    /**
     * Shares its name string with TRIP_TASK.
     */
    val TRIP_ACTION: ActionKey<SupplyTrip> = ActionKey("npc.resupply", SupplyTrip::class.java)

    val WITHDRAW_ACTION: ActionKey<AmmoWithdrawal> = ActionKey("npc.ammo_withdraw", AmmoWithdrawal::class.java)

    private val TRIP_TASK: TaskKey<SupplyTrip> = TaskKey("npc.resupply", SupplyTrip::class.java)

    private val WITHDRAW_TASK: TaskKey<AmmoWithdrawal> = TaskKey("npc.ammo_withdraw", AmmoWithdrawal::class.java)

    /** Both actions time out rather than holding the motion resource forever. */
    private const val TIMEOUT_TICKS = 6_000L

    /** Fixed utility of the resupply beats, scored on ammunition. */
    val PRIORITY: UtilityScore = UtilityScore.product(PRIORITY_BASE, emptyList(), "ammunition")
    private const val PRIORITY_BASE = 0.55

    /** The trip runs only when one is assigned, and not while a unit that
     *  still has ammunition is in contact. */
    fun goes(intent: PositionIntent?): Condition = Condition { facts ->
        standsAside(intent, facts) ?: when {
            // trip() dereferences the TRIP fact with !!, so this rejection must stay ahead of it.
            facts.value(SupplyFacts.TRIP) == null -> Verdict.Rejected("no_trip")
            // An empty unit may start the trip even in contact. A unit whose EMPTY fact is unknown
            // counts as not empty here.
            facts.value(SupplyFacts.EMPTY) != true &&
                facts.value(TacticalFacts.IN_CONTACT) == true -> Verdict.Rejected("fights_on")
            else -> Verdict.Allowed
        }
    }

    /** The withdrawal runs only when out of ammunition and no trip is
     *  assigned. */
    fun withdraws(intent: PositionIntent?): Condition = Condition { facts ->
        standsAside(intent, facts) ?: when {
            facts.value(SupplyFacts.EMPTY) != true -> Verdict.Rejected("not_empty")
            // An assigned trip takes precedence; the withdrawal yields to it.
            facts.value(SupplyFacts.TRIP) != null -> Verdict.Rejected("not_empty")
            else -> Verdict.Allowed
        }
    }

    /** Vetoes both gates share: a drone overhead first, then the duty check
     *  (or the lone check without an intent) under fire. Null = no veto. */
    private fun standsAside(intent: PositionIntent?, facts: FactView): Verdict? =
        DroneStrike.flying(facts) ?: (if (intent != null) UnderFire.duty(intent, facts)
        else UnderFire.alone(facts))

    /** The trip to the assigned supply point; only called when one is set. */
    fun trip(actor: AgentId, facts: FactView): TaskNetwork =
        TaskNetwork.sequence(TRIP_TASK.call(SupplyTrip(actor, facts.value(SupplyFacts.TRIP)!!)))

    fun withdraw(actor: AgentId): TaskNetwork =
        TaskNetwork.sequence(WITHDRAW_TASK.call(AmmoWithdrawal(actor)))

    /**
     * The id carries the supply point, so trips to different points get distinct ids. Both tasks
     * claim the same actor's "motion" resource.
     */
    fun tripTask() = PrimitiveTask(TRIP_TASK) { call ->
        PrimitiveSpec("resupply:${call.actor.id}:${call.supply}", ActionSpec(TRIP_ACTION, call,
            setOf(ResourceKey(call.actor, "motion")),
            timeoutTicks = TIMEOUT_TICKS), TaskContract())
    }

    fun withdrawTask() = PrimitiveTask(WITHDRAW_TASK) { call ->
        PrimitiveSpec("ammo_withdraw:${call.actor.id}", ActionSpec(WITHDRAW_ACTION, call,
            setOf(ResourceKey(call.actor, "motion")),
            timeoutTicks = TIMEOUT_TICKS), TaskContract())
    }

    // ---- the turn cap --------

    /** At most half of the living may be on a resupply run, never fewer
     *  than one. */
    fun cap(living: Int): Int = maxOf(1, living / 2)

    /**
     * Which candidates get to resupply this round.
     *
     * Current seekers that are still candidates keep their place. Free places
     * go to empty candidates first, then the lowest fraction, then the
     * nearest.
     *
     * [returning] counts against the cap.
     *
     * [squadless] lifts the cap: every candidate may go.
     */
    fun pick(
        current: Set<UUID>,
        candidates: List<SupplyCandidate>,
        living: Int,
        squadless: Boolean = false,
        returning: Int = 0,
    ): Set<UUID> {
        // Only current seekers still among the candidates keep their place, even past the cap;
        // once the cap is filled, no new seeker is added.
        val kept = candidates.filter { it.id in current }.map { it.id }.toMutableSet()
        // Example: living 5 gives a cap of 2, and returning 1 leaves room 1. When returning meets
        // or passes the cap, room is zero or below, so no new seeker is added.
        val room = if (squadless) candidates.size else cap(living) - returning
        // False sorts before true, so empty candidates come first, then lower fraction, then
        // shorter distance.
        candidates.filter { it.id !in kept }
            .sortedWith(compareBy({ !it.empty }, { it.fraction }, { it.distance }))
            .forEach { if (kept.size < room) kept.add(it.id) }
        return kept
    }
}
