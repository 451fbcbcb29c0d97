package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.Engage
import com.ixrenex.squad.ai.tactics.TacticalFacts
import com.ixrenex.squad.combat.CombatPosition
import com.ixrenex.squad.combat.FireObservation
import com.ixrenex.squad.combat.VehicleTargeting
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.MandatoryRule
import com.ixrenex.squad.entity.ai.MandatoryRules
import com.ixrenex.squad.entity.ai.SquadTransit

import java.util.UUID

import net.minecraft.world.entity.LivingEntity

/**
 * Turns an NPC's combat state into planner facts; distance facts latch with hysteresis
 * through [EngageBands].
 */
internal object EngageFacts {

    /** Observe every combat fact for one tick. */
    fun observe(facts: FactSnapshot, npc: NpcEntity, state: EngageState, bands: EngageBands, now: Long): FactSnapshot {
        val target = npc.target?.takeIf { it.isAlive }
        val seen = npc.fireObservation
        val squad = npc.currentSquad()
        val postHeld = CombatPosition.holdsPosition(squad?.order)
        var f = facts
        // A live target does not count as contact while marching.
        f = f.observe(TacticalFacts.IN_CONTACT, target != null && !SquadTransit.marching(npc))
        f = f.observe(TacticalFacts.SIDEARM, npc.usingSidearm)
        f = f.observe(TacticalFacts.HOLDING_ORDER, postHeld)
        // A clear shot stays valid for 40 ticks (2s) after it was last recorded.
        f = f.observe(TacticalFacts.CLEAR_SHOT, now - seen.clearShotAt < Engage.CLEAR_SHOT_TICKS)
        // A lane counts as blocked after at least two blocked checks.
        f = f.observe(TacticalFacts.LANE_BLOCKED_ALLY, seen.allyBlockedChecks >= Engage.LANE_DWELL_CHECKS)
        f = f.observe(TacticalFacts.LANE_BLOCKED_HULL, seen.hullBlockedChecks >= Engage.LANE_DWELL_CHECKS)
        f = f.observe(TacticalFacts.OPENING_DUE, openingDue(seen, target?.uuid, now))
        f = f.observe(TacticalFacts.FOLIAGE_FIRE_DUE, foliageFireDue(npc, target, now))
        f = f.observe(TacticalFacts.RESUPPLYING, npc.lowAmmoFallback() != null || npc.retreatPoint() != null)
        f = f.observe(TacticalFacts.ENGAGE_UNITS, state.units)
        f = f.observe(TacticalFacts.SLOT_LEG_BLOCKED, npc.tickCount < state.slotLegRestUntil)

        // Distance bands latch with hysteresis.
        val d = target?.let { CombatGeometry.flat(npc.position(), it.position()) }
        val keepAway = CombatGeometry.keepAway(npc)
        // A non-positive keep-away distance turns the fact off and clears the latch.
        bands.keepAway = keepAway > 0.0 && band(bands.keepAway, d, keepAway, true)
        f = f.observe(TacticalFacts.KEEP_AWAY, bands.keepAway)
        // Without a target the distance is null, so band() drops inReach to false.
        bands.inReach = band(bands.inReach, d, CombatGeometry.stoppingDistance(npc), true)
        f = f.observe(TacticalFacts.IN_REACH, bands.inReach)
        val origin = CombatGeometry.defendHome(npc)
        // within=false inverts the band. With a leash of 20, it is false at 18 or less, true past
        // 20, and unchanged between 18 and 20.
        bands.outside = origin != null &&
                band(bands.outside, origin.let { CombatGeometry.flat(npc.position(), it) },
                     CombatGeometry.leash(npc) - Engage.BAND, false)
        f = f.observe(TacticalFacts.OUTSIDE_AREA, bands.outside)

        // Advancing is allowed only while holding position with a live target, before this
        // order's advance is done, and not while dug in.
        val mayAdvance = postHeld && target != null && !state.advanceDone && !npc.holds(NpcActivity.DUG_IN) &&
            CombatPosition.mayAdvance(squad?.order, npc.npcClass, npc.position(), target.position())
        f = f.observe(TacticalFacts.MAY_ADVANCE, mayAdvance)
        return f
    }

    /**
     * An opening burst is due within 5s of the same target first becoming shootable, until 4
     * shots (automatic) or 1 shot have been fired.
     */
    fun openingDue(seen: FireObservation, target: UUID?, now: Long): Boolean {
        // A first-shootable time recorded for another target gives false, so retargeting never
        // inherits the window.
        val since = seen.firstShootableAt.takeIf { seen.target == target } ?: return false
        // 100 ticks is 5s. A non-automatic weapon stops being due after its first shot.
        return now - since < Engage.OPENING_WINDOW && seen.shots < if (seen.automatic) Engage.OPENING_ROUNDS_AUTOMATIC else 1
    }

    /**
     * Return fire toward the target's last seen fire point, when the rules allow it and the
     * NPC is not otherwise occupied.
     */
    fun foliageFireDue(npc: NpcEntity, target: LivingEntity?, now: Long): Boolean =
        target != null &&
            npc.lastSeenFire.observed(target.uuid) && npc.lastSeenFire.point(now) != null &&
            !VehicleTargeting.isGroundArmour(target) &&
            !NativeTactics.holdsFire(npc) &&
            !npc.busyWithRole() && npc.vehicle == null &&
            !npc.holds(NpcActivity.COVER) &&
            MandatoryRules.may(MandatoryRule.BLIND_RETURN_FIRE, npc) &&
            // Not while already replying to incoming fire.
            !npc.incomingFire.replying(now)

    /**
     * Hysteresis band: [within] at or below [limit], the opposite beyond [limit] + 2, otherwise
     * [previous]; false without a distance.
     */
    fun band(previous: Boolean, distance: Double?, limit: Double, within: Boolean): Boolean {
        val value = distance ?: return false
        // For limit 5 with within=true: 5 gives true, 7.5 gives false, and 6 keeps previous.
        return if (value <= limit) within else if (value > limit + Engage.BAND) !within else previous
    }
}
