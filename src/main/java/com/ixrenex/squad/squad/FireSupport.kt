package com.ixrenex.squad.squad

import com.ixrenex.squad.ai.tactics.CommandOutcome
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import kotlin.math.hypot

/** The shared queries for mortar/helicopter support seeing the fight. */
object FireSupport {
    /** Number of preparation salvos a mortar fires. */
    const val PREPARATION_SALVOS = 5

    /** Horizontal distance within which an infantry member counts as having reached the objective. */
    const val ARRIVED_RADIUS = 48.0

    /**
     * The infantry squads this support squad works with: other squads attacking under the same
     * active command, excluding tank, mortar, gunship and transport squads.
     */
    fun infantry(level: ServerLevel, squad: Squad): List<Squad> {
        // A support squad with no command, or whose command is not ACTIVE, has no infantry
        // partners, so the list is empty.
        val command = squad.command?.takeIf { squad.commandOutcome == CommandOutcome.ACTIVE }?.id ?: return emptyList()
        val manager = SquadManager.get(level)
        return manager.all().filter {
            // A partner must share the command id, be ACTIVE itself and be on ATTACK; the asking
            // squad never counts itself.
            it.id != squad.id && it.command?.id == command && it.commandOutcome == CommandOutcome.ACTIVE &&
                it.order == SquadOrder.ATTACK && !manager.isTankSquad(it) && !manager.isMortarSquad(it)
                && !manager.isGunshipSquad(it) && !manager.isTransportSquad(it)
        }
    }

    /**
     * Whether this support squad shares its active command with another squad that is not a
     * mortar, tank or transport squad.
     */
    fun partnered(level: ServerLevel, squad: Squad): Boolean {
        val command = squad.command?.takeIf { squad.commandOutcome == CommandOutcome.ACTIVE }?.id ?: return false
        val manager = SquadManager.get(level); return manager.all().any {
            // Unlike infantry(), gunship squads and squads on any order count as partners here.
            it.id != squad.id && it.command?.id == command && it.commandOutcome == CommandOutcome.ACTIVE &&
                !manager.isMortarSquad(it) && !manager.isTankSquad(it) && !manager.isTransportSquad(it)
        }
    }

    /**
     * True while the partnered infantry has living members and none of them is within
     * [ARRIVED_RADIUS] of the objective yet.
     */
    fun infantryApproaching(level: ServerLevel, squad: Squad): Boolean {
        val objective = squad.objective?.center ?: return false
        // Members that are not loaded, are not NpcEntity, or are dead are dropped before the
        // distance test.
        val members = infantry(level, squad).flatMap { it.members }.mapNotNull { level.getEntity(it) as? NpcEntity }
            .filter { it.isAlive }
        // With no living infantry members the result is false, not vacuously true.
        return members.isNotEmpty() && members.none { horizontal(it.position(), objective) <= ARRIVED_RADIUS }
    }

    /**
     * Height is ignored, so a member 40 blocks away horizontally and 30 blocks below counts as 40.
     */
    private fun horizontal(a: Vec3, b: Vec3) = hypot(a.x - b.x, a.z - b.z)
}
