package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.tactics.ReinforcementMarch
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.tactics.TacticalContact
import com.ixrenex.squad.combat.tactics.TacticalMember
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadOrder
import kotlin.Pair
import java.util.UUID

class NativeTactics {

    private class World(private val operations: OperationRegistry,
                        private val snapshots: HashMap<UUID, TacticalSnapshot>,
                        // Reinforcement march: tick of the last incoming fire, and whether the squad is engaged.
                        private val reinforcementFire: HashMap<UUID, Long>,
                        private val reinforcementEngaged: HashMap<UUID, Boolean>,
                        // The march point tied to the squad's current pending command. A new command invalidates it.
                        private val reinforcementPoints: HashMap<UUID, Pair<UUID, Point3>>
    ) {
        /**
         * Planar distance that ignores y, for example (0,0) to (3,4) gives 5.0. An empty list
         * gives 0.0.
         */
        private fun nearest(points: List<Point3>, from: Point3): Double =
            points.minOfOrNull { point -> kotlin.math.hypot(point.x - from.x, point.z - from.z) } ?: 0.0

        private fun reinforcementEngaged(
            squad: UUID,
            contacts: List<TacticalContact>,
            members: List<TacticalMember>,
            now: Long
        ): Boolean {
            // The fire tick is only ever moved forward; a snapshot with no incoming fire leaves
            // the old tick in place.
            if (snapshots[squad]?.incoming?.isNotEmpty() == true) reinforcementFire[squad] = now
            val contactPoints = contacts.map { point(it.position) }
            val memberPoints = members.map { point(it.position) }
            val nearestContact = ReinforcementMarch.nearestContact(contactPoints, memberPoints)
            // A squad with no recorded incoming fire counts as Long.MAX_VALUE ticks since fire, so
            // it is never treated as recently fired upon.
            val ticksSinceFire = reinforcementFire[squad]?.let { now - it } ?: Long.MAX_VALUE
            val engaged = ReinforcementMarch.engaged(
                nearestContact,
                ticksSinceFire,
                reinforcementEngaged[squad] == true
            )
            // put returns the previous value, and that is null on a squad's first evaluation, so
            // the first result is always logged. After that, only changes are logged.
            if (reinforcementEngaged.put(squad, engaged) != engaged) {
                DebugFlags.log(LogGroup.ORDER,
                    "[htn] squad={} event=reinforcement_march engaged={} nearestContact={} ticksSinceFire={}",
                    squad, engaged, nearestContact?.let { "%.0f".format(it) }, ticksSinceFire)
            }
            return engaged
        }

        private fun reinforcementPoint(squad: UUID, from: Point3): Point3? {
            val pending = operations.pending(squad) ?: return null
            reinforcementPoints[squad]?.let { if (it.first == pending.command) return it.second }
            // The stale entry is dropped before recomputing, so a failed recompute leaves no point
            // from an older command.
            reinforcementPoints.remove(squad)
            val center = operations.operation(pending.operation)?.entry?.center ?: return null
            val point = ReinforcementMarch.marchPoint(center, from) ?: return null
            reinforcementPoints[squad] = pending.command to point
            return point
        }

        /**
         * This read-only lookup never computes a point. It gives null when nothing is cached for
         * the current pending command.
         */
        fun reinforcementPoint(squad: UUID): Point3? =
            operations.pending(squad)?.let { pending ->
                reinforcementPoints[squad]?.takeIf { it.first == pending.command }?.second
            }

        /**
         * The attack goal point when every squad attacks: the area control task's objective,
         * else the first squad's objective. Null when any squad is not attacking or no point is known.
         */
        private fun attackObjective(operation: UUID, squads: List<Squad>): Point3? {
            if (squads.any { it.order != SquadOrder.ATTACK }) return null
            currentAreaTask(operation)?.objective?.let { return it }
            return squads.first().objective?.center?.let { point(it) }
        }
    }
}
