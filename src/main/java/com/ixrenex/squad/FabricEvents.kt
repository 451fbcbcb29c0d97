/*
 * Connects the mod's server-side systems to Fabric API events, covering server lifecycle and
 * ticks, entity and block-entity loading, damage and death, and player join, leave and respawn.
 * Each hook hands its arguments to a private handler or a system call. The one state kept here is
 * healthBefore, which ALLOW_DAMAGE fills and AFTER_DAMAGE empties, so damage experience relies on
 * that pair firing in order for the same entity. Per-player data is dropped on disconnect, death
 * and respawn through forgetContacts, and every cache is cleared when the server stops. Each call
 * to register adds a full set of listeners, so it belongs in one-time initialisation.
 */
package com.ixrenex.squad

import com.ixrenex.squad.ai.integration.DroneLinks
import com.ixrenex.squad.block.entity.SupplyBlockEntity
import com.ixrenex.squad.block.entity.SupplyPoints
import com.ixrenex.squad.combat.DeathSites
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.Hearing
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.RotorNoise
import com.ixrenex.squad.combat.SmokeClouds
import com.ixrenex.squad.combat.SquadAreas
import com.ixrenex.squad.combat.StrayRounds
import com.ixrenex.squad.combat.TeamAwareness
import com.ixrenex.squad.combat.tactics.SquadTactics
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.DroneRegistry
import com.ixrenex.squad.entity.GrenadeRegistry
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.entity.SmokeCloudRegistry
import com.ixrenex.squad.entity.ai.BoatTrips
import com.ixrenex.squad.entity.ai.MortarClaims
import com.ixrenex.squad.entity.ai.SquadMarch
import com.ixrenex.squad.entity.ai.VehicleTransportClaims
import com.ixrenex.squad.experience.ExperienceAwards
import com.ixrenex.squad.init.ModItems
import com.ixrenex.squad.map.MapFeed
import com.ixrenex.squad.route.GroundMap
import com.ixrenex.squad.route.PlanBudget
import com.ixrenex.squad.squad.FollowOrders
import com.ixrenex.squad.squad.OrderArrival
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.squad.RouteRecording
import com.ixrenex.squad.squad.SelectionHighlight
import com.ixrenex.squad.squad.DeployPreview
import com.ixrenex.squad.squad.SquadChunkLoader
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadReports
import com.ixrenex.squad.squad.SquadSelection
import com.ixrenex.squad.team.Diplomacy
import com.ixrenex.squad.team.SquadTeams
import com.ixrenex.squad.vehicle.PilotlessHelicopters
import com.ixrenex.squad.vehicle.WaterMap

import java.util.WeakHashMap

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.class_1282
import net.minecraft.class_1297
import net.minecraft.class_1309
import net.minecraft.class_1676
import net.minecraft.class_1799
import net.minecraft.class_2338
import net.minecraft.class_2487
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import net.tslat.smartbrainlib.util.BrainUtils

/** Registers and dispatches the server-side Fabric event hooks. */
object FabricEvents {
    /** Each living entity's health at the top of its damage cycle, for [afterDamage]'s delta. */
    private val healthBefore = WeakHashMap<class_1309, Float>()

    /** Register the always-on Fabric API event hooks. */
    fun register() {
        // The systems in onServerTick run once per server tick, after the world has ticked, in the
        // order listed there.
        ServerTickEvents.END_SERVER_TICK.register { server -> onServerTick(server) }
        // Diplomacy is given the server only after startup, and onServerStopped detaches it again.
        ServerLifecycleEvents.SERVER_STARTED.register { server -> Diplomacy.attach(server) }
        // The squads' forced chunks are released while the levels can still save that.
        ServerLifecycleEvents.SERVER_STOPPING.register { SquadChunkLoader.clearAll() }
        // SERVER_STOPPED fires after SERVER_STOPPING, so forced chunks are already released before
        // the caches below are wiped.
        ServerLifecycleEvents.SERVER_STOPPED.register { onServerStopped() }
        // Entity load and unload are paired, so each registry's join on load is matched by a leave
        // on unload.
        ServerEntityEvents.ENTITY_LOAD.register { entity, level -> onEntityLoad(entity, level) }
        ServerEntityEvents.ENTITY_UNLOAD.register { entity, level -> onEntityUnload(entity, level) }
        // Supply docks remember their position and faction when their block entity loads.
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register { entity, level ->
            if (entity is SupplyBlockEntity) SupplyPoints.get(level).remember(entity.method_11016(), entity.faction)
        }
        // Capture health at ALLOW (before any change) and read the delta at AFTER
        // (after everything applied).
        ServerLivingEntityEvents.ALLOW_DAMAGE.register { entity, _, _ ->
            healthBefore[entity] = entity.method_6032()
            // Returning true never cancels the damage; the hook only records health. If the hit is
            // cancelled later, the entry waits for the entity's next AFTER_DAMAGE, or the
            // WeakHashMap drops it once the entity is otherwise unreachable.
            true
        }
        // The fourth parameter is the damage actually applied; the base amount and the blocked
        // flag are ignored.
        ServerLivingEntityEvents.AFTER_DAMAGE.register { entity, source, _, damageTaken, _ ->
            afterDamage(entity, source, damageTaken)
        }
        ServerLivingEntityEvents.AFTER_DEATH.register { entity, source -> onDeath(entity, source) }
        ServerPlayConnectionEvents.JOIN.register { handler, _, _ ->
            val player = handler.field_14140
            // The player's faction data is sent before the tool is checked, so a joining player
            // always receives the faction sync.
            PlayerFactionRegistry.get(player.field_13995).sync(player)
            grantTool(player)
        }
        // A departing player sheds every per-player cache the handlers accumulated.
        ServerPlayConnectionEvents.DISCONNECT.register { handler, _ ->
            val player = handler.field_14140
            // All three caches are keyed by the player's UUID, so they can be cleared without the
            // player's level.
            SquadSelection.clear(player.method_5667())
            RouteRecording.cancel(player.method_5667())
            MapFeed.unsubscribe(player.method_5667())
            forgetContacts(player, "logout")
        }
        ServerPlayerEvents.AFTER_RESPAWN.register { _, newPlayer, alive ->
            forgetContacts(newPlayer, "respawn")
            // Only a real death loses the tool; a dimension change keeps the inventory.
            if (!alive) grantTool(newPlayer)
            // Supply respawn runs for both real deaths and dimension changes, and it runs after
            // the tool has been granted.
            FabricSupplySpawns.respawnAt(newPlayer)
        }
    }

    /** Runs every per-tick system at the end of each server tick. */
    private fun onServerTick(server: MinecraftServer) {
        // Order matters only where one system reads what another wrote this tick; PlanBudget and
        // StrayRounds run last.
        SelectionHighlight.tick(server)
        DeployPreview.tick(server)
        PilotlessHelicopters.tick(server)
        Diplomacy.tick(server)
        MapFeed.tick(server)
        SquadChunkLoader.tick(server)
        OrderArrival.tick(server)
        FollowOrders.tick(server)
        SquadReports.tick(server)
        PlanBudget.tick(server)
        StrayRounds.tick(server)
    }

    /** Server stopped - clear every cache. */
    private fun onServerStopped() {
        Diplomacy.detach()
        MapFeed.clearAll()
        SmokeClouds.clearAll()
        NpcEntity.setFullRateBrains(false)
        SquadMarch.clearAll()
        BoatTrips.clearAll()
        WaterMap.clearAll()
        GroundMap.clearAll()
        PlanBudget.clearAll()
        TeamAwareness.clearAll()
        SquadAreas.clearAll()
        SquadTactics.clearAll()
        SquadReports.clearAll()
        Hearing.clearAll()
        RotorNoise.clearAll()
        DeathSites.clearAll()
        MortarClaims.clearAll()
        DroneLinks.clearAll()
        VehicleTransportClaims.clearAll()
        SquadSelection.clearAll()
        RouteRecording.clearAll()
        // Damage captures that have no matching AFTER_DAMAGE would otherwise last into the next
        // server session.
        healthBefore.clear()
        SquadManager.clearCache()
        NpcRegistry.clearAll()
        PilotlessHelicopters.clear()
        FiringSpots.clearAll()
        DroneRegistry.clearAll()
        GrenadeRegistry.clearAll()
        SmokeCloudRegistry.clearAll()
        StrayRounds.clearAll()
        SquadTeams.clearCache()
    }

    /** Entity enters its level's tracking - initial join or chunk load. */
    private fun onEntityLoad(entity: class_1297, level: class_3218) {
        // An entity already deleted by the squad manager is discarded instead of loaded.
        if (SquadManager.get(level).discardDeletedEntity(entity)) {
            // The log runs before the discard, while the entity's UUID and type can still be read.
            DebugFlags.log(
                LogGroup.ORDER,
                "[squad] event=deleted_on_load entity={} type={}",
                entity.method_5667(),
                entity.method_5864(),
            )
            // Returning here keeps the deleted entity out of NpcRegistry and every join call
            // below.
            entity.method_31472()
            return
        }
        if (entity is NpcEntity) {
            val manager = SquadManager.get(level)
            // Membership is reconciled before experience is delivered, so experience goes to the
            // NPC's current squad state.
            manager.reconcileMembership(entity)
            manager.deliverExperience(entity)
            NpcRegistry.add(entity)
        }
        // Every loaded entity is passed to these registries, and each one decides for itself
        // whether the entity concerns it.
        GrenadeRegistry.join(entity, level)
        SmokeCloudRegistry.join(entity, level)
        DroneRegistry.join(entity, level)
        StrayRounds.join(entity, level)
        // Only projectiles whose owner is an NpcEntity get an experience record; other entities
        // stop here.
        val projectile = entity as? class_1676 ?: return
        val thrower = projectile.method_24921() as? NpcEntity ?: return
        // Each player's experience share, frozen on the projectile when it enters the world.
        val attentions = class_2487()
        // Each share becomes a double under the player's UUID string; for example, a share of 0.6
        // for one player yields a compound with that UUID key mapped to 0.6.
        ExperienceAwards.shares(thrower, projectile).forEach { (playerId, value) ->
            attentions.method_10549(playerId.toString(), value.toDouble())
        }
        // The shares are fixed when the projectile loads, so later changes to the thrower do not
        // change this projectile's record.
        Ports.loader.persistentData(projectile).method_10566("ixrenexExperienceCrew", attentions)
    }

    /** Entity leaves its level (chunk unload or level teardown). */
    private fun onEntityUnload(entity: class_1297, level: class_3218) {
        if (entity is NpcEntity) {
            // The NPC's march state is dropped on unload as well as removed from the registry.
            SquadMarch.forgetIndividual(entity.method_5667())
            NpcRegistry.remove(entity)
        }
        GrenadeRegistry.leave(entity, level)
        SmokeCloudRegistry.leave(entity, level)
        // SmokeClouds is told of the departure alongside SmokeCloudRegistry, since both track
        // these entities.
        SmokeClouds.leave(entity, level)
        DroneRegistry.leave(entity, level)
        StrayRounds.leave(entity, level)
    }

    /** The after-damage step that feeds experience. */
    private fun afterDamage(entity: class_1309, source: class_1282, damageTaken: Float) {
        // Without a value from ALLOW_DAMAGE there is no delta to measure, so nothing is awarded.
        val before = healthBefore.remove(entity) ?: return
        // Damage beyond the health the entity had before the hit does not count.
        val lost = minOf(before, damageTaken).coerceAtLeast(0f)
        // Checking max health first avoids dividing by zero. With 4 lost out of 20 max health, the
        // fraction passed on is 0.2.
        if (entity.method_6063() > 0f) {
            ExperienceAwards.damage(
                entity,
                source,
                lost.toDouble() / entity.method_6063(),
                killed = entity.method_6032() <= 0f,
            )
        }
    }

    /** The death hook that clears state tied to the dead entity. */
    private fun onDeath(entity: class_1309, source: class_1282) {
        // Deaths outside a server level clear nothing.
        val level = entity.method_37908() as? class_3218 ?: return
        SquadTactics.targetDeath(entity) { false }
        // The squad manager gets both the dead entity's UUID and the block position it died at.
        SquadManager.get(level).clearDeadFocus(entity.method_5667(), class_2338.method_49638(entity.method_19538()))
        if (entity is class_3222) forgetContacts(entity, "death")
    }

    /**
     * Drops a player from team awareness, from every squad's tactical contacts and snapshot,
     * and from every NPC's target, last attacker and contact memory.
     */
    private fun forgetContacts(player: class_3222, reason: String) {
        val playerId = player.method_5667()
        TeamAwareness.forget(playerId)
        // Every squad in the server's manager is checked, whichever faction it belongs to.
        for (squad in SquadManager.get(player.field_13995).all()) {
            val state = squad.tactics
            // A squad is skipped only when the player is missing from both its live contacts and
            // its snapshot. The remove call has already cleared the live entry when one was there.
            if (state.contacts.remove(playerId) == null &&
                state.snapshot?.contacts?.any { it.id == playerId } != true
            ) continue
            // The snapshot is replaced by a copy without the player rather than edited in place; a
            // null snapshot stays null.
            state.snapshot = state.snapshot?.let { view ->
                view.copy(contacts = view.contacts.filter { it.id != playerId })
            }
            // Force a fresh assessment on the next opportunity.
            state.nextAssessment = Long.MIN_VALUE
        }
        // Every level is searched, since the player may be the target of NPCs in any dimension.
        for (level in player.field_13995.method_3738()) {
            for (npc in NpcRegistry.all(level)) {
                // The target, the last attacker and the contact memory are cleared separately,
                // because the NPC may refer to the player in any of them.
                if (npc.method_5968()?.method_5667() == playerId) BrainUtils.setTargetOfEntity(npc, null)
                if (npc.method_6065()?.method_5667() == playerId) npc.method_6015(null)
                npc.forgetContact(playerId)
            }
        }
        DebugFlags.log(
            LogGroup.ORDER,
            "[tactics] event=player_contact_reset target={} reason={}",
            playerId,
            reason,
        )
    }

    /**
     * Gives the player one squad tool unless they are in creative or spectator mode or already
     * hold one anywhere in their inventory.
     */
    private fun grantTool(player: class_3222) {
        if (player.method_7337() || player.method_7325()) return
        val tool = ModItems.SQUAD_TOOL
        if (player.method_31548().method_55753 { stack -> stack.method_31574(tool) }) return
        // If the inventory is full, the tool is dropped at the player instead of being lost.
        if (!player.method_31548().method_7394(class_1799(tool))) {
            player.method_7328(class_1799(tool), false)
        }
    }
}
