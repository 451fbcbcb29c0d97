/*
 * Connects squad NPC state to air tactics: one helper keeps the NPC's target only if it is alive
 * and hostile, and the other turns a squad order into an air order.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.AirOrder
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.world.entity.LivingEntity

/** The NPC's current target, if it is alive and hostile to the NPC. */
internal fun hostileTarget(man: NpcEntity): LivingEntity? =
    man.target?.takeIf { it.isAlive && SquadTeams.isHostile(man, it) }

/**
 * A missing order maps to NONE, and any order without its own branch maps to OTHER.
 */
internal fun airOrder(order: SquadOrder?): AirOrder = when (order) {
    null -> AirOrder.NONE
    SquadOrder.ATTACK -> AirOrder.ATTACK
    SquadOrder.DEFEND -> AirOrder.DEFEND
    SquadOrder.PATROL -> AirOrder.PATROL
    SquadOrder.MOVE -> AirOrder.MOVE
    SquadOrder.RETREAT -> AirOrder.RETREAT
    else -> AirOrder.OTHER
}
