package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

/**
 * Answer fire or work the local fight.
 *
 * **[forward]:** whether the actor may advance to contact.
 */
data class EngageTask(val actor: AgentId, val forward: Boolean = true)
