package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.coordination.TacticalOrder
import kotlin.math.hypot

/**
 * Picks a squad member's combat duty and the anchor it works from. A fixed rule table is
 * checked first; when no rule applies, [DutyUtility] scores the remaining options.
 */
object MemberDuties {

    /**
     * Horizontal lengths below this give no usable direction in short, and dividing by them would
     * blow the offset up.
     */
    private const val MIN_LENGTH = 1e-4

    /** distance to the retreat post within which the member counts as arrived */
    const val RETREAT_ARRIVAL = 6.0

    /** wider arrival distance used while the member was firing, so a firing member is not
     *  sent back to MOVE right after settling */
    const val RETREAT_SETTLED = 12.0
    const val HEIGHT_POST_DROP = 2.0
    /**
     * Must match the id of the second rule in RULES, because ruleIds and RuledDuty report that id.
     */
    const val RETREAT_SETTLED_RULE = "retreat_settled"

    /** A settled, moving member keeps its post while the wanted anchor stays this close to it. */
    private const val SAME_ANCHOR = 4.0

    /**
     * Checked in order; the first rule that applies decides the duty and its anchor.
     * When none applies, [choose] falls back to [DutyUtility].
     */
    private val RULES: List<Rule> = listOf(
        rule("elsewhere",
            { it.inputs.elsewhere || it.inputs.transit },
            { CombatDuty.FOLLOW_ORDER }, { it.objectiveOrHere }),

        // already at the retreat post: hold it and fire; the radius widens while the member was firing
        rule(RETREAT_SETTLED_RULE,
            { s -> s.inputs.retreatSlot
                ?.let { s.inputs.position.distanceTo(it) <= if (s.inputs.wasFiring) RETREAT_SETTLED else RETREAT_ARRIVAL }
                ?: false },
            { CombatDuty.FIRE }, { it.inputs.retreatSlot!! }),

        rule("retreat_bound",
            { it.inputs.retreatSlot != null && it.inputs.inContact },
            { CombatDuty.MOVE }, { it.inputs.retreatSlot!! }),

        rule("retreat_run",
            { it.inputs.retreatSlot != null },
            { CombatDuty.MOVE }, { it.inputs.retreatSlot!! }),

        // a scout under one of the scouting orders searches the point it was given
        rule("scout",
            { it.inputs.scout && it.inputs.order in SCOUTING_ORDERS },
            { CombatDuty.SEARCH },
            { s -> requireNotNull(s.inputs.inspect) { "a scout needs a point to inspect" } }),

        rule("sentry_post",
            { it.inputs.sentry }, { CombatDuty.OBSERVE }, { it.objectiveOrHere }),

        // out of contact, or under a marching order: carry on with the order
        rule("no_fight",
            { !it.inputs.inContact || it.inputs.order in MARCHING_ORDERS },
            { CombatDuty.FOLLOW_ORDER }, { it.objectiveOrHere }),

        rule("follow_ride",
            { it.inputs.following && it.inputs.followRide },
            { CombatDuty.FOLLOW_ORDER }, { it.objectiveOrHere }),

        rule("follow_bound",
            {
                // The slot check keeps the anchor's non-null assertion from throwing. Without a
                // slot the member falls through to the later rules.
                it.inputs.following && it.inputs.followBound &&
                    it.inputs.followSlot != null
            },
            { CombatDuty.MOVE }, { it.inputs.followSlot!! }),

        rule("sidearm_fire",
            { it.inputs.sidearm }, { CombatDuty.FIRE }, { it.inputs.position }),

        // any order other than an attack holds where the member stands and fires
        rule("defending_fire",
            { it.inputs.order != TacticalOrder.ATTACK }, { CombatDuty.FIRE }, { it.inputs.position }),

        // a flanker moves to the front's anchor, or short of it while out of fire reach
        rule("flank_march",
            { it.inputs.flanking },
            { CombatDuty.MOVE },
            { if (it.approach) it.approachAnchor else it.proposal.anchor }),
    )

    /** Orders under which a scout searches. */
    val SCOUTING_ORDERS =
        setOf(TacticalOrder.ATTACK, TacticalOrder.MOVE, TacticalOrder.DEFEND, TacticalOrder.PATROL)

    /** Orders under which a member keeps following the order even in contact. */
    private val MARCHING_ORDERS =
        setOf(TacticalOrder.RETREAT, TacticalOrder.MOVE, TacticalOrder.BARRAGE)

    /** The inputs of one decision, with the values the rules derive from them. */
    private class Situation(val inputs: DutyInputs, fireReach: Double, private val approachOffset: Double) {
        // approach is always measured against the proposal's anchor, even when a rule picks
        // another anchor.
        val proposal: FrontProposal = inputs.proposal

        /** the front wants this member firing, but it is still out of fire reach of the anchor */
        val approach: Boolean = proposal.duty == CombatDuty.FIRE &&
            inputs.position.distanceTo(proposal.anchor) > fireReach

        val objectiveOrHere: Point3
            get() = inputs.objective ?: inputs.position

        val approachAnchor: Point3
            get() = MemberDuties.short(proposal.anchor, inputs.position, approachOffset)
    }

    private class Rule(val id: String, val choose: (Situation) -> DutyChoice?)

    private fun rule(
        id: String,
        applies: (Situation) -> Boolean,
        duty: (Situation) -> CombatDuty,
        anchor: (Situation) -> Point3,
    ): Rule = Rule(id) { s -> if (applies(s)) DutyChoice(duty(s), anchor(s)) else null }

    /** The first applying rule decides; otherwise the duty is scored by [DutyUtility]. */
    fun choose(
        inputs: DutyInputs, fireReach: Double, approachOffset: Double,
        held: HeldDuty? = null, now: Long = 0L,
    ): DutyDecision {
        // Built once per call, so every rule and the scoring share the same approach test and
        // approach anchor.
        val sit = Situation(inputs, fireReach, approachOffset)
        // Order matters here. retreat_settled precedes retreat_bound, so a member already at its
        // post fires instead of moving. retreat_run catches every remaining retreat slot, so no
        // later rule sees one. A rule returning null lets the next one try.
        RULES.firstNotNullOfOrNull { rule -> rule.choose(sit)?.let { RuledDuty(rule.id, it) } }
            ?.let { return DutyDecision(it, null) }
        // Reached only with no retreat slot, in contact, under ATTACK, and with the member not a
        // sentry, sidearm or flanker.
        return DutyUtility.choose(DutyUtility.FrontInputs(
            inputs, sit.approach, sit.approachAnchor, held,
        ), now)
    }

    /** Every rule id in table order, followed by the ids of the scored options. */
    val ruleIds: List<String>
        get() = RULES.map { it.id } + DutyUtility.optionIds

    /** Whether the previous intent still serves the wanted post: same duty, needs and legs, and
     *  either the same height post, or a settled member that is not moving or whose anchor
     *  stays within [SAME_ANCHOR] of the wanted one. */
    fun keeps(previous: PositionIntent?, wanted: WantedPost, settled: Boolean, moving: Boolean): Boolean {
        if (previous == null) return false
        // A height post keeps the previous intent only when its anchor equals the wanted one
        // exactly, whatever settled says.
        val pinnedToHere = wanted.duty.heightPost && previous.anchor == wanted.anchor
        // && binds tighter than ||. This reads as pinned, or else settled and either standing
        // still or within SAME_ANCHOR.
        val heldInPlace = pinnedToHere || settled && (!moving || previous.anchor.distanceTo(wanted.anchor) < SAME_ANCHOR)
        return previous.duty == wanted.duty &&
            previous.requireCover == wanted.requireCover &&
            previous.requireShelter == wanted.requireShelter &&
            previous.legs == wanted.legs &&
            heldInPlace
    }

    /** A point [offset] blocks from [post] on the horizontal line toward [from]. */
    internal fun short(post: Point3, from: Point3, offset: Double): Point3 {
        val dx = from.x - post.x
        val dz = from.z - post.z
        val len = hypot(dx, dz)
        if (len < MIN_LENGTH) return post   // on the post already, no direction to step back in
        // Example: post (0, y, 0), from (3, _, 4) and offset 2 give len 5 and the point (1.2, y,
        // 1.6). The height always stays the post's.
        return Point3(post.x + dx / len * offset, post.y, post.z + dz / len * offset)
    }

    /** Horizontal distance between two points. */
    internal fun distance(a: Point3, b: Point3): Double = hypot(a.x - b.x, a.z - b.z)
}
