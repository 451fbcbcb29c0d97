package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

/**
 * A soldier's fight this round. [sidearm] marks whether a pistol is drawn;
 * [armour] is the armour contact, if any.
 */
data class EngageUnit(
  val actor: AgentId,
  val move: EngageMove,
  val number: Int,
  val sidearm: Boolean,
  val armour: ArmourContact? = null,
)
