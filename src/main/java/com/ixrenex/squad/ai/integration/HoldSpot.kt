package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.FiringPostArrival
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.FriendlyFireGuard
import com.ixrenex.squad.combat.GrenadeHazard
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Hold a firing spot found by the search, re-checking it periodically and
 * searching again when it stops being usable.
 */
internal class HoldSpot(
    npc: NpcEntity,
    state: EngageState,
    sidearm: Boolean,
    private val research: Boolean,
) : EngageAction(npc, state, sidearm) {
    /**
     * Counts the steps where look confirmed or chose a spot.
     */
    private var looks = 0
    private var startedAt = 0

    override fun start(now: Long): ActionUpdate {
        startedAt = clock
        // A research hold forces a fresh search only once the 60-tick rest has elapsed. Otherwise
        // it reuses the current spot.
        if (research && clock >= state.researchRestUntil) {
            // Force a fresh search and start the research rest.
            state.nextCheck = 0
            state.researchRestUntil = clock + RESEARCH_REST_TICKS
        }
        return super.start(now)
    }

    override fun step(target: LivingEntity) {
        val level = npc.level() as? ServerLevel ?: return
        if (look(level, target)) looks++
        if (research && looks > 0 && clock >= state.researchRestUntil && standsOnSpot()) {
            // Once the rest has elapsed after a real search and the NPC
            // stands on the chosen spot, there is nothing left to wait for.
            done("spot_searched")
        } else if (research && clock - startedAt >= 100) {
            // A research hold gives up 100 ticks after start whether or not a spot was reached.
            done("spot_unreachable")
        } else if (looks > 1) {
            // A non-research hold ends after two confirmations or choices.
            done("held")
        }
    }

    /**
     * True when there is no held spot or the NPC has reached it, so a long
     * path is not treated as a long rest.
     */
    private fun standsOnSpot(): Boolean {
        val spot = state.spot
        return spot == null || FiringPostArrival.reached(npc.position(), spot)
    }

    /**
     * Re-checks the held spot when due, otherwise keeps walking to it or
     * searches for a new one. Returns true when a spot was confirmed or chosen.
     */
    private fun look(level: ServerLevel, target: LivingEntity): Boolean {
        // A grenade threat makes the check due now. The verdict is then UNSAFE, which forces a new
        // search.
        state.spot?.let { if (GrenadeHazard.threatens(level, it)) state.nextCheck = 0 }
        state.spot?.let { held ->
            if (clock >= state.nextCheck) {
                when (verdict(level, target, held)) {
                    Verdict.GOOD -> {
                        state.lostShotAt = null
                        // The next recheck comes 60 to 99 ticks later, jittered so NPCs do not all
                        // recheck on the same tick.
                        state.nextCheck = clock + 60 + npc.random.nextInt(40)
                        return true
                    }
                    Verdict.NO_SHOT -> {
                        // Within the lost-shot grace, walk back to the held
                        // post instead of searching again.
                        if (!research && LostShotGrace.grants(state.lostShotAt, clock)) {
                            state.lostShotAt = clock
                            state.nextCheck = clock + 30
                            state.walkTo(target, held)
                            return false
                        }
                    }
                    // Unsafe ground falls through to a fresh search.
                    Verdict.UNSAFE -> {}
                }
            }
        }
        val held = state.spot
        // Between checks the NPC keeps walking to the held spot without counting a look.
        if (held != null && clock < state.nextCheck) {
            state.walkTo(target, held)
            return false
        }

        val shot = FiringSpotSearch.Shot(level, npc, target, state.bounds())
        val found = state.search.find(shot)
        // The search was deferred this tick; retry shortly.
        if (found == null && state.search.deferred) {
            state.nextCheck = clock + DEFERRED_RETRY_TICKS
            return false
        }
        state.nextCheck = clock + 60 + npc.random.nextInt(40)
        // When no spot is found, the NPC holds where it stands.
        val chosen = found ?: npc.position()
        state.hold(chosen)
        state.search.mark(level, chosen)
        // The guard skips the concealment lookup when ORDER logging is off.
        if (DebugFlags.on(LogGroup.ORDER)) {
            DebugFlags.log(
                LogGroup.ORDER,
                "[tactics] {} event=local_position_selected position={} enemyDistance={} concealed={}",
                npc.uuid,
                chosen,
                CombatGeometry.flat(chosen, target.position()),
                state.search.concealmentAt(shot, chosen),
            )
        }
        // Walk to the chosen spot, or stand still once there.
        if (!FiringPostArrival.reached(npc.position(), chosen)) {
            state.navigator.navigate(npc, target, chosen)
        } else {
            npc.navigation.stop()
        }
        return true
    }

    /**
     * A held spot is unsafe unless it has been reached, is not threatened by a
     * grenade, is not crowded and has a clear line of fire; otherwise it is
     * good when it offers concealment and has no shot when it does not.
     */
    private fun verdict(level: ServerLevel, target: LivingEntity, held: Vec3): Verdict {
        // A spot not yet reached when its check falls due is searched again rather than waited
        // for.
        if (!FiringPostArrival.reached(npc.position(), held)) return Verdict.UNSAFE
        if (GrenadeHazard.threatens(level, held)) return Verdict.UNSAFE
        val shot = FiringSpotSearch.Shot(level, npc, target, state.bounds())
        val concealed = state.search.concealmentAt(shot, held)
        val spaced = !FiringSpots.crowded(
            held,
            FiringSpots.nearbyWithBodies(level, npc, 14.0),
            NativeTactics.spacing(npc),
        )
        // The friendly-fire check runs only when the spot is spaced.
        val lineClear = spaced && FriendlyFireGuard.assess(
            npc,
            target.eyePosition,
            npc.spread,
            target.position(),
            0.0,
        ).lineClear
        return when {
            !spaced || !lineClear -> Verdict.UNSAFE
            // Null or zero concealment counts as NO_SHOT, which can still trigger the walk-back
            // grace.
            concealed != null && concealed > 0.0 -> Verdict.GOOD
            else -> Verdict.NO_SHOT
        }
    }

    private enum class Verdict { GOOD, NO_SHOT, UNSAFE }

    private companion object {
        /** Retry delay when the search was deferred for lack of budget. */
        const val DEFERRED_RETRY_TICKS = 2

        /** Pause between forced fresh searches while researching. */
        const val RESEARCH_REST_TICKS = 3 * 20
    }
}
