/*
 * Bundles an agent with a fire sector, a fall-back flag and optional armour contact.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

data class CoverMove(val actor: AgentId, val sector: FireSector, val fallBack: Boolean, val armour: ArmourContact? = null)
