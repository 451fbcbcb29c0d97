package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.BlindShot
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.MandatoryRule
import com.ixrenex.squad.entity.ai.MandatoryRules
import net.minecraft.world.entity.LivingEntity

/**
 * Holds position and fires blind at the point of the NPC's last-seen-fire episode until the episode ends or
 * firing is no longer possible.
 */
internal class FoliageFire(
    npc: NpcEntity,
    state: EngageState,
    sidearm: Boolean,
) : EngageAction(npc, state, sidearm) {
    private companion object {
        /** How close to the held spot counts as standing on it. */
        const val ARRIVE_DISTANCE = 1.0

        /** Blocked shots in a row before the episode is given up. */
        const val BLOCKED_GIVE_UP = 20
    }

    /** Consecutive blocked retries; reset by any fired shot. */
    private var blocked = 0

    override fun step(target: LivingEntity) {
        // Stopped on every step so the NPC holds rather than resuming a path.
        npc.navigation.stop()
        val here = npc.position()
        // Re-anchors the held spot to where the NPC stands when none is set or it has drifted over
        // a block away.
        if (state.spot?.let { CombatGeometry.flat(it, here) <= ARRIVE_DISTANCE } != true) state.hold(here)

        val now = npc.level().gameTime
        val episode = npc.lastSeenFire
        val aim = episode.point(now)
        if (aim == null) {
            done("episode_over")
            return
        }
        // Skipped turns leave the episode alive and the blocked count unchanged.
        if (!MandatoryRules.may(MandatoryRule.BLIND_RETURN_FIRE, npc) || npc.incomingFire.replying(now)) return

        when (BlindShot.fire(npc, aim, aim, episode, "foliage-fire")) {
            BlindShot.Outcome.FIRED -> {
                blocked = 0
                npc.lastFireAt = aim
                DebugFlags.log(LogGroup.ORDER, "[foliage-fire] {} shot: aim={} remaining={}", npc.uuid, aim, episode.roundsLeft)
            }
            BlindShot.Outcome.BLOCKED -> {
                // A fired shot resets the count, so only 20 blocked shots in a row end the
                // episode.
                blocked++
                if (blocked >= BLOCKED_GIVE_UP) giveUp("lane_blocked")
            }
            // These give up at once, without retries.
            BlindShot.Outcome.REFUSED, BlindShot.Outcome.OUT_OF_REACH -> giveUp("cannot_fire")
            // Neither resets nor adds to the blocked count.
            BlindShot.Outcome.WAITING -> Unit
        }
    }

    private fun giveUp(reason: String) {
        // Ends the episode itself, not just this action.
        npc.lastSeenFire.cancel()
        DebugFlags.log(LogGroup.ORDER, "[foliage-fire] {} given up: {}", npc.uuid, reason)
        done(reason)
    }
}
