/*
 * Turns an input into a score: linear clamps its position from from to to into 0..1, and floored
 * lifts that into floor..1.
 */
package com.ixrenex.squad.ai.planning

import kotlin.ranges.coerceIn

fun interface ResponseCurve {
    fun at(input: Double): Double
    companion object {
        fun linear(from: Double, to: Double): ResponseCurve = ResponseCurve { x ->
            ((x - from) / (to - from)).coerceIn(0.0, 1.0)
        }
        fun floored(floor: Double, from: Double, to: Double): ResponseCurve = ResponseCurve { x ->
            floor + (1.0 - floor) * linear(from, to).at(x)
        }
    }
}
