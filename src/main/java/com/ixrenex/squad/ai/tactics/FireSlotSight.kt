/*
 * Picks a gun post near a fire slot from which a defender can be seen. choose anchors a line at
 * the defender nearest the slot and points it through the slot. candidates lazily yields posts on
 * that line tier by tier, and choose keeps the first one that passes the sight test, so yield
 * order is search priority. stillAnswers separately decides whether an earlier result may be
 * reused.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import kotlin.math.hypot
import kotlin.math.min

/**
 * 火力指令的位点过不了自己的视线校验时该站哪儿（游戏无关，纯数学）。
 *
 * 沿最近的防守者到位点的那条线找候选枪位，按顺序取第一个看得见的：
 *
 * - 近档：在位点到间隙之间的深度上横着偏 [LATERALS]，看得见任一近处防守者即可。
 * - 后撤档：越过位点往后退，横向放宽到 [WIDE_LATERALS]，须看得见最近的那个。
 * - 宽圈：近档深度上补齐 [LATERALS] 之外的横向。
 * - 远档：朝敌人推进，直到 [BLIND_MIN_DISTANCE]，并带上该深度对应的间隙。
 */
object FireSlotSight {

    /**
     * Clearance stays null except on far-tier posts, where it is that post's depth minus 2.
     */
    data class Sighted(val post: Point3, val clearance: Double? = null)

    /** 近档的横向偏移：先正中，再左右交替。 */
    internal val LATERALS = doubleArrayOf(0.0, 9.0, -9.0, 18.0, -18.0)

    /** 宽档的横向偏移：0 到 ±[WIDE_SIDE_STEPS] 步，去重。 */
    internal val WIDE_LATERALS =
        (0..WIDE_SIDE_STEPS).flatMap { listOf(it * SIDE_STEP, -it * SIDE_STEP) }.distinct()

    private const val SIDE_STEP = 9.0
    private const val WIDE_SIDE_STEPS = 4
    private const val BACK_STEPS = 4
    private const val DEPTH_STEP = 8.0

    /** 位点与敌人水平距离低于此值时不再找线。 */
    private const val MIN_DISTANCE = 0.01

    /** 在给定间隙之外多留的余量。 */
    private const val CLEARANCE_MARGIN = 2.0
    /**
     * Only this many nearest defenders are kept, and the first of them anchors the line.
     */
    private const val SIGHTED_DEFENDERS = 3

    /** 远档推进到的最小深度。 */
    const val BLIND_MIN_DISTANCE = 32.0

    /** 位点移动不超过这个距离时沿用旧结果。 */
    private const val REUSE_DISTANCE = 4.0

    /** 没找到枪位时，旧结果最多沿用这么多刻。 */
    private const val RETRY_TICKS = 40L

    /**
     * 旧结果是否仍可沿用：位点没怎么动，并且要么当时找到了，要么还没过重试期。
     */
    fun stillAnswers(moved: Double, found: Boolean, age: Long): Boolean =
        moved <= REUSE_DISTANCE && (found || age < RETRY_TICKS)

    /**
     * 都找不到就是 null；没有防守者或位点与最近的敌人重合时原样返回位点。
     */
    fun choose(
        slot: Point3,
        defenders: List<Point3>,
        clearance: Double,
        sees: (Point3, Point3) -> Boolean,
    ): Sighted? {
        val nearest = defenders
            .sortedBy { hypot(it.x - slot.x, it.z - slot.z) }
            .take(SIGHTED_DEFENDERS)
        val enemy = nearest.firstOrNull() ?: return Sighted(slot)
        val distance = hypot(slot.x - enemy.x, slot.z - enemy.z)
        if (distance < MIN_DISTANCE) return Sighted(slot)

        // Unit vector from enemy to slot: a slot 10 east gives ux 1, uz 0, so depth 10 is the slot
        // itself.
        val line = Line(enemy, (slot.x - enemy.x) / distance, (slot.z - enemy.z) / distance, slot.y)
        return candidates(line, distance, clearance + CLEARANCE_MARGIN)
            .firstOrNull {
                // Near-band posts pass if any kept defender is visible, while all other tiers must
                // see the nearest one.
                if (it.anyDefender) nearest.any { defender -> sees(it.sighted.post, defender) }
                else sees(it.sighted.post, enemy)
            }
            ?.sighted
    }

    /**
     * Depth runs along (ux, uz) and lateral along (-uz, ux), so with ux 1, uz 0, at(5, 9) is the
     * enemy plus 5 in x and 9 in z.
     */
    private class Line(val enemy: Point3, val ux: Double, val uz: Double, val y: Double) {
        /** 沿线前后、横着走——都是投影，一次加减乘。 */
        fun at(depth: Double, lateral: Double) = Point3(
            enemy.x + ux * depth - uz * lateral,
            y,
            enemy.z + uz * depth + ux * lateral,
        )
    }

    private class Candidate(val sighted: Sighted, val anyDefender: Boolean)

    /**
     * 按档次依次产出候选枪位；深度从敌人沿线量起。
     */
    private fun candidates(line: Line, distance: Double, closest: Double): Sequence<Candidate> = sequence {
        /**
         * Distance 60 with closest 12 gives depths 60, 36 and 12, while a slot already within
         * closest tries only its own depth.
         */
        val band = if (distance <= closest) listOf(distance)
            else listOf(distance, (distance + closest) / 2.0, closest)
        for (d in band) {
            for (lateral in LATERALS) {
                yield(Candidate(Sighted(line.at(d, lateral)), anyDefender = true))
            }
        }
        // 后撤档：越过位点往后退。
        for (i in 1..BACK_STEPS) {
            for (lateral in WIDE_LATERALS) {
                yield(Candidate(Sighted(line.at(distance + i * DEPTH_STEP, lateral)), anyDefender = false))
            }
        }
        // 宽圈：近档深度上补齐没试过的横向。
        val wider = WIDE_LATERALS.filter { wide -> LATERALS.none { it == wide } }
        for (depth in band) {
            for (lateral in wider) {
                yield(Candidate(Sighted(line.at(depth, lateral)), anyDefender = false))
            }
        }
        // 远档：朝敌人推进，带上该深度的间隙。
        var depth = min(distance, closest) - DEPTH_STEP
        while (depth >= BLIND_MIN_DISTANCE) {
            for (lateral in WIDE_LATERALS) {
                yield(Candidate(Sighted(line.at(depth, lateral), clearance = depth - 2.0), anyDefender = false))
            }
            depth -= DEPTH_STEP
        }
    }
}
