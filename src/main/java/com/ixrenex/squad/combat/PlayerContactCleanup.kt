/*
 * When a server player dies, respawns or logs out, removes that player from squad tactics and NPC
 * memory, then logs how many squads and targets changed. All three handlers pass through forget,
 * which clears team awareness, strips the player's id from each squad's live contacts and
 * snapshot, and clears NPC targets, last attackers and contacts in every level.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.squad.SquadManager
import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.tslat.smartbrainlib.util.BrainUtils

@EventBusSubscriber(modid = "ixrenex")
object PlayerContactCleanup {
    /**
     * Lowest priority lets other death listeners run first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onDeath(event: LivingDeathEvent) {
        (event.entity as? ServerPlayer)?.let { forget(it, "death") }
    }

    @SubscribeEvent
    fun onRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        (event.entity as? ServerPlayer)?.let { forget(it, "respawn") }
    }

    @SubscribeEvent
    fun onLogout(event: PlayerEvent.PlayerLoggedOutEvent) {
        (event.entity as? ServerPlayer)?.let { forget(it, "logout") }
    }

    private fun forget(player: ServerPlayer, reason: String) {
        val id = player.uuid
        TeamAwareness.forget(id)
        var squads = 0
        for (squad in SquadManager.get(player.server).all()) {
            val state = squad.tactics
            // The remove call always runs; the snapshot is checked only if the live map lacked the
            // id, and a null snapshot counts as no match.
            if (state.contacts.remove(id) == null &&
                state.snapshot?.contacts?.none { it.id == id } != false
            ) continue
            state.snapshot = state.snapshot?.let { view ->
                view.copy(contacts = view.contacts.filter { it.id != id })
            }
            // Resets the next assessment to the earliest possible time.
            state.nextAssessment = Long.MIN_VALUE
            squads++
        }
        var targets = 0
        for (level in player.server.allLevels) {
            for (npc in NpcRegistry.all(level)) {
                // Only cleared targets are counted; last attacker and contact memory are cleared
                // regardless.
                if (npc.target?.uuid == id) {
                    BrainUtils.setTargetOfEntity(npc, null)
                    targets++
                }
                if (npc.lastHurtByMob?.uuid == id) npc.lastHurtByMob = null
                npc.forgetContact(id)
            }
        }
        DebugFlags.log(
            LogGroup.ORDER,
            "[tactics] event=player_contact_reset target={} reason={} squads={} targets={}",
            id,
            reason,
            squads,
            targets,
        )
    }
}
