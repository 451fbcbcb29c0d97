/*
 * Lists the four levels an AgentId can carry.
 */
package com.ixrenex.squad.ai.planning

enum class AgentLevel { OPERATION, SQUAD, TEAM, NPC }
