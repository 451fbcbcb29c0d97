/*
 * Decides how an actor answers an armour contact and turns that answer into a planner network.
 * Fact predicates gate the compound task's five methods. The chosen method's steps become a chain
 * of armour-unit primitives. Each primitive has a cycle number, claims the actor's motion resource
 * and counts as done once the cycle fact passes that number. The public checks let other position
 * choices yield to this task, and report whether a launch may go ahead.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.ActionKey
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.CompoundTask
import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Method
import com.ixrenex.squad.ai.planning.NetworkNode
import com.ixrenex.squad.ai.planning.PrimitiveSpec
import com.ixrenex.squad.ai.planning.PrimitiveTask
import com.ixrenex.squad.ai.planning.ResourceKey
import com.ixrenex.squad.ai.planning.TaskContract
import com.ixrenex.squad.ai.planning.TaskDefinition
import com.ixrenex.squad.ai.planning.TaskKey
import com.ixrenex.squad.ai.planning.TaskNetwork
import com.ixrenex.squad.ai.planning.Verdict

/**
 * Planner tasks that answer armour contact: returning to shelter, launcher
 * sorties, taking cover, escaping or holding.
 */
object ArmourResponse {
    val TASK = TaskKey("npc.answer_armour", PositionIntent::class.java)
    val ACTION = ActionKey("npc.armour_unit", ArmourUnit::class.java)
    const val MEMORY_TICKS = 400L

    /**
     * Passed as the timeout of every unit action built by the primitive task.
     */
    private const val UNIT_TIMEOUT_TICKS = 400L
    /**
     * Slack for the dot product in lateralOrBack, so points a hair ahead of exactly sideways still
     * count.
     */
    private const val FORWARD_TOLERANCE = 0.01
    private val UNIT = TaskKey("npc.armour_unit", ArmourUnit::class.java)

    /**
     * True only with a known contact, zero digs (a missing value counts as zero) and no drone
     * known to be airborne.
     */
    fun active(facts: FactView): Boolean =
        facts.value(ArmourFacts.CONTACT) != null &&
            (facts.value(TacticalFacts.DIGS) ?: 0) == 0 &&
            facts.value(DroneFacts.AIRBORNE) != true

    /** Finishing a commitment answers, but must never bury a fire order. */
    fun answers(intent: PositionIntent, facts: FactView): Boolean =
        !intent.ordered && active(facts) &&
            facts.value(TacticalFacts.UNDER_FIRE) != true &&
            (
                facts.value(ArmourFacts.COMMITMENT) != null ||
                    facts.value(ArmourFacts.RETURN_DUE) == true ||
                    facts.value(ArmourFacts.EXPOSED) == true ||
                    (facts.value(ArmourFacts.LOADED) == true && facts.value(ArmourFacts.SORTIE_ALLOWED) == true)
                )

    /**
     * Returns a rejection that other position choices can use when this task should take over, and
     * null when it has no say.
     */
    fun standsAside(intent: PositionIntent, facts: FactView): Verdict? =
        if (answers(intent, facts)) Verdict.Rejected("answer_armour") else null

    /**
     * Needs the actor active and hidden, not under fire, and the drone-strike takeover condition
     * evaluating to exactly Allowed.
     */
    fun launches(facts: FactView): Boolean =
        active(facts) && facts.value(ArmourFacts.HIDDEN) == true &&
            facts.value(TacticalFacts.UNDER_FIRE) != true &&
            DroneStrike.takesOver().evaluate(facts) == Verdict.Allowed

    /**
     * Projects point minus origin onto the origin-to-threat vector in the horizontal x–z plane,
     * ignoring y. With origin (0,0,0) and threat (10,0,0), point (0,0,5) gives 0 and passes, while
     * point (1,0,0) gives 10 and fails. The vector is not normalised, so the fixed tolerance
     * matters less the farther away the threat is.
     */
    fun lateralOrBack(origin: Point3, threat: Point3, point: Point3): Boolean {
        val toThreatX = threat.x - origin.x
        val toThreatZ = threat.z - origin.z
        return (point.x - origin.x) * toThreatX + (point.z - origin.z) * toThreatZ <= FORWARD_TOLERANCE
    }

    /**
     * The primitive's id joins contact, step, cycle and launcher flag, so the same step in a later
     * cycle gets a distinct id. It is maintained while the actor stays movable and completed once
     * the cycle fact exceeds the unit's cycle.
     */
    fun tasks(): List<TaskDefinition<*>> = listOf(
        CompoundTask(
            TASK,
            listOf(
                method("return_to_shelter", ::returning, ArmourStep.RETURN),
                method("launcher_sortie", ::launcherSortie, ArmourStep.SORTIE, ArmourStep.FIRE, ArmourStep.RETURN),
                method("take_cover", ::needsCover, ArmourStep.COVER),
                method("escape_armour", ::needsEscape, ArmourStep.ESCAPE),
                method("hold_as_ordered", ::holds, ArmourStep.HOLD),
            ),
        ),
        PrimitiveTask(
            UNIT,
            { unit ->
                PrimitiveSpec(
                    "armour:${unit.contact.id}:${unit.step}:${unit.cycle}:${unit.launcher}",
                    ActionSpec(
                        ACTION,
                        unit,
                        setOf(ResourceKey(unit.actor, "motion")),
                        timeoutTicks = UNIT_TIMEOUT_TICKS,
                    ),
                    TaskContract(
                        maintain = Condition.test(TacticalFacts.MOVABLE, "higher_priority_action") { it == true },
                        completed = Condition.test(ArmourFacts.CYCLE, "armour_unit_running") { it > unit.cycle },
                    ),
                    planning = object : Condition {
                        // Only the actor that owns the unit may plan it, and a view owned by
                        // anyone else rejects it.
                        override fun evaluate(facts: FactView): Verdict =
                            if (facts.owner == unit.actor) Verdict.Allowed else Verdict.Rejected("foreign_actor_intent")
                    },
                )
            },
        ),
    )

    /**
     * Wraps a predicate as a planning condition whose rejection reason is the method name plus
     * _not_needed, and decomposes into a chain of the given steps.
     */
    private fun method(
        name: String,
        eligible: (FactView) -> Boolean,
        vararg steps: ArmourStep,
    ) = Method<PositionIntent>(
        name,
        { object : Condition {
            override fun evaluate(facts: FactView): Verdict =
                if (eligible(facts)) Verdict.Allowed else Verdict.Rejected(name + "_not_needed")
        } },
        decompose = { intent, facts -> units(intent, facts, steps.toList()) },
    )

    /**
     * Builds a strict chain in which node i runs after node i−1. With no commitment and a cycle
     * fact of 5, a sortie yields SORTIE 5, FIRE 6 and RETURN 7.
     */
    private fun units(intent: PositionIntent, facts: FactView, steps: List<ArmourStep>): TaskNetwork {
        // Assumes a contact is recorded, and the assertion throws if none is.
        val contact = facts.value(ArmourFacts.CONTACT)!!
        val commitment = facts.value(ArmourFacts.COMMITMENT)
        // A commitment's base cycle wins over the live cycle fact, which defaults to 0.
        val baseCycle = commitment?.baseCycle ?: (facts.value(ArmourFacts.CYCLE) ?: 0)
        return TaskNetwork(
            steps.mapIndexed { index, step ->
                NetworkNode(
                    id = index.toString(),
                    call = UNIT.call(
                        ArmourUnit(
                            actor = intent.actor,
                            contact = contact,
                            step = step,
                            launcher = commitment != null || facts.value(ArmourFacts.LOADED) == true,
                            // A lone return under a commitment moves two cycles
                            // past the committed base; other chains count up
                            // one cycle per step.
                            cycle = baseCycle + if (commitment != null && steps == listOf(ArmourStep.RETURN)) 2 else index,
                        ),
                    ),
                    after = if (index == 0) emptySet() else setOf((index - 1).toString()),
                )
            },
        )
    }
}

/**
 * A return is due when flagged, or when committed with the launcher not loaded.
 */
private fun returning(f: FactView) = f.value(ArmourFacts.RETURN_DUE) == true ||
    (f.value(ArmourFacts.COMMITMENT) != null && f.value(ArmourFacts.LOADED) != true)

private fun launcherReady(f: FactView) = f.value(ArmourFacts.LOADED) == true && f.value(ArmourFacts.SORTIE_ALLOWED) == true

private fun newSortie(f: FactView) = launcherReady(f) && (
    f.value(ArmourFacts.HIDDEN) == true || f.value(ArmourFacts.COVER_FAILED) == true
    )

/**
 * An existing commitment continues the sortie. Otherwise a loaded, permitted launcher starts one
 * when hidden or after cover failed.
 */
private fun launcherSortie(f: FactView) = !returning(f) && (
    f.value(ArmourFacts.COMMITMENT) != null || newSortie(f)
    )

/**
 * Cover is tried only while uncommitted, exposed and before any cover failure.
 */
private fun needsCover(f: FactView) = !returning(f) && f.value(ArmourFacts.COMMITMENT) == null &&
    f.value(ArmourFacts.EXPOSED) == true && f.value(ArmourFacts.COVER_FAILED) != true

private fun exposedWithoutCover(f: FactView) =
    f.value(ArmourFacts.EXPOSED) == true && f.value(ArmourFacts.COVER_FAILED) == true

/**
 * Escape follows a cover failure while exposed, unless escape already failed or a ready launcher
 * could sortie instead.
 */
private fun needsEscape(f: FactView) = !returning(f) && f.value(ArmourFacts.COMMITMENT) == null &&
    exposedWithoutCover(f) && f.value(ArmourFacts.ESCAPE_FAILED) != true && !launcherReady(f)

/**
 * Holds when uncommitted, with no return due and no ready launcher, and the actor is hidden or its
 * escape failed.
 */
private fun holds(f: FactView) = !returning(f) && f.value(ArmourFacts.COMMITMENT) == null &&
    !launcherReady(f) &&
    (f.value(ArmourFacts.HIDDEN) == true || f.value(ArmourFacts.ESCAPE_FAILED) == true)
