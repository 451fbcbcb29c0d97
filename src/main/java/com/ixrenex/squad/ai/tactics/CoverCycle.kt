package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

/**
 * A fire-and-movement cycle for [actor].
 *
 * @property armour the armour contact involved, if any.
 */
data class CoverCycle(
    val actor: AgentId,
    val number: Int,
    val armour: ArmourContact? = null
)
