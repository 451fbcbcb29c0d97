package com.ixrenex.squad.map

import com.ixrenex.squad.ai.coordination.ObjectiveKey
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.TeamAwareness
import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.network.MapFeedPayload
import com.ixrenex.squad.network.sendToClient
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.squad.RouteManager
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.team.Diplomacy
import com.ixrenex.squad.team.SquadTeams
import com.ixrenex.squad.vehicle.Helicopters

import java.util.UUID

import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level

/**
 * Push feed for the tactical map: subscribed players are sent a
 * [com.ixrenex.squad.network.MapFeedPayload] (squads, loose men, vehicles,
 * known enemy contacts) every [INTERVAL_TICKS] ticks.
 */
object MapFeed {
    private const val INTERVAL_TICKS = 20
    private val subscribers = HashSet<UUID>()

    fun subscribe(player: ServerPlayer) {
        subscribers.add(player.uuid)
        DebugFlags.log(LogGroup.MAP, "{} subscribed to the map feed", player.gameProfile.name)
    }

    /**
     * Takes a UUID so a player can be dropped after they are no longer online.
     */
    fun unsubscribe(player: UUID) {
        subscribers.remove(player)
    }

    /**
     * Last goal trace per squad, so map-debug logging only fires when a
     * squad's goal *changes*, not every second.
     */
    private val goalTraces = HashMap<UUID, String>()

    fun clearAll() {
        subscribers.clear()
        goalTraces.clear()
    }

    fun tick(server: MinecraftServer) {
        // Runs once per second at 20 ticks, and does nothing while nobody is subscribed.
        if (subscribers.isEmpty() || server.tickCount % INTERVAL_TICKS != 0) return
        val factions = PlayerFactionRegistry.get(server)
        for (player in server.playerList.players) {
            if (player.uuid !in subscribers) continue
            // Players with no faction get no feed, even when subscribed.
            val faction = factions.get(player.uuid) ?: continue
            sendToClient(player, MapFeedPayload(build(server, player, faction)))
        }
    }

    private fun build(server: MinecraftServer, player: ServerPlayer, viewerFaction: SquadFaction): CompoundTag {
        return build(server, player.serverLevel(), player.uuid, viewerFaction)
    }

    /**
     * Snapshot of the map for [viewer] in [level].
     */
    fun build(
        server: MinecraftServer,
        level: ServerLevel,
        viewer: UUID,
        viewerFaction: SquadFaction,
    ): CompoundTag {
        val sides = Diplomacy.alliesOf(viewerFaction)
        val out = CompoundTag()
        out.putString("Dim", level.dimension().location().toString())
        // The viewer's own faction.
        out.putInt("DefaultFaction", viewerFaction.ordinal)

        val squads = SquadManager.get(server)
        val routes = RouteManager.get(server)
        val squadList = ListTag()
        val inSquad = HashSet<UUID>()
        val showAll = DebugFlags.mapShowsAll
        // The sides the viewer may see on every layer: its allies (every side
        // in map-debug mode), plus the sides of the viewer's own squads.
        val shown = if (showAll) {
            SquadFaction.entries.toMutableSet()
        } else {
            sides.toMutableSet<SquadFaction>()
        }
        // This runs before the squad loop, so a non-allied faction the viewer owns a squad in
        // becomes visible for other owners' squads, loose men and vehicles too.
        for (s in squads.all()) if (s.owner == viewer) shown.add(s.faction)
        for (s in squads.all()) {
            if (s.owner != viewer && s.faction !in shown) continue
            // A squad whose men are all dead has an empty roster and is drawn at its last sighting.
            if (s.members.isEmpty() && s.lastSeen == null) continue
            val npcs = s.members.mapNotNull { level.getEntity(it) as? NpcEntity }.filter { it.isAlive }
            // All roster members are added, including unloaded ones, so none of them
            // reappear in the loose layer.
            inSquad.addAll(s.members)
            // A squad without loaded live members is drawn at its last
            // sighting, and only in that sighting's dimension; with no last
            // sighting there is nowhere to draw it.
            val asleep = npcs.isEmpty()
            val ghost = s.lastSeen
            if (asleep) {
                if (ghost == null) continue
                // A missing sighting dimension is read as the overworld.
                if ((s.lastSeenDim ?: Level.OVERWORLD) != level.dimension()) continue
            }
            val t = CompoundTag()
            t.putBoolean("Asleep", asleep)
            t.putUUID("Id", s.id)
            t.putString("Name", s.name)
            // Factions go over the wire by ordinal, so reordering SquadFaction changes what the
            // client reads.
            t.putInt("F", s.faction.ordinal)
            t.putBoolean("Own", s.owner == viewer)
            t.putString("Order", s.order.name)
            t.putBoolean("Mortar", squads.isMortarSquad(s))
            t.putBoolean("Tank", squads.isTankSquad(s))
            t.putBoolean("Gunship", squads.isGunshipSquad(s))
            t.putBoolean("Transport", squads.isTransportSquad(s))
            // Asleep squads report their roster size. Others count only loaded live members.
            t.putInt("N", if (asleep) s.members.size else npcs.size)
            // Asleep squads use the last sighting; others the centroid of
            // their live members.
            if (asleep) {
                t.putInt("X", ghost!!.x)
                t.putInt("Z", ghost.z)
            } else {
                // Centroid of the live members, truncated toward zero. For x of 10.0 and 13.0 this
                // gives 11, and -0.5 gives 0.
                t.putInt("X", (npcs.sumOf { it.x } / npcs.size).toInt())
                t.putInt("Z", (npcs.sumOf { it.z } / npcs.size).toInt())
            }
            // Owned squads reveal their men over the map; enemy squads never do.
            if (s.owner == viewer && npcs.isNotEmpty()) {
                // Flat pairs x0, z0, x1, z1, ... in block coordinates.
                t.putIntArray("Men", npcs.flatMap { listOf(it.blockX, it.blockZ) }.toIntArray())
            }
            s.objective?.let { o -> t.putIntArray("Obj", intArrayOf(o.x, o.y, o.z)) }
            // The point the squad actually works toward: an area operation in
            // this dimension leads, then the tactical objective, then the
            // plain objective.
            val operation = NativeTactics.operationOf(level, s.id)
            val goal = (operation?.objective as? ObjectiveKey.Area)
                ?.takeIf { it.dimension == level.dimension().location().toString() }
                ?.let { BlockPos(it.x, it.y, it.z) }
                ?: s.tacticalObjective
                ?: s.objective
            goal?.let {
                t.putIntArray("Goal", intArrayOf(it.x, it.y, it.z))
                val order = operation?.order
                t.putString(
                    "GoalOrder",
                    if (order != null && order != s.order.tactical()) order.name else s.order.name,
                )
            }
            // Barrage squads carry the radius of their zone.
            if (s.order == SquadOrder.BARRAGE) t.putInt("Zone", 40)
            // Patrolling squads carry their route as x/z pairs.
            if (s.order == SquadOrder.PATROL) {
                val routePoints = routes.get(s.routeId)?.points
                if (routePoints != null) {
                    t.putIntArray("Route", routePoints.flatMap { listOf(it.x, it.z) }.toIntArray())
                }
            }
            // The squad's barracks, when it lies in this dimension.
            s.barracks?.let { b ->
                if (b.dimension == level.dimension()) {
                    t.putIntArray("Barracks", intArrayOf(b.pos.x, b.pos.z))
                }
            }
            // Bitmask of the factions allied with the squad.
            val allies = Diplomacy.alliesOf(s.faction).fold(0) { acc, f -> acc or (1 shl f.ordinal) }
            t.putInt("Allies", allies)
            if (DebugFlags.on(LogGroup.MAP) && s.owner == viewer) {
                // One line per squad *change* of goal, not per 1s tick: states
                // the drawn point, its order and where the point came from — an
                // operation, the tactical point, or plain objective.
                val key = goal?.toShortString()
                val drawn = operation?.order ?: s.order
                val source = when {
                    goal == null -> "none"
                    operation?.objective is ObjectiveKey.Area -> "operation"
                    s.tacticalObjective != null -> "tactical"
                    else -> "objective"
                }
                val trace = "goal=$key order=$drawn source=$source operation=${operation?.id}"
                // put returns the previous trace, so the line logs on a squad's first snapshot and
                // then only when the trace text differs from the last one stored.
                if (goalTraces.put(s.id, trace) != trace) {
                    DebugFlags.log(LogGroup.MAP, "join-goal squad={} name={} {}", s.id, s.name, trace)
                }
            }
            squadList.add(t)
        }
        out.put("Squads", squadList)

        // Loose men: side known and not in a squad. Seated loose men are left
        // out of this layer.
        val loose = ListTag()
        for (npc in NpcRegistry.all(level)) {
            // The uuid check also excludes men listed in squads the viewer cannot see.
            if (!npc.isAlive || npc.uuid in inSquad || npc.vehicle != null) continue
            val side = SquadTeams.factionOf(npc) ?: continue
            if (side !in shown) continue
            loose.add(point(side, npc))
        }
        out.put("Loose", loose)

        // Live vehicles with a side (their current passengers say whose), so
        // helicopters read apart from ground transport.
        val known = shown.flatMap { TeamAwareness.knownContacts(it, level.gameTime) }.toSet()
        val vehicles = ListTag()
        val contacts = ListTag()
        // Shared by both layers. A vehicle already drawn as a shown side's vehicle is not drawn
        // again as an enemy contact, and several known enemies in one vehicle yield a single
        // marker.
        val emitted = HashSet<UUID>()
        for (e in level.allEntities) {
            if (!Ports.vehicles.isVehicle(e) || !e.isAlive) continue
            // The first passenger with a known side decides whose vehicle it is.
            val crew = e.passengers.firstNotNullOfOrNull { SquadTeams.sideOf(it) } ?: continue
            if (crew !in shown) continue
            val v = point(crew, e)
            v.putBoolean("Air", Helicopters.isHelicopter(e))
            vehicles.add(v)
            emitted.add(e.uuid)
        }

        // Believed enemy sightings: live contacts the shown sides currently
        // know. A person seated in a vehicle is drawn as ONE vehicle marker
        // (plain/air) — never a vehicle plus the driver on top of it at the
        // same spot.
        for (id in known) {
            val ent = level.getEntity(id) ?: continue
            if (!ent.isAlive) continue
            val side = SquadTeams.sideOf(ent) ?: continue
            // Contacts belonging to a side the viewer already sees are not enemies here.
            if (side in shown) continue
            val vehicle = ent.vehicle?.takeIf { Ports.vehicles.isVehicle(it) }
            if (vehicle != null) {
                // add returns false when the vehicle is already in the set, so the marker is
                // emitted once per vehicle.
                if (emitted.add(vehicle.uuid)) {
                    val c = point(side, vehicle)
                    // Kind is 0 for a person on foot, 1 for a ground vehicle and 2 for a
                    // helicopter.
                    c.putInt("Kind", if (Helicopters.isHelicopter(vehicle)) 2 else 1)
                    contacts.add(c)
                }
                continue
            }
            val c = point(side, ent)
            c.putInt("Kind", 0)
            contacts.add(c)
        }
        out.put("Vehicles", vehicles)
        out.put("Enemies", contacts)
        return out
    }

    /**
     * Block coordinates and the side's ordinal. Shared shape for loose men, vehicles and contacts.
     */
    private fun point(side: SquadFaction, e: Entity): CompoundTag {
        val t = CompoundTag()
        t.putInt("F", side.ordinal)
        t.putInt("X", e.blockX)
        t.putInt("Z", e.blockZ)
        return t
    }
}
