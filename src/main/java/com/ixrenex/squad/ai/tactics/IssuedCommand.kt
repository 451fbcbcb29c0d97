package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.ObjectiveKey
import com.ixrenex.squad.ai.coordination.TacticalOrder
import java.util.UUID

/**
 * An issued command as the core sees it. [id] is the command's own issue
 * id, so a re-issue of the same order and goal is a new command.
 */
data class IssuedCommand(
  val id: UUID,
  val principal: UUID,
  val order: TacticalOrder,
  val goal: ObjectiveKey?,
  val source: CommandSource = CommandSource.PLAYER,
)
