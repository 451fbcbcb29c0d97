package com.ixrenex.squad

import com.ixrenex.squad.ai.integration.DroneLinks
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
import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.entity.DroneRegistry
import com.ixrenex.squad.entity.GrenadeRegistry
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.entity.SmokeCloudRegistry
import com.ixrenex.squad.entity.ai.BoatTrips
import com.ixrenex.squad.entity.ai.MortarClaims
import com.ixrenex.squad.entity.ai.SquadMarch
import com.ixrenex.squad.entity.ai.VehicleTransportClaims
import com.ixrenex.squad.experience.ExperienceEvents
import com.ixrenex.squad.init.ModItems
import com.ixrenex.squad.map.MapFeed
import com.ixrenex.squad.route.GroundMap
import com.ixrenex.squad.route.PlanBudget
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.squad.RouteRecording
import com.ixrenex.squad.squad.SquadChunkLoader
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadReports
import com.ixrenex.squad.squad.SquadSelection
import com.ixrenex.squad.team.Diplomacy
import com.ixrenex.squad.team.SquadTeams
import com.ixrenex.squad.vehicle.PilotlessHelicopters
import com.ixrenex.squad.vehicle.WaterMap

import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.server.ServerStartedEvent
import net.neoforged.neoforge.event.server.ServerStoppedEvent
import net.neoforged.neoforge.event.server.ServerStoppingEvent

/**
 * Server-lifecycle plumbing that doesn't belong in any one feature class:
 * load-time entity sanitisation, the tactical target death notification,
 * player login/logout bookkeeping, and clearing every server-level manager
 * when the server stops.
 */
@EventBusSubscriber
object ServerLifecycle {
    /**
     * Cancels entities the squad manager marked as deleted; an [NpcEntity]
     * joining a [ServerLevel] has its squad membership reconciled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        // Only server levels are handled, and HIGHEST priority lets the deletion check cancel the
        // join before lower-priority listeners see the entity.
        val level = event.level as? ServerLevel ?: return
        val manager = SquadManager.get(level)

        if (manager.discardDeletedEntity(event.entity)) {
            DebugFlags.log(
                LogGroup.ORDER,
                "[squad] event=deleted_on_load entity={} type={}",
                event.entity.uuid,
                event.entity.type
            )
            // Canceling keeps the entity out of the level, and the return keeps it out of
            // membership reconciliation and experience delivery.
            event.isCanceled = true
            return
        }

        val npc = event.entity as? NpcEntity ?: return
        manager.reconcileMembership(npc)
        // Pays out any experience pending for this member.
        manager.deliverExperience(npc)
    }

    /**
     * Forwards living deaths on the server to [NativeTactics.targetDeath],
     * along with a check of whether the event was canceled.
     */
    @SubscribeEvent
    fun onTacticalTargetDeath(event: LivingDeathEvent) {
        if (event.entity.level() is ServerLevel) {
            // The cancel state is passed as a lambda, so it is read whenever NativeTactics calls it
            // rather than fixed at this point.
            NativeTactics.targetDeath(event.entity) { event.isCanceled }
        }
    }

    /** Attaches diplomacy to the server once it has started. */
    @SubscribeEvent
    fun onServerStarted(event: ServerStartedEvent) {
        Diplomacy.attach(event.server)
    }

    /** Releases the squads' forced chunks while the levels can still save that. */
    @SubscribeEvent
    fun onServerStopping(event: ServerStoppingEvent) {
        SquadChunkLoader.clearAll()
    }

    /** Drops all per-session state so nothing carries over into the next session. */
    @SubscribeEvent
    fun onServerStopped(event: ServerStoppedEvent) {
        // Each manager here is a singleton object that outlives the server. Any state not cleared
        // here carries into the next server started in the same process, such as another
        // singleplayer world.
        Diplomacy.detach()
        MapFeed.clearAll()
        SmokeClouds.clearAll()
        // This is a global flag, so it is reset to off here or it would stay on for the next
        // session.
        NpcEntity.setFullRateBrains(false)
        SquadMarch.clearAll()
        BoatTrips.clearAll()
        WaterMap.clearAll()
        GroundMap.clearAll()
        PlanBudget.clearAll()
        TeamAwareness.clearAll()
        SquadAreas.clearAll()
        NativeTactics.clearAll()
        SquadReports.clearAll()
        Hearing.clearAll()
        RotorNoise.clearAll()
        DeathSites.clearAll()
        MortarClaims.clearAll()
        DroneLinks.clearAll()
        VehicleTransportClaims.clearAll()
        SquadSelection.clearAll()
        RouteRecording.clearAll()
        ExperienceEvents.clear()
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

    /** Pushes the current faction record to a player the moment they join. */
    @SubscribeEvent
    fun onPlayerLoggedIn(event: PlayerEvent.PlayerLoggedInEvent) {
        // The cast skips any entity that isn't a ServerPlayer, because the faction record is
        // synced to a server-side player.
        val player = event.entity as? ServerPlayer ?: return
        PlayerFactionRegistry
            .get(player.server)
            .sync(player)
        // He is given the squad tool, which keeps its configuration.
        grantTool(player)
    }

    /** A player who respawns after dying gets the squad tool again; returning from the End keeps the inventory. */
    @SubscribeEvent
    fun onPlayerRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (!event.isEndConquered) grantTool(player)
    }

    private fun grantTool(player: ServerPlayer) {
        // Creative and spectator players never receive the tool.
        if (player.isCreative || player.isSpectator) return
        val tool = ModItems.SQUAD_TOOL.get()
        // Any stack of the tool already held means no second copy is given.
        if (player.inventory.contains(ItemStack(tool))) return
        if (player.inventory.items.any { it.`is`(tool) }) return
        // With a full inventory the tool is dropped at the player's feet, so it is never silently
        // lost.
        if (!player.inventory.add(ItemStack(tool))) player.drop(ItemStack(tool), false)
    }

    /**
     * Clears the player's squad selection, cancels any route recording and
     * drops their map feed subscription on disconnect.
     */
    @SubscribeEvent
    fun onPlayerLoggedOut(event: PlayerEvent.PlayerLoggedOutEvent) {
        // All three are keyed by player UUID, so a player who reconnects starts with no selection,
        // no recording and no feed subscription.
        SquadSelection.clear(event.entity.uuid)
        RouteRecording.cancel(event.entity.uuid)
        MapFeed.unsubscribe(event.entity.uuid)
    }
}
