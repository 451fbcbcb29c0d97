/*
 * Picks a member's aim: the task's observed aim when it uses one, then a living enemy target, then
 * the task focus point.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.entity.NpcEntity
import java.util.UUID
import net.minecraft.world.phys.Vec3

data class TacticalAim(
    val target: UUID?,
    val position: Vec3,
    val eye: Vec3,
) {
    companion object {
        fun resolve(entity: NpcEntity, task: TacticalTask): TacticalAim? {
            if (task.usesObservedAim) return task.observedAim
            val target = entity.target
                ?.takeIf { it.isAlive && entity.isEnemy(it) }
                ?.let { TacticalAim(it.uuid, it.position(), it.eyePosition) }
            return choose(target, task.focus)
        }

        /**
         * A sector fallback has no target id and puts the eye 1.5 blocks above the point.
         */
        fun choose(current: TacticalAim?, sector: Vec3?) =
            current ?: sector?.let { TacticalAim(null, it, it.add(0.0, 1.5, 0.0)) }
    }
}
