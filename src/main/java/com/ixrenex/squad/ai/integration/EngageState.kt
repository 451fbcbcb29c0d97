package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.ArmourContact
import com.ixrenex.squad.combat.FiringPostArrival
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.entity.NpcEntity

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

/**
 * Per-NPC engagement state: held firing spot, armour constraint, engagement origin, advance
 * progress, cooldowns, and the reset on order or weapon change.
 */
internal class EngageState(private val npc: NpcEntity) {
    val navigator = CombatNavigator()
    val search = FiringSpotSearch(navigator)

    /** Firing spot currently held. */
    var spot: Vec3? = null
        private set
    private var armourConstraint: ArmourContact? = null
    /** Tick of the next spot check. */
    var nextCheck = 0

    /** Engagement origin; anchors [bounds]. */
    var origin: Vec3? = null; private set
    /** Advance walk target; cleared when the order or weapon changes. */
    var advanceGoal: Vec3? = null
    /** Whether the advance for the current order is done. */
    var advanceDone = false
    /** Count of completed engage units. */
    var units = 0; private set
    /** Tick until which sidestepping rests. */
    var sidestepRestUntil = 0
    /** Tick until which spot research rests. */
    var researchRestUntil = 0
    /** Tick until which slot legs are blocked. */
    var slotLegRestUntil = 0
    /** Tick at which the held spot lost its shot; cleared when a spot is held or released. */
    var lostShotAt: Int? = null

    private var orderStamp: Int? = null
    private var sidearm: Boolean? = null

    val constrained: Boolean get() = armourConstraint != null
    fun constrain(source: ArmourContact?) {
        // The same constraint keeps the held spot. Only a change clears it.
        if (armourConstraint != source) {
            // A new constraint drops the held spot and any search in progress.
            letGo(); search.clear(); navigator.reset(); npc.navigation.stop()
            armourConstraint = source
        }
        // Permits are reset on every call, so the navigator always follows the current constraint.
        navigator.permits = (
            if (source == null) { candidate -> true }
            else { candidate -> NativeTactics.armourSheltered(npc, candidate) }
        )
    }

    /** Called at every move start: resets run state when the order (or weapon) changed. */
    fun begin(weapon: Boolean) {
        val stamp = npc.currentSquad()?.orderStamp
        // A null sidearm on the first call means the first weapon never counts as a change. With
        // no squad the stamp is null and still compares equal to a null stamp.
        if (stamp != orderStamp || sidearm != null && sidearm != weapon) {
            letGo()
            origin = npc.position()
            advanceGoal = null
            advanceDone = false
            navigator.reset()
            npc.navigation.stop()
        }
        // The first begin sets the origin even when nothing changed.
        if (origin == null) origin = npc.position()
        orderStamp = stamp; sidearm = weapon
    }

    /** Hold a spot and claim it in the shared registry. */
    fun hold(at: Vec3) {
        spot = at
        lostShotAt = null
        FiringSpots.claim(npc.uuid, at)
    }

    /** Release post, lost-shot anchor, navigator memory, and shared claim. */
    fun letGo() {
        lostShotAt = null
        // The lost-shot anchor is cleared even when no spot is held. The search, selection and
        // claim are released only if one was held.
        if (spot == null) return
        spot = null
        search.clear()
        navigator.forgetSelection()
        FiringSpots.release(npc.uuid)
    }

    fun finished() { units++ }

    /**
     * The current position is used until begin() sets an origin.
     */
    fun bounds(): RelocationBounds = CombatGeometry.bounds(npc, origin ?: npc.position())

    fun dispose() {
        letGo()
    }

    /**
     * Stops once at [pos]; otherwise steers straight there when the position is safe, and
     * pathfinds when it is not or steering fails.
     */
    fun walkTo(target: LivingEntity, pos: Vec3) {
        // Arrival stops the NPC. Steering is tried only toward a safe position, and pathfinding
        // covers both unsafe positions and failed steering.
        if (FiringPostArrival.reached(npc.position(), pos)) npc.navigation.stop()
        else if (!navigator.safePosition(npc, target, pos) ||
            !FiringPostArrival.steer(npc, pos, 1.0)
        ) navigator.navigate(npc, target, pos)
    }

    /** Stops the current path if it is unsafe against [target]; returns whether it stopped. */
    fun stopUnsafePath(target: LivingEntity): Boolean {
        val path: Path? = npc.navigation.path
        // A finished path is left alone. Only a path still in progress is checked for safety.
        if (path != null && !path.isDone && !navigator.safePath(npc, target, path)) {
            npc.navigation.stop()
            return true
        }
        return false
    }
}
