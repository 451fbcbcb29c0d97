/*
 * Spawns NPCs and puts entities on scoreboard teams for tests. spawnNpc follows the create,
 * moveTo, finalizeSpawn, addFreshEntity sequence of a summoned entity, then empties the main hand
 * so each test chooses the weapons. join finds or creates the team on the entity's own level
 * scoreboard.
 */
package com.ixrenex.squad

import com.ixrenex.squad.entity.NeoForgeNpcEntity
import com.ixrenex.squad.init.NeoForgeEntities
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.MobSpawnType
import net.minecraft.world.item.ItemStack

/**
 * An NPC spawned as `/summon` does at ([x], 64, [z]) facing [yaw], on scoreboard [team] if named; added to the level
 * unless [add] is false. The pistol his kit issues is taken back, so each test arms its soldiers itself.
 */
fun spawnNpc(level: ServerLevel, x: Double, z: Double = 0.0, team: String? = null, yaw: Float = -90f, add: Boolean = true): NeoForgeNpcEntity {
    val npc = NeoForgeEntities.NPC.get().create(level)
    npc.moveTo(x, 64.0, z, yaw, 0f)
    // moveTo sets yRot only, so head rotation is set to match.
    npc.yHeadRot = yaw
    npc.finalizeSpawn(level, level.getCurrentDifficultyAt(npc.blockPosition()), MobSpawnType.COMMAND, null)
    // Must come after finalizeSpawn, which issues the kit; clearing earlier would be undone.
    npc.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
    // The team is joined before the NPC enters the level.
    if (team != null) join(npc, team)
    // With add false the caller gets an NPC not yet in the level.
    if (add) level.addFreshEntity(npc)
    return npc
}

/** Puts [entity] on the scoreboard team [team], made when missing. */
fun join(entity: Entity, team: String) {
    val board = entity.level().scoreboard
    // The team is created only when getPlayerTeam returns null, so repeated joins reuse one team.
    board.addPlayerToTeam(entity.scoreboardName, board.getPlayerTeam(team) ?: board.addPlayerTeam(team))
}
