package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.DroneFacts
import com.ixrenex.squad.ai.tactics.DroneHold
import com.ixrenex.squad.ai.tactics.StrikeDuty
import com.ixrenex.squad.ai.tactics.StrikeOptions
import com.ixrenex.squad.ai.tactics.StrikePoint
import com.ixrenex.squad.ai.tactics.StrikeSource
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Per-operator drone stations and the facts they give the planner.
 */
class DroneWorld(private val level: ServerLevel) {
    private val stations = HashMap<UUID, DroneStation>()

    /** The operator's station, created on first use. */
    fun station(npc: NpcEntity): DroneStation = stations.getOrPut(npc.uuid) { DroneStation(npc) }

    /**
     * Adds the operator's drone facts to [facts]. [planCovers] keeps his current activity from
     * holding him back.
     */
    fun manFacts(
        facts: FactSnapshot,
        npc: NpcEntity,
        team: LivingEntity?,
        planCovers: Boolean,
    ): FactSnapshot {
        val keeper = station(npc)
        return facts
            .observe(DroneFacts.AIRBORNE, keeper.airborne)
            .observe(DroneFacts.HOLD, hold(npc, keeper, planCovers))
            .observe(
                DroneFacts.OPTIONS,
                options(npc, keeper, team),
            ).let { snapshot ->
                val airborne = keeper.flying ?: return@let snapshot
                // FLYING is observed only while a drone is airborne; otherwise the snapshot
                // carries no FLYING fact.
                snapshot.observe(DroneFacts.FLYING, strikePoint(airborne))
            }
    }

    /** Why this operator should not send a machine. */
    private fun hold(
        npc: NpcEntity,
        keeper: DroneStation,
        planCovers: Boolean,
    ): DroneHold =
        when {
            // Orders win before anything else.
            npc.currentSquad()?.order == SquadOrder.RETREAT -> DroneHold.RETREAT
            // Branches are tried top to bottom and the first match wins, so a retreating operator
            // reports RETREAT even with no drones left.
            npc.dronesLeft <= 0 -> DroneHold.NO_DRONES
            keeper.coolingDown -> DroneHold.COOLDOWN
            keeper.threatened() -> DroneHold.THREAT
            // These activities count as BUSY only when the current plan does not already cover
            // them.
            !planCovers && npc.holdsAny(NpcActivity.COVER, NpcActivity.EVADE, NpcActivity.PEEK, NpcActivity.HEAL) ->
                DroneHold.BUSY
            else -> DroneHold.NONE
        }

    /**
     * What the fleet can strike right now, and where.
     */
    private fun options(
        npc: NpcEntity,
        keeper: DroneStation,
        team: LivingEntity?,
    ): StrikeOptions {
        // Keeps the sources in the order they are offered below.
        val choices = LinkedHashMap<StrikeSource, StrikePoint>()
        fun offer(
            source: StrikeSource,
            target: StrikeTarget?,
        ) {
            // A missing, out-of-range or unstrikable target adds nothing for its source.
            if (target == null ||
                !keeper.inLaunchRange(target.pos) ||
                !keeper.strikable(target)
            ) {
                return
            }
            choices[source] = strikePoint(target)
        }

        // The focus and objective are read live from the squad.
        val squad = npc.currentSquad()
        // Focus and objective are offered only under an ATTACK order; the focus must also be a
        // living entity that is still alive.
        if (squad?.order == SquadOrder.ATTACK) {
            squad.focusEntity?.let { id ->
                (level.getEntity(id) as? LivingEntity)
                    ?.takeIf { it.isAlive }
                    ?.let { offer(StrikeSource.FOCUS, StrikeTarget(it.uuid, it.position())) }
            }
            squad.objective?.let { objective ->
                offer(StrikeSource.OBJECTIVE, keeper.reportedAt(objective.center, 48.0))
            }
        }
        team?.let { offer(StrikeSource.TEAM, StrikeTarget(it.uuid, it.position())) }
        offer(StrikeSource.SPOTTED, keeper.spotted())
        // While the squad holds recon sightings, no reported strike is offered; the choices
        // gathered above are kept.
        if (!NativeTactics.holdsReconSightings(level, squad?.id)) {
            offer(StrikeSource.REPORTED, keeper.reported())
        }
        return if (choices.isEmpty()) StrikeOptions.NONE else StrikeOptions(choices)
    }

    /** Builds the strike action for this operator's station. */
    fun action(
        duty: StrikeDuty,
        npc: NpcEntity,
    ): StrikeAction = StrikeAction(duty, station(npc), ::target)

    /** Turns a strike point into a target: a living entity at its position, else the point itself. */
    internal fun target(point: StrikePoint): StrikeTarget {
        val flesh =
            point.entity
                ?.let { level.getEntity(it) as? LivingEntity }
                ?.takeIf { it.isAlive }
        // A dead or missing entity falls back to the point's block coordinates: (3, 64, -7)
        // becomes (3.0, 64.0, -7.0), the block's corner rather than its centre.
        val pos =
            flesh?.position()
                ?: Vec3(point.at.x, point.at.y, point.at.z)
        return StrikeTarget(point.entity, pos)
    }

    /** Keeps this operator's drone flying, if he has a station and still operates. */
    fun keepFlying(npc: NpcEntity) {
        // Never creates a station; an operator without one is left alone.
        val keeper = stations[npc.uuid] ?: return
        if (!operates(npc)) return
        keeper.keepFlying()
    }

    /** Aborts stations whose operator no longer operates; drops those whose operator is gone or dead. */
    fun sweep() {
        stations.entries.removeIf { (uuid, keeper) ->
            val npc = level.getEntity(uuid) as? NpcEntity
            if (npc == null || !operates(npc)) {
                keeper.abort()
            }
            // A living operator who no longer operates, such as one in a vehicle, is aborted but
            // keeps his station; only missing or dead operators are removed.
            npc == null || !npc.isAlive
        }
    }

    fun clear() {
        stations.values.forEach { it.abort() }
        stations.clear()
    }

    /**
     * teamTarget counts what each other teammate targets. The most votes win, and the nearest
     * target breaks ties: two teammates on A and one on B gives A. No live hostile targets gives
     * null.
     */
    companion object {
        /** Whether [npc] still operates a machine: a drone operator, alive, on foot, and not dug in. */
        fun operates(npc: NpcEntity): Boolean =
            npc.npcClass == NpcClass.DRONE_OPERATOR &&
                npc.vehicle == null &&
                npc.isAlive &&
                !npc.holds(NpcActivity.DUG_IN)

        /** The live hostile target most of the team is on; ties go to the one nearest [npc]. */
        fun teamTarget(
            npc: NpcEntity,
            team: Collection<NpcEntity>,
        ): LivingEntity? =
            team
                .asSequence()
                .filter { it !== npc }
                .mapNotNull { it.target?.takeIf { food -> food.isAlive && SquadTeams.isHostile(npc, food) } }
                .groupingBy { it }
                .eachCount()
                .entries
                .maxWithOrNull(compareBy<Map.Entry<LivingEntity, Int>> { it.value }.thenByDescending { npc.distanceToSqr(it.key) })
                ?.key
    }
}
