/*
 * Walks an NPC from where this object was created to the nearest spot that a caller-supplied test
 * accepts, then back to that start point. The caller polls approach each tick and gets WAITING,
 * READY or FAILED; it scans a precomputed set of probes nearest-first, a bounded number per call,
 * and follows at most one new path per call. After beginReturn, repeated returnHome calls walk the
 * entity back to the origin. Both walks share ownedPath, end after 200 ticks, and give up once the
 * squad's order stamp differs from the one captured here.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.combat.tactics.PositionPaths
import com.ixrenex.squad.combat.tactics.TacticalBudget
import com.ixrenex.squad.combat.tactics.TacticalPositions
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.util.Terrain
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

/**
 * Walks an entity from its launch origin to a nearby clear spot and back home again.
 * Ownership of the navigator's path is tracked by identity with the path this walk started.
 */
class DroneLaunchWalk(entity: NpcEntity) {
  enum class Result { WAITING, READY, FAILED }

  private val origin = entity.position()
  private val orderStamp = entity.currentSquad()?.orderStamp
  private val started = entity.tickCount
  /**
   * Integer offsets in the horizontal disk of radius 12 at origin height, sorted nearest first;
   * offset (12,0) is kept because 144 <= 144, while (9,9) is dropped because 162 > 144.
   */
  private val probes = (-SEARCH_RADIUS..SEARCH_RADIUS).flatMap { dx ->
    (-SEARCH_RADIUS..SEARCH_RADIUS)
      .filter { dz -> dx * dx + dz * dz <= SEARCH_RADIUS * SEARCH_RADIUS }
      .map { dz -> origin.add(dx.toDouble(), 0.0, dz.toDouble()) }
  }.sortedBy { it.distanceToSqr(origin) }
  /**
   * Index of the next probe to try; it only moves forward, so each probe is tried at most once per
   * walk.
   */
  private var cursor = 0
  private var ownedPath: Path? = null
  /**
   * Tick at which beginReturn ran, measured against the same timeout as the outbound walk.
   */
  private var returningSince = 0

  fun approach(
    entity: NpcEntity,
    level: ServerLevel,
    clear: (Vec3) -> Boolean,
  ): Result {
    if (!sameOrder(entity) || entity.tickCount - started >= WALK_TIMEOUT_TICKS) return Result.FAILED
    val position = entity.position()
    if (clear(position)) return Result.READY
    // Wait while the navigator cannot plan a new path.
    if ((entity.navigation as? PositionPaths)?.canPlan == false) return Result.WAITING
    // While a path from this walk is still running, no new search is made.
    if (ownedPath != null && !entity.navigation.isDone) return Result.WAITING
    return find(entity, level, clear)
  }

  private fun find(
    entity: NpcEntity,
    level: ServerLevel,
    clear: (Vec3) -> Boolean,
  ): Result {
    var checked = 0
    // At most 32 probes are examined per call; a rejected probe costs only its check, and the
    // first usable one ends the call.
    while (cursor < probes.size && checked++ < PROBES_PER_TICK) {
      val target = candidate(entity, level, probes[cursor], clear)
      if (target == null) { cursor++; continue }
      // When the path budget is spent, the cursor stays put so that the same probe is tried again
      // on the next call.
      if (!TacticalBudget.path(entity)) return Result.WAITING
      cursor++
      val path = TacticalPositions.pathToPosition(entity, target)
      if (TacticalPositions.reaches(path, target)) {
        // Only follow a path whose every node is armour-sheltered.
        val sheltered = (0 until path!!.nodeCount).all { index ->
          val node = path.getNode(index)
          NativeTactics.armourSheltered(entity, Vec3.atBottomCenterOf(BlockPos(node.x, node.y, node.z)))
        }
        if (sheltered) {
          ownedPath = path
          entity.navigation.moveTo(path, WALK_SPEED)
        }
      }
      // WAITING is returned even when the path was not followed, and the next call resumes at the
      // following probe.
      return Result.WAITING
    }
    // FAILED comes only after every probe has been used; otherwise the scan continues on the next
    // call.
    return if (cursor == probes.size) Result.FAILED else Result.WAITING
  }

  private fun candidate(
    entity: NpcEntity,
    level: ServerLevel,
    raw: Vec3,
    clear: (Vec3) -> Boolean,
  ): Vec3? {
    val feet = Terrain.feetAt(
      level,
      raw,
      FLOOR_SEARCH,
    ) { at ->
      level.noCollision(entity, entity.getDimensions(entity.pose).makeBoundingBox(at))
    } ?: return null
    // A floor more than 3 blocks above or below the origin is rejected even though feetAt found
    // it.
    if (abs(feet.y - origin.y) > FLOOR_SEARCH.toDouble()) return null
    return if (clear(feet)) feet else null
  }

  fun beginReturn(entity: NpcEntity) {
    cancel(entity)
    returningSince = entity.tickCount
  }

  /** Advances the walk home; returns true once the return is over. */
  fun returnHome(entity: NpcEntity): Boolean {
    // The return ends on an interruption, on the 200-tick timeout, or within one block of the
    // origin, since the squared distance is at most 1.
    if (
      returnInterrupted(entity) ||
      entity.tickCount - returningSince >= WALK_TIMEOUT_TICKS ||
      entity.position().distanceToSqr(origin) <= AT_HOME_SQR
    ) {
      cancel(entity)
      return true
    }
    // While the navigator still follows the path this walk set and has not finished, no new plan
    // is made.
    if (entity.navigation.path == ownedPath && !entity.navigation.isDone) return false
    if ((entity.navigation as? PositionPaths)?.canPlan == false) return false
    if (!TacticalBudget.path(entity)) return false
    val path = TacticalPositions.pathToPosition(entity, origin)
    // An unreachable origin ends the return instead of retrying.
    if (!TacticalPositions.reaches(path, origin)) { cancel(entity); return true }
    ownedPath = path
    entity.navigation.moveTo(path, WALK_SPEED)
    return false
  }

  fun cancel(entity: NpcEntity) {
    // Stops the navigator only if it is still on this walk's path, so a path that other code set
    // is left running.
    ownedPath?.let { if (entity.navigation.path == it) entity.navigation.stop() }
    ownedPath = null
  }

  /**
   * The return stops once the squad order changes or the entity is covering, evading,
   * peeking or healing.
   */
  private fun returnInterrupted(entity: NpcEntity): Boolean =
    !sameOrder(entity) || entity.holdsAny(
      NpcActivity.COVER,
      NpcActivity.EVADE,
      NpcActivity.PEEK,
      NpcActivity.HEAL,
    )

  private fun sameOrder(entity: NpcEntity): Boolean =
    entity.currentSquad()?.orderStamp == orderStamp

  private companion object {
    const val SEARCH_RADIUS = 12
    const val FLOOR_SEARCH = 3
    const val PROBES_PER_TICK = 32
    const val WALK_TIMEOUT_TICKS = 200
    const val WALK_SPEED = 1.0
    const val AT_HOME_SQR = 1.0
  }
}
