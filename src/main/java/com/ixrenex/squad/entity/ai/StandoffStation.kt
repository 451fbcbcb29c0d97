package com.ixrenex.squad.entity.ai

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.world.phys.Vec3

/**
 * Where a chopper holds station at [range] blocks from its target, away from
 * the threats in [others].
 *
 * The spot on the helicopter's side of the target is used when it keeps at
 * least that range from every threat. Otherwise bearings around the target are
 * searched, and the one with the most clearance is taken if none has enough.
 */
object StandoffStation {
    private const val BEARINGS = 24
    private const val SAME_SPOT = 1.0             // horizontal distance under which two points count as the same spot
    private const val MARGIN = 6.0                // extra clearance a searched bearing should have
    private const val RING_SLACK = 3.0            // a station within this of `range` counts as "at the ring"

    /**
     * Without [previous], [heli]'s side of [target] is preferred. If that spot is
     * too close to a threat, [previous] is kept while it is still at the ring and
     * clear; otherwise a new bearing is searched.
     */
    fun point(
        heli: Vec3,
        target: Vec3,
        others: List<Vec3>,
        range: Double,
        previous: Vec3? = null,
    ): Vec3 {
        val toward = Vec3(heli.x - target.x, 0.0, heli.z - target.z)
        // A squared length under 1.0 means under one block. A helicopter nearly above the target
        // falls back to +z.
        val side = if (toward.lengthSqr() < SAME_SPOT) Vec3(0.0, 0.0, 1.0) else toward.normalize()
        // The station keeps the target's height, since every offset is horizontal.
        val fixed = target.add(side.scale(range))
        // Threats standing on the target itself are not counted.
        val ring = others.filter { horizontal(it, target) > SAME_SPOT }
        if (clearance(fixed, ring) >= range) return fixed
        if (previous != null) {
            // For example, with range 40 the previous spot must lie 37 to 43 blocks out.
            val keep = previous.takeIf { abs(horizontal(it, target) - range) <= RING_SLACK && clearance(it, ring) >= range }
            if (keep != null) return keep
        }

        val start = atan2(side.z, side.x)
        // Steps run +1, -1, +2, -2 … +12, -12, each 15° (360 / 24), so bearings nearest the
        // helicopter's side come first. Steps +12 and -12 both land directly opposite.
        val candidates = (1..BEARINGS / 2)
            .flatMap { listOf(it, -it) }
            .map { step ->
                val angle = start + step * 2 * Math.PI / BEARINGS
                target.add(cos(angle) * range, 0.0, sin(angle) * range)
            }
        val sheltered = candidates.firstOrNull { clearance(it, ring) >= range + MARGIN }
        if (sheltered != null) return sheltered
        // No bearing has the margin: take the one with the most clearance.
        return candidates.maxBy { clearance(it, ring) }
    }

    /**
     * With no threats, clearance is Double.MAX_VALUE, so any spot passes.
     */
    private fun clearance(point: Vec3, ring: List<Vec3>): Double =
        ring.minOfOrNull { horizontal(it, point) } ?: Double.MAX_VALUE

    private fun horizontal(a: Vec3, b: Vec3): Double = Vec3(a.x - b.x, 0.0, a.z - b.z).length()
}
