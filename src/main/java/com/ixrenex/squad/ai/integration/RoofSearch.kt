package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.tactics.Shelter
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BlockTags
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import java.util.UUID
import kotlin.math.hypot

/**
 * Finds a roofed spot to stand on near a fighter, remembering each fighter's
 * pick for a short while so the search is not repeated every tick.
 */
class RoofSearch {
	/**
	 * Keyed by fighter: the tick of the pick and the pick itself. A null pick is cached too, so a
	 * failed search also waits out the refresh window.
	 */
	private val found = HashMap<UUID, Pair<Long, Point3?>>()

	fun near(npc: NpcEntity, now: Long, failed: Point3? = null): Point3? {
		val last = found[npc.uuid]
		// A recent pick is reused unless it lies by the spot that failed; the
		// refresh is staggered per fighter.
		last?.takeIf {
			// The window is 40 ticks plus 0..19 from the uuid hash. mod keeps this non-negative,
			// so a hash of -7 gives 13 and a window of 53 ticks.
			now - it.first < REFRESH_TICKS + npc.uuid.hashCode().mod(STAGGER) && !near(it.second, failed)
		}?.let { return it.second }

		val level = npc.level()
		val origin = npc.blockPosition()
		// Only gathered once a candidate actually has to be checked.
		val taken by lazy { taken(npc, now) }
		val free = { feet: BlockPos ->
			!FiringSpots.crowded(Vec3.atBottomCenterOf(feet), taken) &&
				!near(Point3(feet.x + HALF, feet.y.toDouble(), feet.z + HALF), failed)
		}

		// The previous pick stays while it is still roofed and in range, and he is
		// either already standing on it or it is still free.
		last?.second?.let { kept ->
			val pos = BlockPos.containing(kept.x, kept.y, kept.z)
			// found still holds the previous pick here, so sheltering tests whether he stands
			// within 2 blocks of it.
			if (keeps(npc, pos, origin) && (sheltering(npc) || free(pos))) {
				found[npc.uuid] = now to kept
				return kept
			}
		}

		// The origin leads the list. The grid is every second block within 24 (576 = 24²), nearest
		// first. The origin appears twice, and the cap counts both.
		val candidates = (listOf(origin) + buildList {
			for (dx in -24..24 step 2) {
				for (dz in -24..24 step 2) {
					if (dx * dx + dz * dz <= 576) add(origin.offset(dx, 0, dz))
				}
			}
		}.sortedBy { it.distSqr(origin) }).take(MAX_COLUMNS)

		// The lowest-offset roofed standing spot of each column, nearest columns first.
		val roofed = candidates
			.mapNotNull { column -> standing(level, column).firstOrNull { Companion.roofed(level, it) } }
			.filter { it == origin || free(it) }

		// Only the first few candidates are worth asking the pathfinder about.
		val spot = roofed.take(ROUTE_CHECKS).firstOrNull {
			// Accuracy 0 means the path must reach the exact block. The origin needs no path.
			it == origin || npc.navigation.createPath(it, 0)?.canReach() == true
		}
		val point = spot?.let { Point3(it.x + HALF, it.y.toDouble(), it.z + HALF) }

		// Stored even when null.
		found[npc.uuid] = now to point
		DebugFlags.log(LogGroup.ORDER, "[shelter] actor={} spot={} roofed={} reason=shelled_unseen", npc.uuid, point, roofed.size)
		return point
	}

	/** Standing at the picked spot, not just heading for it. */
	fun sheltering(npc: NpcEntity): Boolean =
		found[npc.uuid]?.second?.let { npc.position().distanceToSqr(it.x, it.y, it.z) <= AT_SPOT * AT_SPOT } ?: false

	/** Nearby firing spots with bodies, plus other fighters' recent picks. */
	private fun taken(npc: NpcEntity, now: Long): List<Vec3> =
		FiringSpots.nearbyWithBodies(npc.level() as ServerLevel, npc, 24.0).toMutableList().apply {
			found.forEach { (id, roof) ->
				// Another fighter's pick counts as taken for HELD_TICKS after it was made.
				if (id != npc.uuid && roof.second != null && now - roof.first < HELD_TICKS) {
					// Picks older than HELD_TICKS stay in the map but are no longer counted.
					add(Vec3(roof.second!!.x, roof.second!!.y, roof.second!!.z))
				}
			}
		}

	/** A previous pick is kept only while it is within the search radius and still roofed. */
	private fun keeps(npc: NpcEntity, spot: BlockPos, origin: BlockPos): Boolean =
		spot.distSqr(origin) <= 576.0 && roofed(npc.level(), spot)

	/** Whether a spot lies within three blocks, horizontally, of the one that failed. */
	private fun near(spot: Point3?, failed: Point3?): Boolean =
		spot != null && failed != null && hypot(spot.x - failed.x, spot.z - failed.z) <= 3.0

	/** Drops the cached picks of fighters the predicate no longer wants. */
	fun keep(wanted: (UUID) -> Boolean) {
		found.keys.retainAll(wanted)
	}

	/** Forgets every cached pick. */
	fun clear() = found.clear()

	companion object {
		private const val MAX_COLUMNS = 400
		private const val AT_SPOT = 2.0
		private const val REFRESH_TICKS = 40L
		private const val ROUTE_CHECKS = 3
		private const val STEP = 3
		private const val HALF = 0.5
		private const val STAGGER = 20
		private const val HELD_TICKS = 200L

	/** Spots in this column, up to three blocks up or down, with a sturdy floor and two blocks of headroom. */
	private fun standing(level: Level, column: BlockPos): Sequence<BlockPos> = (0..3)
		.asSequence()
		.flatMap { sequenceOf(it, -it) }
		.distinct()
		.map { column.above(it) }
		.filter { spot ->
			val floor = spot.below()
			// Offsets are tried as 0, 1, -1, 2, -2, 3, -3, so the nearest height wins and up beats
			// down at equal distance.
			level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP) &&
				level.getBlockState(spot).getCollisionShape(level, spot).isEmpty &&
				level.getBlockState(spot.above()).getCollisionShape(level, spot.above()).isEmpty
		}

	/** Whether the blocks above these feet count as cover, leaves told apart from solid blocks. */
	fun roofed(level: Level, feet: BlockPos): Boolean {
		// Rise 0 is the feet block itself, which is non-colliding for any standing spot.
		val above = (0..5).map { rise ->
			val block = feet.above(rise)
			val state = level.getBlockState(block)
			!state.getCollisionShape(level, block).isEmpty to state.`is`(BlockTags.LEAVES)
		}
		return Shelter.covered(above)
	}
	}
}
