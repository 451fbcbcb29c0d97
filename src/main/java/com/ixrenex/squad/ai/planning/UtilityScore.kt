/*
 * A utility score in 0..1 with the factors behind it. It is built either as a weighted mean or as
 * a compensated product of considerations, and explain renders the result as readable text.
 */
package com.ixrenex.squad.ai.planning

data class UtilityScore(
    val value: Double,
    val factors: List<UtilityFactor> = emptyList(),
    val reason: String = "",
) {
    init {
        require(value.isFinite() && value in 0.0..1.0)
    }

    fun explain(): String {
        // The "base" entry that product prepends is hidden from the text.
        val visible = factors.filterNot { it.name == "base" }
        if (visible.isEmpty()) return "%.2f".format(value)
        val body = visible.joinToString(" ", prefix = " [", postfix = "]") { factor ->
            when {
                factor.unknown -> "${factor.name}?"
                // This shows raw input mapped to value, e.g. "range 0.40>0.75".
                factor.input != null -> "${factor.name} %.2f>%.2f".format(factor.input, factor.value)
                else -> "${factor.name} %.2f".format(factor.value)
            }
        }
        return "%.2f".format(value) + body
    }

    companion object {
        val NEUTRAL = UtilityScore(0.5)

        fun weighted(factors: List<UtilityFactor>, reason: String = ""): UtilityScore {
            // A zero total weight would divide by zero.
            require(factors.isNotEmpty() && factors.sumOf(UtilityFactor::weight) > 0.0)
            val value =
                factors.sumOf { factor -> factor.value * factor.weight } / factors.sumOf(UtilityFactor::weight)
            return UtilityScore(value, factors.toList(), reason)
        }

        fun product(base: Double, considerations: List<Consideration>, reason: String = ""): UtilityScore {
            require(base.isFinite() && base in 0.0..1.0)
            // Softens the drop caused by multiplying many factors together.
            val compensation = if (considerations.isEmpty()) {
                0.0
            } else {
                // With 4 considerations this is 0.75, so a factor of 0.5 counts as
                // 0.5+0.5*0.75*0.5 = 0.6875.
                1.0 - 1.0 / considerations.size
            }
            val factors = considerations.map { consideration -> consideration.factor() }
            val value = factors.fold(1.0) { acc, factor ->
                acc * (factor.value + (1.0 - factor.value) * compensation * factor.value)
            }
            return UtilityScore(
                (base * value).coerceIn(0.0, 1.0),
                factors = listOf(UtilityFactor("base", base)) + factors,
                reason = reason,
            )
        }
    }
}
