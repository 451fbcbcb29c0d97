/*
 * A named factor of a score, checked on construction: value must be finite within 0..1, and weight
 * finite and non-negative.
 */
package com.ixrenex.squad.ai.planning

data class UtilityFactor(
    val name: String,
    val value: Double,
    val weight: Double = 1.0,
    val input: Double? = null,
    val unknown: Boolean = false,
) {
    init {
        require(name.isNotBlank() && value.isFinite() && value in 0.0..1.0)
        require(weight.isFinite() && weight >= 0.0)
    }
}
