/*
 * Connects the squad mod's server-side state to the Forge event bus. Once register is called,
 * end-of-tick updates, entity join and leave bookkeeping, damage and death experience accounting,
 * and player session cleanup all run from here. Entities entering a server level are checked
 * against the squad manager's deletion list before any registry in onEntityJoin sees them. NPCs
 * and NPC-fired projectiles get extra bookkeeping on join. Player logout, respawn and death share
 * one routine that strips that player from squad tactics and from every NPC's targeting. When the
 * server stops, the static caches held by the listed objects are emptied so a later start in the
 * same process begins empty.
 */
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
import com.ixrenex.squad.squad.DeployPreview
import com.ixrenex.squad.squad.FollowOrders
import com.ixrenex.squad.squad.OrderArrival
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.squad.RouteRecording
import com.ixrenex.squad.squad.SelectionHighlight
import com.ixrenex.squad.squad.SquadChunkLoader
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadReports
import com.ixrenex.squad.squad.SquadSelection
import com.ixrenex.squad.team.Diplomacy
import com.ixrenex.squad.team.SquadTeams
import com.ixrenex.squad.vehicle.PilotlessHelicopters
import com.ixrenex.squad.vehicle.WaterMap
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.item.ItemStack
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.entity.EntityJoinLevelEvent
import net.minecraftforge.event.entity.EntityLeaveLevelEvent
import net.minecraftforge.event.entity.living.LivingDamageEvent
import net.minecraftforge.event.entity.living.LivingDeathEvent
import net.minecraftforge.event.entity.player.PlayerEvent
import net.minecraftforge.event.server.ServerStartedEvent
import net.minecraftforge.event.server.ServerStoppedEvent
import net.minecraftforge.event.server.ServerStoppingEvent
import net.minecraftforge.eventbus.api.EventPriority
import net.tslat.smartbrainlib.util.BrainUtils
import kotlin.math.min

object ForgeEvents {

    fun register() {
        val bus = MinecraftForge.EVENT_BUS
        // Only the END phase is handled, so each service ticks once per server tick, after that
        // tick's world update.
        bus.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent::class.java) { event ->
            if (event.phase == TickEvent.Phase.END) onServerTick(event.server)
        }
        bus.addListener(EventPriority.NORMAL, false, ServerStartedEvent::class.java) { e ->
            Diplomacy.attach(e.server)
        }
        // The squads' forced chunks are released while the levels can still save that.
        bus.addListener(EventPriority.NORMAL, false, ServerStoppingEvent::class.java) { SquadChunkLoader.clearAll() }
        bus.addListener(EventPriority.NORMAL, false, ServerStoppedEvent::class.java) { onServerStopped() }

        // HIGHEST priority lets onEntityJoin cancel a deleted entity before normal-priority
        // listeners run. Listeners registered without receiving canceled events then skip it.
        bus.addListener(EventPriority.HIGHEST, false, EntityJoinLevelEvent::class.java, ForgeEvents::onEntityJoin)
        bus.addListener(EventPriority.NORMAL, false, EntityLeaveLevelEvent::class.java, ForgeEvents::onEntityLeave)
        // LOWEST priority means damage and death are read after listeners at higher priorities
        // have changed the event. Because the flag is false, events canceled earlier never reach
        // these handlers.
        bus.addListener(EventPriority.LOWEST, false, LivingDamageEvent::class.java, ForgeEvents::onDamage)
        bus.addListener(EventPriority.LOWEST, false, LivingDeathEvent::class.java, ForgeEvents::onDeath)

        bus.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedInEvent::class.java) { e ->
            val player = e.entity as? ServerPlayer ?: return@addListener
            // The player's faction data is synced to them on login, before the tool check.
            PlayerFactionRegistry.get(player.server).sync(player)
            grantTool(player)
        }
        bus.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedOutEvent::class.java) { e ->
            SquadSelection.clear(e.entity.uuid)
            RouteRecording.cancel(e.entity.uuid)
            MapFeed.unsubscribe(e.entity.uuid)
            (e.entity as? ServerPlayer)?.let { forgetContacts(it, "logout") }
        }
        bus.addListener(EventPriority.LOWEST, false, PlayerEvent.PlayerRespawnEvent::class.java) { e ->
            val player = e.entity as? ServerPlayer ?: return@addListener
            forgetContacts(player, "respawn")
            // isEndConquered is true when the player comes back from the End rather than
            // respawning after death, and then no tool is granted.
            if (!e.isEndConquered) grantTool(player)
            ForgeSupplySpawns.respawnAt(player)
        }
    }

    /**
     * Called only from the END phase listener, so each service here runs once per tick with the
     * server as its only input.
     */
    private fun onServerTick(server: MinecraftServer) {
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

    // 서버가 멈추면 정적으로 들고 있던 캐시와 세션 상태를 모두 비운다.
    private fun onServerStopped() {
        Diplomacy.detach()
        MapFeed.clearAll()
        SmokeClouds.clearAll()
        // Resets the NPCs' shared full-rate brain flag to false so it does not carry into a later
        // server start.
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

    private fun onEntityJoin(event: EntityJoinLevelEvent) {
        val level = event.level as? ServerLevel ?: return
        val entity = event.entity
        // 삭제 표시된 엔티티는 로드되어도 월드에 추가되지 않게 취소한다.
        if (SquadManager.get(level).discardDeletedEntity(entity)) {
            DebugFlags.log(
                LogGroup.ORDER,
                "[squad] event=deleted_on_load entity={} type={}", entity.uuid, entity.type,
            )
            // Returning here keeps a canceled entity out of NpcRegistry and out of every join
            // registry below.
            event.isCanceled = true
            return
        }
        // An NPC loading into a level is reconciled with its squad's membership and handed any
        // experience the manager holds for it before NpcRegistry lists it.
        if (entity is NpcEntity) {
            val manager = SquadManager.get(level)
            manager.reconcileMembership(entity)
            manager.deliverExperience(entity)
            NpcRegistry.add(entity)
        }
        // Every entity type reaches these join calls, matching the leave calls in onEntityLeave.
        GrenadeRegistry.join(entity, level)
        SmokeCloudRegistry.join(entity, level)
        DroneRegistry.join(entity, level)
        StrayRounds.join(entity, level)
        val projectile = entity as? Projectile ?: return
        // A projectile with no owner, or with an owner that is not an NPC, returns here and gets
        // no experience tag.
        val owner = projectile.owner as? NpcEntity ?: return
        // NPC가 쏜 투사체에는 기여자별 경험치 몫을 영구 데이터로 기록해 둔다.
        val savedShares = CompoundTag()
        // Each contributor becomes one double entry keyed by its UUID string. For example, two
        // contributors with pools 3.0 and 1.5 yield a tag with two keys. The tag is rebuilt and
        // replaces the old one on every join where the owner resolves to an NPC.
        ExperienceAwards.shares(owner, projectile).forEach { (uuid, pool) ->
            savedShares.putDouble(uuid.toString(), pool)
        }
        Ports.loader.persistentData(projectile)
            .put("ixrenexExperienceCrew", savedShares)
    }

    private fun onEntityLeave(event: EntityLeaveLevelEvent) {
        val level = event.level as? ServerLevel ?: return
        val entity = event.entity
        if (entity is NpcEntity) {
            SquadMarch.forgetIndividual(entity.uuid)
            NpcRegistry.remove(entity)
        }
        GrenadeRegistry.leave(entity, level)
        SmokeCloudRegistry.leave(entity, level)
        SmokeClouds.leave(entity, level)
        DroneRegistry.leave(entity, level)
        StrayRounds.leave(entity, level)
    }

    private fun onDamage(event: LivingDamageEvent) {
        val target = event.entity
        // Client-side copies are skipped. A maximum health of zero or less would make the share
        // below divide by zero or flip its sign.
        if (target.level().isClientSide || target.maxHealth <= 0.0f) return
        // Overkill is capped at the health that remains. With health 4 of a maximum 20 and a hit
        // of 10, consumed is 4 and the share passed on is 0.2. The lethal flag is true because 4
        // minus 10 is below zero. A negative amount is clamped to 0.
        val consumed = min(target.health, event.amount).coerceAtLeast(0.0f)
        ExperienceAwards.damage(
            target,
            event.source,
            consumed.toDouble() / target.maxHealth,
            // 이번 피해로 체력이 바닥나는지 여부
            target.health - event.amount <= 0.0f,
        )
    }

    private fun onDeath(event: LivingDeathEvent) {
        val target = event.entity
        val level = target.level() as? ServerLevel ?: return
        // 취소 여부는 나중에 확인할 수 있도록 람다로 넘긴다.
        SquadTactics.targetDeath(target) { event.isCanceled }
        val manager = SquadManager.get(level)
        // The death position is the block containing the target, so fractional coordinates round
        // down to that block.
        manager.clearDeadFocus(target.uuid, BlockPos.containing(target.position()))
        (target as? ServerPlayer)?.let { forgetContacts(it, "death") }
    }

    /**
     * The reason is used only in the log line; the clearing is the same for logout, respawn and
     * death.
     */
    private fun forgetContacts(player: ServerPlayer, reason: String) {
        val playerId = player.uuid
        TeamAwareness.forget(playerId)
        // 각 스쿼드의 전술 상태에서 이 플레이어와의 접촉을 지우고 재평가를 앞당긴다.
        player.server.let { server ->
            for (squad in SquadManager.get(server).all()) {
                val tactics = squad.tactics
                // A squad counts as touched if its live contact map held the player or its last
                // snapshot listed them. Only touched squads lose the snapshot entry and are
                // rescheduled.
                if (tactics.contacts.remove(playerId) != null ||
                    tactics.snapshot?.contacts?.any { it.id == playerId } == true
                ) {
                    // A null snapshot stays null through the safe calls, so a squad whose player
                    // showed up only in live contacts still has no snapshot.
                    tactics.snapshot = tactics.snapshot?.copy(
                        contacts = tactics.snapshot?.contacts?.filterNot { it.id == playerId }.orEmpty(),
                    )
                    // Long.MIN_VALUE is the smallest Long, so any time compared against it already
                    // counts as passed.
                    tactics.nextAssessment = Long.MIN_VALUE
                }
            }
        }
        // NPC의 표적, 마지막 공격자, 접촉 기록에서도 이 플레이어를 지운다.
        for (level in player.server.allLevels) {
            // Only NPCs currently in NpcRegistry for a level are visited; onEntityJoin and
            // onEntityLeave keep that list current.
            for (npc in NpcRegistry.all(level)) {
                // The target is cleared through BrainUtils on the NPC's brain, while lastHurtByMob
                // below is set directly.
                if (npc.target?.uuid == playerId) {
                    BrainUtils.setTargetOfEntity(npc, null)
                }
                if (npc.lastHurtByMob?.uuid == playerId) npc.lastHurtByMob = null
                npc.forgetContact(playerId)
            }
        }
        DebugFlags.log(
            LogGroup.ORDER,
            "[tactics] event=player_contact_reset target={} reason={}", playerId, reason,
        )
    }

    private fun grantTool(player: ServerPlayer) {
        // Creative and spectator players never receive the tool.
        if (player.isCreative || player.isSpectator) return
        val tool = ModItems.SQUAD_TOOL.get()
        // The first check compares a fresh stack against the inventory. The second matches by item
        // alone across the main slots, so a tool carrying different data still counts as owned and
        // no duplicate is given.
        if (player.inventory.contains(ItemStack(tool))) return
        if (player.inventory.items.any { it.`is`(tool) }) return
        // If the inventory has no room, add returns false and the tool is dropped at the player's
        // position instead.
        if (!player.inventory.add(ItemStack(tool))) player.drop(ItemStack(tool), false)
    }
}
