package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import kotlin.math.hypot

/**
 * Where an anchored member looks when no one has commanded a number to watch. Contact wins over the
 * threat's origin, which wins over the operation's objective (looked at when attacking, looked away
 * from otherwise), which wins over the area said to be held (looked away from). With nothing far
 * enough away to point at there is no direction.
 */
object ObserverGaze {

    private const val MIN_DISTANCE = 4.0

    data class Cues(
        val contact: Point3?,
        val threatOrigin: Point3?,
        val objective: Point3?,
        val attacking: Boolean,
        val centre: Point3?,
    )

    fun direction(post: Point3, cues: Cues): Pair<Double, Double>? =
        (cues.contact?.let { toward(post, it) })
            ?: (cues.threatOrigin?.let { toward(post, it) })
            ?: cues.objective?.let {
                // When not attacking, this runs from objective to post, so the gaze points away
                // from the objective.
                if (cues.attacking) toward(post, it) else toward(it, post)
            }
            ?: cues.centre?.let { toward(it, post) }

    private fun toward(from: Point3, to: Point3?): Pair<Double, Double>? {
        if (to == null) return null
        val dx = to.x - from.x
        val dz = to.z - from.z
        val length = hypot(dx, dz)
        // Cues closer than MIN_DISTANCE yield null, so direction falls through to the next cue.
        // Example: dx 3, dz 4 gives length 5 and (0.6, 0.8).
        return if (length < MIN_DISTANCE) null else (dx / length) to (dz / length)
    }
}
