package com.ixrenex.squad.squad

import com.ixrenex.squad.ai.coordination.TacticalOrder
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.SquadAreas
import com.ixrenex.squad.combat.SquadFormation
import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.experience.ExperienceAwards
import com.ixrenex.squad.vehicle.Helicopters
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

/**
 * Turns an ATTACK or RETREAT order into a standing order once most of the squad has reached
 * its objective.
 */
object OrderArrival {
    private const val INTERVAL_TICKS = 20

    fun tick(server: MinecraftServer) {
        // Checked once every 20 server ticks.
        if (server.tickCount % INTERVAL_TICKS != 0) return
        val mgr = SquadManager.get(server)
        for (squad in mgr.all()) {
            if (squad.order == SquadOrder.PATROL) patrol(server, mgr, squad)
            if (squad.order != SquadOrder.ATTACK && squad.order != SquadOrder.RETREAT) continue
            // Attacks are only handled here for gunship, transport, tank and mortar squads.
            if (squad.order == SquadOrder.ATTACK &&
                !mgr.isGunshipSquad(squad) && !mgr.isTransportSquad(squad) &&
                !mgr.isTankSquad(squad) && !mgr.isMortarSquad(squad)) continue
            // Transport squads on an attack are not handled here either.
            if (squad.order == SquadOrder.ATTACK && mgr.isTransportSquad(squad)) continue
            // A squad with a focus entity is not heading for a point.
            if (squad.focusEntity != null) continue
            val objective = squad.objective ?: continue
            // The block position is shifted to its horizontal centre, and y stays at the bottom of
            // the block.
            val point = Vec3(objective.x + 0.5, objective.y.toDouble(), objective.z + 0.5)
            val members = living(server, squad)
            // A squad with no loaded, living members keeps its order.
            if (members.isEmpty()) continue
            // The count feeds a three-quarter threshold. With 5 living members, 3 arrived gives 12
            // < 15 and the order stays, while 4 gives 16 and it passes.
            val arrived = members.count { npc ->
                val vehicle = npc.vehicle
                val landed = if (vehicle != null && Helicopters.isHelicopter(vehicle)) {
                    // A helicopter rider only counts once the helicopter is on the ground.
                    Helicopters.isGrounded(npc.level() as ServerLevel, vehicle)
                } else {
                    true
                }
                // The rally test applies only to retreating members on foot; riders and every
                // attacker use reachedPoint.
                landed && if (squad.order == SquadOrder.RETREAT && vehicle == null) {
                    // A member without a home centre rallies around the objective point.
                    val home = npc.homeCenter() ?: point
                    val rally = SquadAreas.rallySlot(npc, home)
                    // Close to the rally slot, or a little farther but already settled there.
                    npc.position().distanceTo(rally) <= 6.0 ||
                        npc.position().distanceTo(rally) <= 12.0 && NativeTactics.settledAtRally(npc)
                } else {
                    SquadFormation.reachedPoint(npc, point, squad.members.size)
                }
            }
            if (!mostArrived(arrived, members)) continue
            // An attack in contact with the enemy keeps its order.
            val now = members.first().level().gameTime
            // Contact means a member targets a living enemy, or a contact was seen within the last
            // 200 game ticks.
            val aware = members.any { npc ->
                npc.target?.let { it.isAlive && npc.isEnemy(it) } == true
            } || squad.tactics.contacts.values.any { now - it.seenAt <= 200L }
            // Contact holds only attacks, so a retreat that arrives under contact still converts.
            if (squad.order == SquadOrder.ATTACK && aware) {
                DebugFlags.log(
                    LogGroup.ORDER,
                    "{} event=arrival_held reason=enemy_contact arrived={} members={}",
                    squad.name, arrived, members.size,
                )
                continue
            }
            val previous = squad.order
            // Only an attacking gunship becomes MOVE. Every other arrival, including a retreating
            // gunship, becomes DEFEND.
            val newOrder = if (previous == SquadOrder.ATTACK && mgr.isGunshipSquad(squad)) SquadOrder.MOVE else SquadOrder.DEFEND
            DebugFlags.log(LogGroup.ORDER, "{} took its point ({}), order={}", squad.name, previous, newOrder)
            // Objective experience is awarded only for a completed attack, not for a retreat.
            if (previous == SquadOrder.ATTACK) ExperienceAwards.objective(server, squad)
            // A retreat command is complete once the squad has physically arrived.
            if (previous == SquadOrder.RETREAT && squad.command?.order == TacticalOrder.RETREAT) {
                mgr.completeCommand(squad.id, "physical_retreat_arrival")
            }
            mgr.setOrder(squad.id, newOrder)
            // A gunship switched to MOVE keeps the point as its objective.
            if (newOrder == SquadOrder.MOVE) mgr.setObjective(members.first().level() as ServerLevel, squad.id, objective)
            // A gunship reports a landing, and every other squad reports holding along with the
            // order it came from.
            if (newOrder == SquadOrder.MOVE) SquadReports.landing(server, squad) else SquadReports.holding(server, squad, previous)
        }
    }

    /**
     * A patrol with a route walks its points in turn, round and round: its objective stands on the
     * first point, and moves on to the next once three quarters of its living men reached it.
     */
    private fun patrol(server: MinecraftServer, mgr: SquadManager, squad: Squad) {
        val points = RouteManager.get(server)[squad.routeId]?.points?.map { it.above() }?.takeIf { it.isNotEmpty() } ?: return
        val at = points.indexOf(squad.objective)
        if (at >= 0) {
            val members = living(server, squad)
            val point = Vec3.atBottomCenterOf(points[at])
            if (members.isEmpty() || !mostArrived(members.count { SquadFormation.reachedPoint(it, point, squad.members.size) }, members)) return
        }
        squad.objective = points[(at + 1) % points.size]
        squad.objectiveDimension = server.overworld().dimension()
        DebugFlags.log(LogGroup.ORDER, "{} event=patrol_point index={} point={}", squad.name, (at + 1) % points.size, squad.objective)
        mgr.setDirty()
    }

    /** The squad's loaded, living members. */
    private fun living(server: MinecraftServer, squad: Squad): List<NpcEntity> =
        squad.members.mapNotNull { SquadManager.findEntity(server, it) as? NpcEntity }.filter { it.isAlive }

    /** At least three quarters of the living [members] have arrived. */
    private fun mostArrived(arrived: Int, members: List<NpcEntity>): Boolean = arrived * 4 >= members.size * 3
}
