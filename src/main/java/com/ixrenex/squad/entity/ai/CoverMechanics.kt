/*
 * Stateless helpers for an NPC's cover behaviour: the dig-in test, the grenade he throws from a
 * hole, choosing an exit side and digging it open when needed, and a fallback cell when cover
 * fails. The caller passes the cells that already failed so the fallback search skips them. The
 * grenade cooldown lives on the NPC in grenadeReadyTick. Markers are only particles and change
 * nothing.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.GrenadeThrower
import com.ixrenex.squad.domain.port.GrenadeKind
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.util.Terrain
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BlockTags
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

/**
 * Foxholes and falling back: where a man may dig in, the grenade he throws once dug in, the ways
 * out of a hole, the point to fall back to when no cover is found, and debug markers for the
 * cover he picked.
 */
object CoverMechanics {
    /** Marker colours: real cover, a fallback point, a dig site. */
    val GREEN = Vector3f(0.2f, 0.9f, 0.2f)
    val ORANGE = Vector3f(1.0f, 0.6f, 0.1f)
    val BROWN = Vector3f(0.5f, 0.3f, 0.1f)

    /** Draws a debug marker over [at] when markers are enabled. */
    fun markCoverChoice(level: ServerLevel, at: BlockPos, colour: Vector3f) {
        if (!DebugFlags.markersEnabled) return
        // Eight dust particles with no speed, spread 0.2 around a point at the cell's centre, 1.2
        // above its floor.
        level.sendParticles(DustParticleOptions(colour, 1.0f), at.x + 0.5, at.y + 1.2, at.z + 0.5, 8, 0.2, 0.2, 0.2, 0.0)
    }

    /**
     * He may dig in at [at] when griefing is allowed, the block under his feet is soft ground
     * over something solid, and nothing is over his head.
     */
    fun canDigIn(npc: NpcEntity, level: ServerLevel, at: BlockPos): Boolean {
        val floor = at.below()
        // The cell itself is not tested, only the soft floor under him, the solid block beneath
        // that floor and the air at head height.
        return Ports.loader.canGrief(level, npc) &&
            level.getBlockState(floor).`is`(BlockTags.MINEABLE_WITH_SHOVEL) &&
            level.getBlockState(floor.below()).isSolid &&
            level.getBlockState(at.above()).isAir
    }

    /** Once dug in, he throws a grenade at a live enemy target in throwing range if his grenade is ready. */
    fun maybeThrowGrenadeOnceDugIn(npc: NpcEntity, level: ServerLevel) {
        val target = npc.target?.takeIf { it.isAlive && npc.isEnemy(it) } ?: return
        // The cooldown is set only when throwAt reports a throw, so a refused throw is tried again
        // on the next call.
        if (npc.tickCount < npc.grenadeReadyTick) return
        if (GrenadeThrower.throwAt(npc, level, target.position(), GrenadeKind.OFFENSIVE, target.deltaMovement)) {
            npc.grenadeReadyTick = npc.tickCount + GRENADE_COOLDOWN_TICKS
        }
    }

    /** A standing cell at ground level beside [hole], or null when none is free. */
    fun holeExit(level: ServerLevel, hole: BlockPos): BlockPos? =
        Direction.Plane.HORIZONTAL.firstNotNullOfOrNull { side ->
            hole.relative(side).takeIf { Terrain.standableOrNull(level, it.x + 0.5, it.y.toDouble(), it.z + 0.5, 0) != null }
        }

    /** When he cannot walk out, he digs the wall beside him open and walks out that way. */
    fun digSideExit(npc: NpcEntity, level: ServerLevel, hole: BlockPos) {
        // The wall opened is the side whose neighbouring cell centre lies nearest his position.
        val side = Direction.Plane.HORIZONTAL.minBy { hole.relative(it).distToCenterSqr(npc.position()) }
        val step = hole.relative(side)
        for (cell in listOf(step, step.above())) {
            // Only non-air cells are broken, the step and the one above it for his head, and they
            // leave no drops, so the way out is two blocks high.
            if (!level.getBlockState(cell).isAir) level.destroyBlock(cell, false, npc, DESTROY_UPDATE_LIMIT)
        }
        npc.navigateTo(Vec3.atBottomCenterOf(step), 1.0)
    }

    /**
     * Ground straight away from [threat], or turned up to 60 degrees aside, nearest bearing and
     * distance first; cells in [failed] are left out.
     */
    fun fallbackAwayFrom(npc: NpcEntity, threat: Vec3, failed: Set<BlockPos>): BlockPos? {
        val level = npc.level()
        // The heading is flattened to the ground. When the threat is almost straight above or
        // below him, less than 0.1 block across, he uses the reverse of where he looks instead.
        val away = npc.position().subtract(threat).multiply(1.0, 0.0, 1.0)
            .let { if (it.lengthSqr() < 0.01) npc.lookAngle.scale(-1.0).multiply(1.0, 0.0, 1.0) else it }.normalize()
        // Every distance is tried on one bearing before turning: straight away at 10, 6 and 14
        // blocks, then 30 degrees one way, then the other, then 60. Example: with the threat 20
        // blocks east, the first probe is 10 blocks west.
        for (degrees in FALLBACK_TURNS) {
            val heading = away.yRot(Math.toRadians(degrees).toFloat())
            for (distance in FALLBACK_DISTANCES) {
                val at = npc.position().add(heading.scale(distance))
                // Ground is sought starting 3 blocks above the probe point, with 6 as the search
                // depth.
                val feet = Terrain.standableOrNull(level, at.x, at.y + 3.0, at.z, 6) ?: continue
                val cell = BlockPos.containing(feet)
                if (cell !in failed) return cell
            }
        }
        return null
    }

    private const val GRENADE_COOLDOWN_TICKS = 200
    private const val DESTROY_UPDATE_LIMIT = 512
    private val FALLBACK_TURNS = listOf(0.0, 30.0, -30.0, 60.0, -60.0)
    private val FALLBACK_DISTANCES = listOf(10.0, 6.0, 14.0)
}
