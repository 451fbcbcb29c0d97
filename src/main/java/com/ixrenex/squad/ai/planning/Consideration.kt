/*
 * Maps an input through a response curve to a factor clamped to 0..1; a null input gives an
 * unknown factor of 1.0.
 */
package com.ixrenex.squad.ai.planning

class Consideration(
    val name: String,
    val input: Double?,
    val curve: ResponseCurve
) {
    fun factor(): UtilityFactor = if (input == null) UtilityFactor(name, 1.0, unknown = true) else UtilityFactor(name, curve.at(input).coerceIn(0.0, 1.0), input = input)
}
