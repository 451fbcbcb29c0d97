/*
 * Links hostile mobs and squad NPCs for targeting. threatens says whether a monster is after an
 * NPC or free to turn on him. nearestNpc runs the level's nearest-entity choice over the living
 * NPCs in an area, as a mob's target goal does for players.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.targeting.TargetingConditions
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.phys.AABB

/** Hostile mobs and the squad NPCs: which mobs threaten an NPC, and which NPC a mob would hunt. */
object HostileMobs {
    /** Whether [mob] is a hostile mob after [npc], or free to turn on him. */
    fun threatens(mob: Mob, npc: NpcEntity): Boolean =
        mob is Enemy && mob.isAlive && (mob.target === npc || (mob.target == null && mob.canAttack(npc)))

    /**
     * The nearest squad NPC in [area] that [mob] could target under [conditions], searched as
     * the mob's own target goal searches for players.
     */
    fun nearestNpc(mob: Mob, conditions: TargetingConditions, area: AABB): LivingEntity? {
        val level = mob.level()
        // Candidates are fetched by class first. The level then picks the nearest one that meets
        // [conditions], measured from the mob's eye height, and returns null when none does.
        return level.getNearestEntity(
            level.getEntitiesOfClass(NpcEntity::class.java, area) { it.isAlive },
            conditions, mob, mob.x, mob.eyeY, mob.z,
        )
    }
}
