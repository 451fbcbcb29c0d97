/*
 * Decides when an NPC may throw a grenade and carries out the throw as a planner action. observe
 * runs first on each planning pass: it stores a fresh aim in the NPC's Hand, drops any aim whose
 * bearing crosses armour, and publishes the DUE and THROWN facts. The Throw action reads that same
 * Hand, so it refuses unless observe set an aim within the last AIM_TICKS. A successful
 * non-grenadier throw stamps the squad's last-throw tick, which rationFree then reads to space out
 * later squad throws.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.GrenadeFacts
import com.ixrenex.squad.ai.tactics.GrenadeReason
import com.ixrenex.squad.combat.ArmourFireSafety
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.GrenadeThrower
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.VehicleTargeting
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import net.minecraft.server.level.ServerLevel
import java.util.UUID

class GrenadeChoice(private val level: ServerLevel) {
    private val aims = GrenadeAims(level)
    /**
     * Per-NPC grenade state keyed by UUID; observe creates entries on demand and keep prunes them.
     */
    private val hands = HashMap<UUID, Hand>()
    /**
     * Tick of the latest non-grenadier throw for each squad, shared by every member for the squad
     * ration.
     */
    private val lastSquadThrow = HashMap<UUID, Long>()

    fun observe(facts: FactSnapshot, npc: NpcEntity, now: Long): FactSnapshot {
        val hand = hands.getOrPut(npc.uuid) { Hand(npc) }
        hand.aim = aims.aim(npc, hand, now)?.takeUnless {
            ArmourFireSafety.bearingContainsArmour(npc, it.point)
        }
        // The aim stays stored even when the ration is spent; only the DUE fact drops to NONE, so
        // reason is NONE whenever no aim survives or rationFree is false.
        val reason = hand.aim?.takeIf { rationFree(npc, now) }?.reason ?: GrenadeReason.NONE
        return facts
            .observe(GrenadeFacts.DUE, reason)
            .observe(GrenadeFacts.THROWN, hand.thrown)
    }

    fun action(npc: NpcEntity): ActionExecution = Throw(npc)

    fun keep(planned: (UUID) -> Boolean) {
        hands.keys.removeIf { !planned(it) }
    }

    fun forgetSquad(squad: UUID) { lastSquadThrow.remove(squad) }
    fun clear() { hands.clear(); lastSquadThrow.clear() }

    /**
     * Grenadiers and squadless NPCs are never rationed; otherwise a throw is allowed once 120
     * ticks have passed, e.g. a last throw at tick 1000 frees the squad at tick 1120.
     */
    private fun rationFree(npc: NpcEntity, now: Long): Boolean {
        if (npc.npcClass == NpcClass.GRENADIER) return true
        val squad = npc.squadId ?: return true
        val last = lastSquadThrow[squad] ?: return true
        return now - last >= SQUAD_COOLDOWN_TICKS
    }

    private inner class Throw(private val npc: NpcEntity) : ActionExecution {
        override fun start(now: Long): ActionUpdate {
            val hand = hands[npc.uuid]
            val aim = hand?.aim
            // An aim older than AIM_TICKS is stale: one set at tick 500 is refused from tick 511
            // on.
            if (hand == null || aim == null || now - aim.tick > AIM_TICKS) return refused("no_aim")
            // Recompute the point rather than trust a tick-old aim: the
            // grenadier's "kill shot" is where its target stands RIGHT
            // NOW, not where it stood when the plan was built.
            val target = npc.target?.takeIf { it.isAlive }
            val point = if (aim.reason == GrenadeReason.GRENADIER && target != null) {
                target.boundingBox.center
            } else {
                aim.point
            }
            val velocity = if (aim.reason == GrenadeReason.GRENADIER && target != null) {
                target.deltaMovement
            } else {
                aim.velocity
            }
            // Never throw at ground armour or along a bearing that crosses it.
            if (target != null && VehicleTargeting.isGroundArmour(target)) {
                return refused("armour_target")
            }
            if (ArmourFireSafety.bearingContainsArmour(npc, point)) {
                return refused("armour_in_throw")
            }
            npc.navigation.stop()
            if (!GrenadeThrower.throwAt(npc, level, point, aim.kind, velocity)) {
                return refused("throw_blocked")
            }
            hand.thrown++
            hand.aim = null
            // Grenadiers wait 100 plus 0 to 59 ticks and everyone else waits a fixed 200 ticks,
            // counted on the NPC's own tick counter.
            npc.grenadeReadyTick = npc.tickCount + if (aim.reason == GrenadeReason.GRENADIER) {
                GRENADIER_COOLDOWN_TICKS + npc.random.nextInt(GRENADIER_COOLDOWN_JITTER)
            } else {
                SELF_COOLDOWN_TICKS
            }
            // Only non-grenadier throws use up the squad ration, which matches the exemption in
            // rationFree.
            if (aim.reason != GrenadeReason.GRENADIER) {
                npc.squadId?.let { lastSquadThrow[it] = now }
            }
            DebugFlags.log(
                LogGroup.GRENADE,
                "[htn] actor={} event=grenade_thrown reason={} kind={}",
                npc.uuid,
                aim.reason,
                aim.kind,
            )
            return ActionUpdate.Completed(
                listOf(ActionEvidence("grenade_thrown", now, "${npc.uuid}:${hand.thrown}")),
            )
        }

        private fun refused(reason: String): ActionUpdate {
            // Clearing the aim means the next attempt needs a fresh observe before it can throw.
            hands[npc.uuid]?.aim = null
            // Back off briefly so a refused throw is not retried every tick.
            npc.grenadeReadyTick = npc.tickCount + RETRY_TICKS
            DebugFlags.log(
                LogGroup.GRENADE,
                "[htn] actor={} event=grenade_refused reason={}",
                npc.uuid,
                reason,
            )
            return ActionUpdate.Failed(reason)
        }

        /**
         * The throw finishes inside start, so any later tick reports failure.
         */
        override fun tick(now: Long): ActionUpdate = ActionUpdate.Failed("throw_over")
        override fun suspend(now: Long, reason: String) = Unit
        override fun resume(now: Long) = Unit
        override fun cancel(now: Long, reason: String) = Unit
    }

    private companion object {
        const val SELF_COOLDOWN_TICKS = 200
        const val GRENADIER_COOLDOWN_TICKS = 100
        const val GRENADIER_COOLDOWN_JITTER = 60
        const val SQUAD_COOLDOWN_TICKS = 120L
        const val RETRY_TICKS = 20
        const val AIM_TICKS = 10L
    }
}
