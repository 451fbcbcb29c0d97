/*
 * Redirects eligible squad members from their ordered point to a validated area center, and keeps
 * one state bundle per server level. Calls to home drive all of it. Every 20 ticks refresh
 * rebuilds requests from loaded NPCs and reconciles them into the layout, using ground to accept
 * or reject candidate centers. Every few ticks validate path-checks one unconfirmed area and, on
 * failure, asks the layout for another candidate. Confirmed, failures and unavailable are keyed by
 * squad id and reset when a squad's requested point or faction changes, and a point that keeps
 * failing is suppressed until it changes.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.combat.tactics.PositionPaths
import com.ixrenex.squad.combat.tactics.TacticalBudget
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.util.Terrain
import java.util.UUID
import java.util.WeakHashMap
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Coordinátor server ticku a navigačnej validácie. Hodnoty a geometriu area drží [SquadAreaLayout];
 * WeakHashMap uvoľní stav podľa životného cyklu levelu.
 */
object SquadAreas {

    /**
     * Per-level state. refreshAt and validateAt start at Long.MIN_VALUE, so the first home call in
     * a level runs both refresh and validate.
     */
    private class World {
        val layout = SquadAreaLayout()

        var refreshAt = Long.MIN_VALUE
        var validateAt = Long.MIN_VALUE
        /**
         * True only while validate builds a path, so a home call reached during that work won't
         * start a second validation.
         */
        var checking = false
        /**
         * Maps a squad id to the UUIDs of loaded members that passed the refresh filter; validate
         * and ground resolve live entities from it.
         */
        var members: Map<UUID, List<UUID>> = emptyMap()

        // Centrá area overené ako dosiahnuteľné.
        val confirmed = HashMap<UUID, Vec3>()
        /**
         * Counts failed path checks per squad; validate stops retrying an area once the count
         * reaches 8.
         */
        val failures = HashMap<UUID, Int>()
        // Suppression je väzbou na konkrétny requested anchor a zaniká zmenou rozkazu/pozície.
        val unavailable = HashMap<UUID, Vec3>()

        /**
         * Holds the last request per squad, compared on the next refresh to detect a changed point
         * or faction.
         */
        val origins = HashMap<UUID, SquadAreaRequest>()

        var cursor = 0  // round-robin cez čakajúce areas, aby jedna nedosiahnuteľná nevyhladovala ostatné
    }

    private val worlds = WeakHashMap<ServerLevel, World>()

    /**
     * Only NPCs of these classes are counted as members or redirected by home.
     */
    internal val roles = setOf(
        NpcClass.RIFLEMAN,
        NpcClass.SHOTGUNNER,
        NpcClass.MACHINE_GUNNER,
        NpcClass.SNIPER,
        NpcClass.GRENADIER,
        NpcClass.MEDIC,
        NpcClass.DRONE_OPERATOR,
        NpcClass.SCOUT,
    )

    /**
     * A squad qualifies when it defends, patrols or retreats with no focus entity, except a patrol
     * that follows a route.
     */
    internal fun eligible(squad: Squad): Boolean =
        squad.order in setOf(SquadOrder.DEFEND, SquadOrder.PATROL, SquadOrder.RETREAT) &&
            squad.focusEntity == null &&
            !(squad.order == SquadOrder.PATROL && squad.routeId != null)

    /**
     * Returns requested unchanged unless the layout holds an area whose request still matches both
     * requested and the squad's faction, so an area built for an older order point is never handed
     * out.
     */
    fun home(npc: NpcEntity, requested: Vec3): Vec3 {
        val squad = npc.currentSquad() ?: return requested
        val level = npc.level() as? ServerLevel ?: return requested
        if (!eligible(squad) || npc.npcClass !in roles || npc.vehicle != null) return requested
        val world = worlds.getOrPut(level) { World() }
        if (level.gameTime >= world.refreshAt) refresh(level, world)
        // Skipped while a validation is running, so nested calls don't start another path check.
        if (!world.checking && level.gameTime >= world.validateAt) validate(level, world)
        return world.layout.area(squad.id)
            ?.takeIf { it.request.point == requested && it.request.faction == squad.faction }
            ?.center
            ?: requested
    }

    /** Iba čítanie; nespúšťa server tick ani nemení area snapshot. */
    fun assigned(level: ServerLevel, squad: UUID): SquadArea? =
        worlds[level]?.layout?.area(squad)

    /** Rozloží členov squadu do mriežky okolo point-u podľa ich slotu. */
    fun rallySlot(npc: NpcEntity, point: Vec3): Vec3 {
        val squad = npc.currentSquad() ?: return point
        // A negative slot index is clamped to 0, and the squad's member count sizes the grid.
        return point.add(SquadFormation.gridOffset(npc.slotIndex(squad).coerceAtLeast(0), squad.members.size))
    }

    private fun refresh(level: ServerLevel, world: World) {
        // The next refresh is scheduled before any work, so refresh runs at most once per 20 game
        // ticks per level.
        world.refreshAt = level.gameTime + 20L
        val loadedNpcs = NpcRegistry.all(level)
            .filter { it.isAlive && it.vehicle == null && it.npcClass in roles && it.squadId != null }
        // The non-null assertion holds because the filter above drops NPCs without a squad id.
        val loaded = loadedNpcs.groupBy { it.squadId!! }
        world.members = loaded.mapValues { (_, values) -> values.map { it.uuid } }

        val requests = SquadManager.get(level).all()
            .filter(::eligible)
            .mapNotNull { squad ->
                val members = loaded[squad.id] ?: return@mapNotNull null
                // The first loaded member's orderCenter stands for the whole squad; no loaded
                // member or no order center means no request.
                val point = members.first().orderCenter() ?: return@mapNotNull null
                // A patrol gets patrolRadius + 2, and any other eligible order gets
                // perimeterRadius + 6.
                val radius = when (squad.order) {
                    SquadOrder.PATROL -> SquadFormation.patrolRadius(squad.members.size) + 2.0
                    else -> SquadFormation.perimeterRadius(squad.members.size) + 6.0
                }
                SquadAreaRequest(
                    squad.id,
                    squad.faction,
                    point,
                    radius,
                    squad.order == SquadOrder.PATROL,
                )
            }
        // Centers held before reconciliation, used below to detect and log reassignments.
        val before = requests.associate { it.squad to world.layout.area(it.squad)?.center }

        for (request in requests) {
            val old = world.origins.put(request.squad, request)
            // A squad seen for the first time also takes this branch, because a null old yields a
            // null point that differs from request.point.
            if (old?.point != request.point || old.faction != request.faction) {
                world.failures.remove(request.squad)
                world.confirmed.remove(request.squad)
                world.unavailable.remove(request.squad)
            }
        }
        world.origins.keys.retainAll(requests.mapTo(HashSet()) { it.squad })
        // Suppression lasts only while the same squad still requests the same point.
        world.unavailable.entries.removeIf { (squad, point) ->
            requests.none { it.squad == squad && it.point == point }
        }

        // Suppressed squads are left out of reconciliation, so no area is rebuilt from that point
        // until it changes.
        world.layout.reconcile(requests.filterNot { world.unavailable[it.squad] == it.point }) { request, point ->
            ground(level, world, request, point)
        }

        world.confirmed.keys.retainAll(requests.mapTo(HashSet()) { it.squad })
        // Confirmed was just trimmed to requesting squads, so in effect this keeps failure counts
        // only for squads still requesting.
        world.failures.keys.retainAll(world.confirmed.keys + requests.map { it.squad })
        for (request in requests) {
            val area = world.layout.area(request.squad) ?: continue
            // An area exactly on the requested point counts as reachable without any path check.
            if (area.center == request.point) world.confirmed[request.squad] = area.center
            if (before[request.squad] != area.center) {
                // A moved area starts its count at 0 if it had none. A first assignment leaves the
                // count absent, which validate reads as 0.
                if (before[request.squad] != null) world.failures.putIfAbsent(request.squad, 0)
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[area] squad={} event=assigned requested={} center={} radius={}",
                    request.squad,
                    request.point,
                    area.center,
                    area.request.radius,
                )
            }
        }
    }

    private fun ground(level: ServerLevel, world: World, request: SquadAreaRequest, candidate: Vec3): Vec3? {
        // The requested point is always accepted; only alternative candidates go through the
        // checks below.
        if (candidate == request.point) return candidate
        val members = world.members[request.squad].orEmpty()
            .mapNotNull { level.getEntity(it) as? NpcEntity }
        // Without a loaded member there is no entity for collision tests or squad data, so the
        // candidate is rejected.
        val actor = members.firstOrNull() ?: return null
        val contacts = actor.currentSquad()?.tactics?.contacts.orEmpty().values
            .filter { level.gameTime - it.seenAt <= 200L }
        // Rejects a candidate that is more than 3 blocks horizontally closer to any contact seen
        // in the last 200 ticks than the requested point is. Example: a contact 20 blocks from the
        // point makes a candidate 16 blocks away fail, since 16 < 17.
        if (
            contacts.any { contact ->
                candidate.subtract(contact.position).horizontalDistance() <
                    request.point.subtract(contact.position).horizontalDistance() - 3.0
            }
        ) return null
        val squad = actor.currentSquad()
        // Pri ústupe sa kandidát nesmie posunúť späť proti smeru od ťažiska squadu k bodu ústupu.
        if (squad?.order == SquadOrder.RETREAT) {
            val center = members.fold(Vec3.ZERO) { total, member -> total.add(member.position()) }
                .scale(1.0 / members.size)
            val velocity = request.point.subtract(center)
                .multiply(1.0, 0.0, 1.0)
                .normalize()
            // Example: a centroid at (0,y,0) and a point at (10,y,0) give direction (1,0,0). A
            // candidate at (6,y,0) has offset (-4,0,0) and dot −4 < −3, so it is rejected, while
            // (8,y,0) gives −2 and passes.
            if (candidate.subtract(request.point).dot(velocity) < -3.0) return null
        }
        // Candidates in unloaded chunks are rejected before any terrain lookup.
        if (!level.hasChunkAt(BlockPos.containing(candidate))) return null
        return Terrain.feetAt(level, candidate, 6) {
            // The box has the actor's width centered on the feet and sits 0.001 above them, so the
            // block stood on doesn't count as a collision. With bbWidth 0.6 it spans ±0.3.
            val clearance = actor.bbWidth / 2.0
            level.noCollision(
                actor,
                AABB(
                    it.x - clearance,
                    it.y + 0.001,
                    it.z - clearance,
                    it.x + clearance,
                    it.y + actor.bbHeight,
                    it.z + clearance,
                ),
            )
        }
    }

    private fun validate(level: ServerLevel, world: World) {
        // A short retry delay for early returns before a path check; it becomes 20 once a check
        // actually starts.
        world.validateAt = level.gameTime + 2L
        val pending = world.members.keys
            .mapNotNull { world.layout.area(it) }
            .filter {
                world.confirmed[it.request.squad] != it.center &&
                    (world.failures[it.request.squad] ?: 0) < 8
            }
        if (pending.isEmpty()) return
        // floorMod keeps the index in range even if the cursor wraps negative; for example, cursor
        // 4 with 3 pending picks index 1.
        val area = pending[Math.floorMod(world.cursor++, pending.size)]
        // The nearest member not busy with its role, resupply, cover, evasion, peeking or healing
        // runs the check; if none qualifies, nothing is checked this time.
        val actor = world.members[area.request.squad].orEmpty()
            .mapNotNull { level.getEntity(it) as? NpcEntity }
            .filter {
                !it.busyWithRole() &&
                    !it.holds(NpcActivity.RESUPPLY) &&
                    !it.holdsAny(
                        NpcActivity.COVER,
                        NpcActivity.EVADE,
                        NpcActivity.PEEK,
                        NpcActivity.HEAL,
                    )
            }
            .minByOrNull { it.position().distanceToSqr(area.center) }
            ?: return
        val paths = actor.navigation as? PositionPaths ?: return
        // If planning is unavailable or the budget is denied, the next attempt comes after the
        // 2-tick delay.
        if (!paths.canPlan || !TacticalBudget.path(actor)) return
        world.validateAt = level.gameTime + 20L
        world.checking = true
        try {
            val continuation = area.center.subtract(actor.position())
            // A center farther than 72 blocks is checked only at a standing spot found about 48
            // blocks along the way.
            val distant = continuation.length() > 72.0
            val shortTarget =
                if (distant) actor.position().add(continuation.normalize().scale(48.0))
                else area.center
            val feet = if (distant) {
                Terrain.feetAt(level, shortTarget, 6) { candidate ->
                    level.noCollision(actor, actor.getDimensions(actor.pose).makeBoundingBox(candidate))
                }
            } else {
                shortTarget
            }
            val path = feet?.let {
                TacticalBudget.measure(actor) {
                    paths.createPositionPath(setOf(PositionPaths.walkingNode(it)))
                }
            }
            // A reachable checkpoint for a distant area is only logged, so the area stays
            // unconfirmed and pending for a later check.
            if (path?.canReach() == true) {
                if (distant) {
                    DebugFlags.log(
                        LogGroup.ORDER,
                        "[area] squad={} event=approach_reachable center={} checkpoint={} remaining={}",
                        area.request.squad,
                        area.center,
                        feet,
                        continuation.length(),
                    )
                } else {
                    world.confirmed[area.request.squad] = area.center
                    DebugFlags.log(
                        LogGroup.ORDER,
                        "[area] squad={} event=reachable center={}",
                        area.request.squad,
                        area.center,
                    )
                }
            } else {
                world.failures.merge(area.request.squad, 1, Int::plus)
                // reject drops the current center and picks another through ground; next is null
                // when no candidate remains.
                val next = world.layout.reject(area.request.squad) { request, point ->
                    ground(level, world, request, point)
                }
                if (next != null) {
                    // Po vyčerpaní pokusov sa requested point potlačí až do jeho zmeny.
                    if ((world.failures[area.request.squad] ?: 0) >= 8) {
                        world.unavailable[area.request.squad] = area.request.point
                        // Setting refreshAt to now makes the next home call reconcile without the
                        // suppressed point.
                        world.refreshAt = level.gameTime
                    }
                } else {
                    // With no alternative left, the requested point is suppressed at once,
                    // whatever the failure count.
                    world.unavailable[area.request.squad] = area.request.point
                    world.refreshAt = level.gameTime
                }
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[area] squad={} event=unreachable previous={} next={} attempts={}",
                    area.request.squad,
                    area.center,
                    next?.center,
                    world.failures[area.request.squad],
                )
            }
        } finally {
            // Cleared in finally, so an exception during path planning can't leave validation
            // blocked.
            world.checking = false
        }
    }

    /**
     * Drops the state of every level, so the next home call rebuilds it from scratch.
     */
    fun clearAll() = worlds.clear()
}
