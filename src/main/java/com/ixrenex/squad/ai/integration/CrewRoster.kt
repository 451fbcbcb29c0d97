package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.tactics.SupportCrew
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.entity.ai.MortarClaims
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.team.SquadTeams
import java.util.UUID
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * The mortar crews on one level, grouped by squad and by the tube they are assigned to.
 *
 * Crewmen without a tube are kept as single-man units when their squad already works a tube or a
 * free tube is in reach of them.
 */
class CrewRoster(private val level: ServerLevel) {

    private var units: Map<AgentId, CrewUnit> = emptyMap()
    private var byMan: Map<UUID, CrewUnit> = emptyMap()

    /** The last free-tube search per man: when it ran and what it found. */
    private val freeTubes = HashMap<UUID, Pair<Long, UUID?>>()

    fun collect(now: Long) {
        val men = NpcRegistry.all(level)
            .filter { it.npcClass == NpcClass.MORTAR && it.isAlive && !it.isRemoved && it.vehicle == null }
        // A tube that is being carried still belongs to its crew, even though it is not usable in the world.
        val carried = men.filter { it.holds(NpcActivity.CARRYING_MORTAR) }.mapNotNull { it.assignedMortarId }.toHashSet()
        // An assigned tube that is neither carried nor usable is treated as no tube, so the man is
        // grouped as tube-less.
        fun tubeOf(man: NpcEntity): UUID? = man.assignedMortarId?.takeIf { tube ->
            tube in carried || level.getEntity(tube)?.let { usable(man, it) } == true
        }

        val found = mutableListOf<CrewUnit>()
        // The squads that already have at least one man on a tube.
        val tubed = men.filter { tubeOf(it) != null }.mapNotNull { it.squadId }.toHashSet()
        // Men of the same squad with no tube share one group, and none of them is posted.
        for ((group, team) in men.groupBy { it.squadId to tubeOf(it) }) {
            val (squad, tube) = group
            // Men who already hold a place on this tube or carry one come first, then by UUID for a stable order.
            val crew = if (tube == null) {
                team
            } else {
                // compareBy puts false before true, so men with a claim on this tube or carrying
                // one sort ahead of the rest.
                team.sortedWith(
                    compareBy(
                        { MortarClaims.role(tube, it.uuid) == null && !it.holds(NpcActivity.CARRYING_MORTAR) },
                        { it.uuid },
                    ),
                )
            }
            // A tube takes at most two men. With four men on one tube, the two ranked first are
            // posted and the other two fall through to the single-man check below.
            val posted = if (tube == null) emptyList() else crew.take(2)
            if (posted.isNotEmpty()) found += crewUnit(posted.sortedBy { it.uuid }, squad, tube)
            // The rest stay as single-man units, but only if their squad has a tube or a free one is in reach.
            for (man in crew - posted.toSet()) {
                // A man without a squad is kept only if a free tube is in reach. This also drops
                // the extras from a full tube unless their squad already works a tube.
                if ((squad == null || squad !in tubed) && freeTube(man, now) == null) continue
                found += crewUnit(listOf(man), squad, null)
            }
        }
        // Both maps are rebuilt from scratch each call, so units from the last collect do not
        // carry over.
        units = found.associateBy { it.crew.agent }
        byMan = found.flatMap { unit -> unit.crew.members.map { it.id to unit } }.toMap()
        // Forget searches for men who are neither in a unit nor still among the mortar men.
        freeTubes.keys.removeIf { man -> man !in byMan && men.none { it.uuid == man } }
    }

    /** A tube this man can work: alive, operational, and not hostile to him. */
    fun usable(man: NpcEntity, tube: Entity): Boolean =
        tube.isAlive && Ports.vehicles.isOperational(tube) && !SquadTeams.isHostile(man, tube)

    /**
     * The nearest usable tube within 30 blocks that still has a place for this man. The result is
     * cached for FREE_TUBE_INTERVAL_TICKS before the search runs again.
     */
    fun freeTube(man: NpcEntity, now: Long): UUID? {
        // A cached null also counts, so a man who found nothing is not searched again for 40
        // ticks.
        freeTubes[man.uuid]?.takeIf { now - it.first < FREE_TUBE_INTERVAL_TICKS }?.let { return it.second }
        val range = 30.0
        // The box is a 60-block cube around the man. The distance check trims its corners to a
        // 30-block sphere.
        val found = Ports.mortars.within(level, AABB.ofSize(man.position(), range * 2, range * 2, range * 2)) {
            usable(man, it) && man.distanceToSqr(it) <= range * range && MortarClaims.hasPlace(it.uuid, man.uuid)
        }.minByOrNull { man.distanceToSqr(it) }?.uuid
        freeTubes[man.uuid] = now to found
        return found
    }

    /**
     * Sorting by agent id keeps the order the same between calls.
     */
    fun crews(squad: UUID?): List<SupportCrew> =
        units.values.filter { it.squad == squad }.map { it.crew }.sortedBy { it.agent.id }

    fun squads(): Set<UUID> = units.values.mapNotNullTo(HashSet()) { it.squad }

    fun unit(team: AgentId): CrewUnit? = units[team]

    fun unitOf(man: UUID): CrewUnit? = byMan[man]

    /** The squad a team belongs to, or its first member's id for a team without a squad. */
    fun groupOf(team: AgentId): UUID? = units[team]?.let { it.squad ?: it.crew.members.first().id }

    /** The average position of the squad's crewmen present in the level, or null if none are. */
    fun center(squad: UUID): Vec3? {
        val here = units.values.filter { it.squad == squad }
            .flatMap { it.crew.members }
            .mapNotNull { level.getEntity(it.id) }
        return here.takeIf { it.isNotEmpty() }
            ?.let { Vec3(it.map { man -> man.x }.average(), it.map { man -> man.y }.average(), it.map { man -> man.z }.average()) }
    }

    fun clear() {
        units = emptyMap()
        byMan = emptyMap()
        freeTubes.clear()
    }

    private companion object {
        const val FREE_TUBE_INTERVAL_TICKS = 40L
    }
}
