package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import java.util.UUID

/** The turret duty of a companion gunner. */
data class GunDuty(
  val actor: AgentId,
  /** The target to aim at, or null when there is none. */
  val target: UUID? = null,
) {
  /**
   * Only NPC-level agents may man a turret. Any other level throws IllegalArgumentException.
   */
  init {
    require(actor.level == AgentLevel.NPC)
  }
}
