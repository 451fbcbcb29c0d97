/*
 * Receives every client-to-server payload, queues its work on the server thread and acts as the
 * sending player. Each handler goes through onServer, which drops payloads whose player is not a
 * ServerPlayer, and tool handlers add onTool, which edits the held squad tool's custom data.
 * Commands reach a squad only through owned, which parses the id and checks that the sender owns
 * it, and an order change leads to issueCommand. Replies go back through sendToClient as tags
 * built by ownSquads, details and routes.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.block.entity.Barracks
import com.ixrenex.squad.block.entity.SupplyBlockEntity
import com.ixrenex.squad.block.entity.SupplyPoints
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.experience.ExperienceRules
import com.ixrenex.squad.item.SquadToolItem
import com.ixrenex.squad.map.MapFeed
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.squad.RouteManager
import com.ixrenex.squad.squad.RouteRecording
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.squad.SquadSelection
import com.ixrenex.squad.team.Diplomacy
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.component.CustomData
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import java.util.UUID

/**
 * What the server does with each client-to-server payload. Every loader's network glue hands its
 * payloads here with a [PayloadContext]; the work is queued on the server thread and done as the
 * sending player, who may only command the squads he owns.
 */
object ServerPayloadHandlers {
    /** How far the player's look picks the block or entity an objective or focus is set on. */
    private const val LOOK_REACH = 256.0

    /** Stores the recruiting configuration the player chose on the squad tool he holds. */
    fun onConfigureTool(p: ConfigureToolPayload, ctx: PayloadContext) = onTool(ctx) { tool ->
        tool.putInt("Class", p.cls)
        // Every field is written on each change, so the tool holds exactly what the last payload
        // carried.
        tool.putInt("Rank", p.rank)
        tool.putInt("Faction", p.faction)
        tool.putInt("Preset", p.preset)
        tool.putBoolean("Vehicle", p.vehicle)
        tool.putInt("VehicleModel", p.vehicleModel)
        tool.putInt("TankModel", p.tankModel)
        tool.putInt("HeliModel", p.heliModel)
    }

    /** Switches the squad tool he holds between its two modes. */
    fun onToggleToolMode(ctx: PayloadContext) = onTool(ctx) { tool ->
        tool.putInt("Mode", 1 - tool.getInt("Mode"))
    }

    /**
     * A command from the squad screens: 2 sets the order ([SquadCmdPayload.value] is its ordinal),
     * 4 sets the objective on top of the block looked at, 6 focuses the entity looked at, 10 selects the
     * squad and sends its details, 11 merges it into the squad named by [SquadCmdPayload.text] and
     * sends the details of that squad, and 12 (the details screen closing) drops the selection.
     */
    fun onSquadCmd(p: SquadCmdPayload, ctx: PayloadContext) = onServer(ctx) { player ->
        if (p.action == 12) {
            // Action 12 needs no squad, so the selection is cleared before the ownership check; a
            // stale or foreign id still clears it.
            SquadSelection.clear(player.uuid)
            return@onServer
        }
        val level = player.serverLevel()
        val manager = SquadManager.get(level)
        // Null when the id does not parse, names no squad, or names another player's squad; all
        // three end in the refusal log.
        val squad = owned(manager, player, p.squadId)
            ?: return@onServer DebugFlags.log(LogGroup.ORDER, "[squad] event=command_refused player={} squad={} action={}", player.uuid, p.squadId, p.action)
        // Taken before the action so the check after the when can tell whether the action changed
        // the squad's stamp.
        val stamp = squad.orderStamp
        when (p.action) {
            // Only sets the order; whether it is issued depends on the stamp comparison after the
            // when.
            2 -> manager.setOrder(squad.id, SquadOrder.byOrdinal(p.value))
            // The objective goes on the block above the one hit, so looking at ground at (10, 64,
            // 5) sets (10, 65, 5); a miss leaves the objective as it was.
            4 -> lookedAtBlock(player)?.let { manager.setObjective(level, squad.id, it.above()) }
            // Nothing happens when no living entity lies along the look.
            6 -> lookedAtEntity(player)?.let { manager.setFocus(squad.id, it.uuid) }
            10 -> {
                // The selection stays recorded for this player until action 12 clears it.
                SquadSelection.select(player.uuid, squad.id)
                sendToClient(player, SquadDetailsPayload(details(manager, player, squad)))
            }
            // The target must parse, be owned by the sender and differ from the source, so naming
            // the squad itself does nothing.
            11 -> owned(manager, player, p.text)?.takeIf { it.id != squad.id }?.let {
                manager.merge(level, squad.id, it.id)
                // The details sent describe the target squad, not the one the command named.
                sendToClient(player, SquadDetailsPayload(details(manager, player, it)))
            }
        }
        // A new order, objective or focus is the player's command.
        if (squad.orderStamp != stamp) manager.issueCommand(level, listOf(squad))
    }

    /** Sends the HUD the player's squads in his level. */
    fun onRequestHud(ctx: PayloadContext) = onServer(ctx) { player ->
        sendToClient(player, OpenHudPayload(ownSquads(player)))
    }

    /** The player's squads in his level, as the HUD and the command screen list them. */
    internal fun ownSquads(player: ServerPlayer): CompoundTag {
        // Squads are read from the manager of the player's current level only; squads kept for
        // other levels are left out.
        val squads = ListTag()
        val manager = SquadManager.get(player.serverLevel())
        for (squad in manager.all()) {
            // Ownership is compared by UUID alone, so the squad's faction plays no part here.
            if (squad.owner != player.uuid) continue
            squads.add(CompoundTag().apply {
                putString("Id", squad.id.toString())
                putString("Name", squad.name)
                putInt("Order", squad.order.ordinal)
                // Counts member ids, whether or not the soldiers are loaded.
                putInt("Members", squad.members.size)
                // The four kind flags let the client tell which orders each squad may take.
                putKind(manager, squad)
            })
        }
        // With no owned squads the tag still holds an empty Squads list, so the key is always
        // present.
        return CompoundTag().apply { put("Squads", squads) }
    }

    /**
     * Sets one owned squad's order from the HUD and issues it at once; unlike onSquadCmd it
     * neither compares order stamps nor checks the order against the squad's kind, and a foreign
     * or malformed id does nothing.
     */
    fun onHudOrder(p: HudOrderPayload, ctx: PayloadContext) = onServer(ctx) { player ->
        val manager = SquadManager.get(player.serverLevel())
        owned(manager, player, p.squadId)?.let {
            manager.setOrder(it.id, SquadOrder.byOrdinal(p.order))
            manager.issueCommand(player.serverLevel(), listOf(it))
        }
    }

    /** Gives the order to each of the player's squads that may be given it. */
    fun onHudOrderAll(p: HudOrderAllPayload, ctx: PayloadContext) = onServer(ctx) { player ->
        val manager = SquadManager.get(player.serverLevel())
        // Resolved once and shared by every squad in the filter.
        val order = SquadOrder.byOrdinal(p.order)
        val ordered = manager.all().filter {
            // The available set is rebuilt for each squad from its four kind flags, so an owned
            // squad whose set lacks the order is skipped.
            val available = with(manager) { SquadOrder.availableFor(isTankSquad(it), isMortarSquad(it), isGunshipSquad(it), isTransportSquad(it)) }
            it.owner == player.uuid && order in available
        }
        for (squad in ordered) manager.setOrder(squad.id, order)
        // Issued once for the whole filtered list, which may be empty when no squad qualifies.
        manager.issueCommand(player.serverLevel(), ordered)
    }

    /** Records the faction the player picked and sends it back to him. */
    fun onChooseFaction(p: ChooseFactionPayload, ctx: PayloadContext) = onServer(ctx) { player ->
        val faction = SquadFaction.entries.getOrNull(p.faction) ?: return@onServer
        // The registry comes from the server, not the level, so the choice is not tied to the
        // level the player is in.
        val factions = PlayerFactionRegistry.get(player.server)
        factions.set(player.uuid, faction)
        // Synced after the set so the player receives the faction just stored.
        factions.sync(player)
    }

    /**
     * A command on the patrol routes: 0 starts recording, 1 adds the block looked at, 2 saves the
     * recording under the name in [RouteCmdPayload.text], 3 cancels it, 4 deletes the route, 5 gives
     * the route to the squad named by the text and sends it on patrol, 6 opens the routes screen.
     */
    fun onRouteCmd(p: RouteCmdPayload, ctx: PayloadContext) = onServer(ctx) { player ->
        val level = player.serverLevel()
        // Routes are fetched for the player's current level, as squads are.
        val routes = RouteManager.get(level)
        // Parsed once up front; null when the text is not a UUID, and only actions 4 and 5 read
        // it.
        val routeId = p.routeId.toUuid()
        when (p.action) {
            // Recording state lives in RouteRecording, keyed by player, apart from the saved
            // routes in RouteManager.
            0 -> RouteRecording.start(player.uuid)
            // The reply carries the point count add returns and opens the finish screen; a miss
            // adds nothing and sends nothing.
            1 -> lookedAtBlock(player)?.let { sendToClient(player, OpenFinishRoutePayload(RouteRecording.add(player.uuid, it))) }
            // Only a non-null recording from finish is saved, under the player's id and the name
            // given in text.
            2 -> RouteRecording.finish(player.uuid)?.let { routes.add(player.uuid, p.text, it) }
            3 -> RouteRecording.cancel(player.uuid)
            // Only the owner may delete a route; someone else's route id is ignored.
            4 -> routes[routeId]?.takeIf { it.owner == player.uuid }?.let { routes.remove(it.id) }
            5 -> {
                val manager = SquadManager.get(level)
                // For this action text holds the squad id, not a route name.
                val squad = owned(manager, player, p.text) ?: return@onServer
                val route = routes[routeId]?.takeIf { it.owner == player.uuid } ?: return@onServer
                // The route id is stored on the squad first, so setOrder and issueCommand run on a
                // squad that already carries it.
                squad.routeId = route.id
                manager.setOrder(squad.id, SquadOrder.PATROL)
                manager.issueCommand(level, listOf(squad))
            }
            // Builds a fresh snapshot each time the screen is asked for, with the squad manager
            // fetched only here.
            6 -> sendToClient(player, OpenRoutesScreenPayload(routes(manager = SquadManager.get(level), routes = routes, player = player)))
        }
    }

    /** Stores the configuration of the barracks at [ConfigureBarracksPayload.pos]. */
    fun onConfigureBarracks(p: ConfigureBarracksPayload, ctx: PayloadContext) = onServer(ctx) { player ->
        Barracks.get(player.serverLevel()).configure(p.pos, player.uuid, p.config)
    }

    /**
     * Sends the queue of the barracks at the payload's position back to the sender, or nothing
     * when Barracks.queue has none for that position.
     */
    fun onRequestBarracksQueue(p: RequestBarracksQueuePayload, ctx: PayloadContext) = onServer(ctx) { player ->
        val queue = Barracks.get(player.serverLevel()).queue(p.pos) ?: return@onServer
        sendToClient(player, BarracksQueuePayload(p.pos, queue))
    }

    /**
     * A diplomacy command of the player's faction: 0 offers or accepts an alliance, 1 breaks it off,
     * and any other (2, the client's diplomacy key) only asks for the diplomacy screen.
     */
    fun onDiplomacyCmd(p: DiplomacyCmdPayload, ctx: PayloadContext) = onServer(ctx) { player ->
        val own = PlayerFactionRegistry.get(player.server).get(player.uuid) ?: return@onServer
        // Null when the ordinal is out of range or equals the player's own faction, so a command
        // aimed at his own faction ends the handler for actions 0 and 1.
        val other = SquadFaction.entries.getOrNull(p.faction)?.takeIf { it != own }
        when (p.action) {
            // Both 0 and 1 need another faction; without one the handler returns before any reply
            // is sent.
            0 -> Diplomacy.propose(player.server, own, other ?: return@onServer)
            1 -> Diplomacy.breakAlliance(player.server, own, other ?: return@onServer)
        }
        // Reached by 0 and 1 when they go through and by every other action directly, so the
        // screen opens with the standing as it is after the command.
        sendToClient(player, OpenDiplomacyPayload(Diplomacy.standing(own)))
    }

    /**
     * A command on the supply point at [SupplyCmdPayload.pos], carried out by the supply points; the
     * supply screen of a dock there shows what it came to.
     */
    fun onSupplyCmd(p: SupplyCmdPayload, ctx: PayloadContext) = onServer(ctx) { player ->
        val points = SupplyPoints.get(player.serverLevel())
        // The command runs first, so the screen data sent next reflects its result.
        points.command(player, p.pos, p.action, p.value)
        // The check uses the player's own level; when no SupplyBlockEntity stands at the position,
        // no reply is sent.
        if (player.level().getBlockEntity(p.pos) is SupplyBlockEntity) sendToClient(player, OpenSupplyScreenPayload(p.pos, points.screen(p.pos)))
    }

    /**
     * Hands the sending player to MapFeed.subscribe on the server thread, with no data read from
     * the client.
     */
    fun onMapSubscribe(ctx: PayloadContext) = onServer(ctx) { player -> MapFeed.subscribe(player) }

    /** Runs [work] on the server thread as the sending player; payloads from anyone else are dropped. */
    private fun onServer(ctx: PayloadContext, work: (ServerPlayer) -> Unit) {
        // enqueueWork defers the lambda, and the player is read inside it; a sender that is not a
        // ServerPlayer makes it do nothing.
        ctx.enqueueWork { (ctx.player() as? ServerPlayer)?.let(work) }
    }

    /** Changes the configuration kept on the squad tool the player holds ([SquadToolItem.carried]). */
    private fun onTool(ctx: PayloadContext, change: (CompoundTag) -> Unit) = onServer(ctx) { player ->
        SquadToolItem.carried(player)?.let { CustomData.update(DataComponents.CUSTOM_DATA, it) { tag -> change(tag) } }
    }

    /**
     * Any text UUID.fromString rejects becomes null instead of throwing, so a malformed id from
     * the client just ends the handler.
     */
    private fun String.toUuid(): UUID? = runCatching { UUID.fromString(this) }.getOrNull()

    /** The squad [id] when the player owns it. */
    private fun owned(manager: SquadManager, player: ServerPlayer, id: String): Squad? =
        id.toUuid()?.let { manager[it] }?.takeIf { it.owner == player.uuid }

    /** The block the player looks at, within [LOOK_REACH]. */
    internal fun lookedAtBlock(player: ServerPlayer): BlockPos? {
        val eye = player.eyePosition
        // OUTLINE hits blocks by their outline shape, and Fluid.NONE lets the ray pass through
        // water to the block beneath it.
        val hit = player.level().clip(
            ClipContext(eye, eye.add(player.lookAngle.scale(LOOK_REACH)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player),
        )
        // A miss gives null rather than the ray's end point, so no command acts on empty air.
        return if (hit.type == HitResult.Type.MISS) null else hit.blockPos
    }

    /** The living entity nearest the player along his look, short of the block he looks at. */
    private fun lookedAtEntity(player: ServerPlayer): Entity? {
        val eye = player.eyePosition
        val end = eye.add(player.lookAngle.scale(LOOK_REACH))
        // The same block ray as lookedAtBlock, used only to stop the entity search at the first
        // wall.
        val block = player.level().clip(ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player))
        // With no block hit, the search runs to the full reach.
        val reach = if (block.type == HitResult.Type.MISS) end else block.location
        // Candidates come from the box spanning eye and reach grown by 1, then each is kept only
        // if the ray crosses its own box grown by 0.3; the nearest crossing by squared distance
        // wins, so hits at 4 and 9 blocks give 16 and 81 and the first is chosen.
        return player.level()
            .getEntitiesOfClass(LivingEntity::class.java, net.minecraft.world.phys.AABB(eye, reach).inflate(1.0)) { it !== player && it.isAlive }
            .mapNotNull { e -> e.boundingBox.inflate(0.3).clip(eye, reach).orElse(null)?.let { e to it.distanceToSqr(eye) } }
            .minByOrNull { it.second }
            ?.first
    }

    /** The squad's kind, from which the screens tell the orders it may be given. */
    private fun CompoundTag.putKind(manager: SquadManager, squad: Squad) {
        // The same four predicates onHudOrderAll passes to SquadOrder.availableFor, so the flags
        // sent match what the server checks.
        putBoolean("Tank", manager.isTankSquad(squad))
        putBoolean("Mortar", manager.isMortarSquad(squad))
        putBoolean("Gunship", manager.isGunshipSquad(squad))
        putBoolean("Transport", manager.isTransportSquad(squad))
    }

    /** The snapshot the details screen shows: the squad, its soldiers and the squads it may merge into. */
    private fun details(manager: SquadManager, player: ServerPlayer, squad: Squad): CompoundTag = CompoundTag().apply {
        putString("Id", squad.id.toString())
        putString("Name", squad.name)
        putString("Faction", squad.faction.name)
        putInt("Order", squad.order.ordinal)
        putKind(manager, squad)
        // An empty string stands for no objective.
        putString("Objective", squad.objective?.toShortString() ?: "")
        // Written only when a barracks is set, so a reader sees the missing key as false.
        if (squad.barracks != null) putBoolean("Barracks", true)
        // The planner's strategy for the squad and its attack's phase, once it has them.
        NativeTactics.strategy(player.serverLevel(), squad.id)?.let { putString("Tactic", it.name) }
        // The phase comes from the first loaded member only; with none loaded no Phase key is
        // written.
        squad.members.firstNotNullOfOrNull { player.serverLevel().getEntity(it) as? NpcEntity }
            ?.let(NativeTactics::attackPhase)?.let { putString("Phase", it.name) }
        val members = ListTag()
        // Every member id is listed, loaded or not, so the list's length matches the Members count
        // ownSquads sends.
        for (id in squad.members) {
            val npc = player.serverLevel().getEntity(id) as? NpcEntity
            members.add(CompoundTag().apply {
                putUUID("Id", id)
                // An unloaded member gets only Id and Loaded false, since the return ends the
                // apply block here.
                putBoolean("Loaded", npc != null)
                if (npc == null) return@apply
                putString("Name", ExperienceRules.name(npc.uuid))
                putString("Role", npc.npcClass.name)
                putString("Rank", npc.rank.name)
                putDouble("Experience", npc.experience)
                // Next is left out when ExperienceRules.next returns null for the rank.
                ExperienceRules.next(npc.rank)?.let { putDouble("Next", it) }
                putFloat("Health", npc.health)
                putFloat("MaxHealth", npc.maxHealth)
                putInt("PrimaryAmmo", Ports.guns.roundsLeft(npc.primaryGun()))
                putInt("PistolAmmo", Ports.guns.roundsLeft(npc.sidearmWeapon))
            })
        }
        put("Members", members)
        val candidates = ListTag()
        for (other in manager.all()) {
            // A candidate must be another squad with the same owner and the same faction.
            if (other.id == squad.id || other.owner != player.uuid || other.faction != squad.faction) continue
            candidates.add(CompoundTag().apply {
                putString("Id", other.id.toString())
                putString("Name", other.name)
                putInt("Members", other.members.size)
                putString("Order", other.order.name)
            })
        }
        put("MergeCandidates", candidates)
        putString("MergeNote", "Moves every soldier of ${squad.name} into the chosen squad of the same faction; ${squad.name} is disbanded.")
    }

    /** The routes screen's data: the player's routes and the squads he may send on them. */
    private fun routes(manager: SquadManager, routes: RouteManager, player: ServerPlayer): CompoundTag = CompoundTag().apply {
        // Only the player's own routes, each with its point count.
        put("Routes", ListTag().also { list ->
            routes.all().filter { it.owner == player.uuid }.forEach { route ->
                list.add(CompoundTag().apply {
                    putString("Id", route.id.toString())
                    putString("Name", route.name)
                    putInt("Points", route.points.size)
                })
            }
        })
        put("Squads", ListTag().also { list ->
            manager.all().filter { it.owner == player.uuid }.forEach { squad ->
                list.add(CompoundTag().apply {
                    putString("Id", squad.id.toString())
                    putString("Name", squad.name)
                    // An empty string when the squad has no route.
                    putString("Route", squad.routeId?.toString() ?: "")
                })
            }
        })
    }
}
