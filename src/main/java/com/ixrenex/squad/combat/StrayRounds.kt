/*
 * Tracks, per server level, every projectile with a living owner from join until leave, and raises
 * gunfire at the shooter as each one joins. On every server tick, live rounds are checked against
 * the level's NPCs. An NPC hostile to the shooter whose body centre comes within 4 blocks of a
 * round turns wary toward where the shooter stood when he fired, once per round. A level's entry
 * is dropped when it empties, and clearAll wipes everything.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import java.util.IdentityHashMap
import java.util.UUID

/**
 * Rounds in flight, per level: a fired round is heard at its muzzle, and each NPC hostile to the
 * shooter that a round passes close by turns wary toward where it was fired from.
 */
object StrayRounds {
    /** A round passing within this distance of an NPC is noticed. */
    private const val NEAR_MISS = 4.0

    /**
     * origin is the shooter's position when the round joined, not the round's spawn point. passed
     * holds the NPCs this round has already alerted.
     */
    private class Round(val entity: Projectile, val shooter: LivingEntity, val origin: Vec3) {
        val passed = HashSet<UUID>()
    }

    /**
     * Identity maps key on the level and entity objects themselves rather than on equals.
     */
    private val byLevel = IdentityHashMap<ServerLevel, MutableMap<Entity, Round>>()

    /** Tracks [entity] when it is a round fired by a living shooter on a server level. */
    fun join(entity: Entity, level: Level) {
        val server = level as? ServerLevel ?: return
        val round = entity as? Projectile ?: return
        // A projectile without a living owner is neither tracked nor heard.
        val shooter = round.owner as? LivingEntity ?: return
        byLevel.getOrPut(server) { IdentityHashMap() }[entity] = Round(round, shooter, shooter.position())
        Hearing.gunfire(server, shooter, shooter.position())
    }

    fun leave(entity: Entity, level: Level) {
        val server = level as? ServerLevel ?: return
        val rounds = byLevel[server] ?: return
        rounds.remove(entity)
        // An empty level entry is removed so tick does not visit it.
        if (rounds.isEmpty()) byLevel.remove(server)
    }

    /** Once a tick: the NPCs each live round is passing make it out. */
    fun tick(server: MinecraftServer) {
        for ((level, rounds) in byLevel) {
            // Rounds that died without a leave call are pruned here.
            rounds.values.removeIf { !it.entity.isAlive }
            if (rounds.isEmpty()) continue
            val npcs = NpcRegistry.all(level)
            for (round in rounds.values) {
                val at = round.entity.position()
                for (npc in npcs) {
                    if (npc === round.shooter || !npc.isAlive || npc.uuid in round.passed) continue
                    // Distance is taken to mid-body height and compared squared against 16.
                    if (npc.position().add(0.0, npc.bbHeight * 0.5, 0.0).distanceToSqr(at) > NEAR_MISS * NEAR_MISS) continue
                    // The distance check runs before the hostility check.
                    if (!SquadTeams.isHostile(npc, round.shooter)) continue
                    // The NPC is recorded before he is alerted, so one round warns each NPC at
                    // most once.
                    round.passed.add(npc.uuid)
                    npc.becomeWary(round.origin)
                }
            }
        }
        // Empty levels are removed after the loop, so byLevel is not changed while it is being
        // iterated.
        byLevel.values.removeIf { it.isEmpty() }
    }

    fun clearAll() {
        byLevel.clear()
    }
}
