/*
 * Turns a crew's chosen FireTarget into a laid tube. fire is throttled through the CrewHand; it
 * resolves the target to a block, shifts that block for a barrage and refuses if friends stand
 * near. It then aims through the mortar port, credits the operator and counts preparation salvos
 * in the world's ledger. The barrage spot and the friend check are cached in the hand, keyed by
 * target key and by aim block.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.FireSource
import com.ixrenex.squad.ai.tactics.FireTarget
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.experience.ExperienceAwards
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import java.util.UUID

/**
 * How a crew's operator lays its tube: where a fire target lies, a barrage walked round the
 * objective, and no shell sent where friends stand. The aim state lives in the [hand].
 */
internal class TubeLaying(
    private val npc: NpcEntity,
    private val hand: CrewHand,
    private val world: FireSupportWorld,
) {
    private val level = npc.level() as ServerLevel

    /** The block [target] lies on: the squad's objective for an order, else the living entity its key names. */
    fun resolve(target: FireTarget): BlockPos? = when (target.source) {
        // Order fire uses the operator's own current squad objective, so with no squad it resolves
        // to null.
        FireSource.ORDER_BARRAGE, FireSource.ATTACK_PREPARATION -> npc.currentSquad()?.objective
        else -> (level.getEntity(UUID.fromString(target.key)) as? LivingEntity)?.takeIf { it.isAlive }?.blockPosition()
    }

    /**
     * Lays [tube] on [target] every [AIM_TICKS]; the shell the loader drops then flies there, and its
     * blast is credited to him ([ExperienceAwards.launchedBy]). A
     * barrage shifts its aim round the objective, and a laid preparation shell counts a salvo.
     */
    fun fire(tube: Entity, target: FireTarget, now: Long) {
        if (now < hand.nextAimTick) return
        // Set before resolving, so a target that cannot be placed is tried again only after 20
        // ticks.
        hand.nextAimTick = now + AIM_TICKS
        val centre = resolve(target) ?: return
        val aim = if (target.source == FireSource.ORDER_BARRAGE) barrage(centre, target.key, now) else centre
        // The friend check runs first, so a tube is never laid where friends stand; a refused aim
        // skips both the credit and the salvo count.
        if (friendsAt(aim, now) || !Ports.mortars.aim(tube, aim.center)) return
        ExperienceAwards.launchedBy(tube, npc)
        DebugFlags.log(LogGroup.FIRE_SUPPORT, "{} event=tube_laid tube={} target={} aim={}", npc.uuid, tube.uuid, target.source, aim.toShortString())
        // A salvo is counted only when a shell is in the tube at the moment of laying.
        if (target.source == FireSource.ATTACK_PREPARATION && Ports.mortars.hasShell(tube)) {
            npc.currentSquad()?.let { world.preparation.fired(it.id, target.key) }
        }
    }

    /** The barrage aim for [key]: a spot in the zone round [centre], moved every [BARRAGE_SHIFT_TICKS]. */
    private fun barrage(centre: BlockPos, key: String, now: Long): BlockPos {
        // The spot is reused only for the same key and until its shift time; a new key moves it at
        // once.
        val kept = hand.barrageAim?.takeIf { hand.barrageFor == key && now < hand.nextBarrageShift }
        if (kept != null) return kept
        val spread = BARRAGE_ZONE * 2 + 1
        // Each offset runs from -12 to 12: nextInt(25) returning 0 gives -12, and returning 24
        // gives 12.
        val aim = centre.offset(npc.random.nextInt(spread) - BARRAGE_ZONE, 0, npc.random.nextInt(spread) - BARRAGE_ZONE)
        hand.barrageAim = aim
        hand.barrageFor = key
        hand.nextBarrageShift = now + BARRAGE_SHIFT_TICKS
        return aim
    }

    /** Whether anyone not hostile to the crew stands within [DANGER_RADIUS] of [aim]; kept for [FRIENDLY_CHECK_TICKS]. */
    private fun friendsAt(aim: BlockPos, now: Long): Boolean {
        // The result is reused while the aim block stays the same and the check is under 40 ticks
        // old.
        if (aim != hand.friendlyTarget || now - hand.friendlyAt >= FRIENDLY_CHECK_TICKS) {
            hand.friendlyAt = now
            hand.friendlyTarget = aim
            // A cube of half-width 8 round the block centre, with no distance trim.
            hand.friendlyResult = level.getEntitiesOfClass(LivingEntity::class.java, AABB(aim.center, aim.center).inflate(DANGER_RADIUS)) {
                it.isAlive && !SquadTeams.isHostile(npc, it)
            }.isNotEmpty()
        }
        return hand.friendlyResult
    }

    private companion object {
        const val AIM_TICKS = 20L
        const val BARRAGE_ZONE = 12
        const val BARRAGE_SHIFT_TICKS = 60L
        const val DANGER_RADIUS = 8.0
        const val FRIENDLY_CHECK_TICKS = 40L
    }
}
